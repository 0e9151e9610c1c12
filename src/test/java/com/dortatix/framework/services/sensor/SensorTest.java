package com.dortatix.framework.services.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.SensorManager;

import com.dortatix.sdk.AppActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    private static JSONObject stop() throws Exception {
        return new JSONObject().put("notification", new JSONObject().put("name", "stop"));
    }

    private static JSONObject duration(int durationMs) throws Exception {
        return new JSONObject().put("durationMs", durationMs);
    }

    private static void sense(Phone phone, android.hardware.Sensor sensor, float... values) {
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        phone.until(() -> !shadowOf(sensors).getListeners().isEmpty());
        PhoneParts.sense(sensor, values);
    }

    @Test
    public void eachSensorStreamsReadingsUntilStopped() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        shadowOf(phone.app).grantPermissions(Manifest.permission.BODY_SENSORS);
        Object[][] streams = {
            {IPC.request.GET_ACCELEROMETER_DATA, PackageManager.FEATURE_SENSOR_ACCELEROMETER, android.hardware.Sensor.TYPE_ACCELEROMETER, "accelerometerData", "x"},
            {IPC.request.GET_BAROMETER_DATA, PackageManager.FEATURE_SENSOR_BAROMETER, android.hardware.Sensor.TYPE_PRESSURE, "barometerData", "millibarsOfPressure"},
            {IPC.request.GET_GYROSCOPE_DATA, PackageManager.FEATURE_SENSOR_GYROSCOPE, android.hardware.Sensor.TYPE_GYROSCOPE, "gyroscopeData", "x"},
            {IPC.request.GET_HEART_RATE_DATA, PackageManager.FEATURE_SENSOR_HEART_RATE, android.hardware.Sensor.TYPE_HEART_RATE, "heartRateData", "heartRate"},
            {IPC.request.GET_LIGHT_DATA, PackageManager.FEATURE_SENSOR_LIGHT, android.hardware.Sensor.TYPE_LIGHT, "lightData", "isIlluminated"},
            {IPC.request.GET_MAGNETOMETER_DATA, PackageManager.FEATURE_SENSOR_COMPASS, android.hardware.Sensor.TYPE_MAGNETIC_FIELD, "magnetometerData", "azimuth"},
            {IPC.request.GET_PROXIMITY_DATA, PackageManager.FEATURE_SENSOR_PROXIMITY, android.hardware.Sensor.TYPE_PROXIMITY, "proximityData", "isSensorCovered"},
        };
        for (Object[] stream : streams) {
            android.hardware.Sensor sensor = PhoneParts.addSensor((String) stream[1], (Integer) stream[2], 1000);
            Phone.Call c = phone.send("sensor", (Integer) stream[0], duration(60000));
            sense(phone, sensor, 500f, 0f, 0f);
            phone.until(() -> !c.events.isEmpty());
            JSONObject event = c.events.get(0).getJSONObject("result");
            assertEquals(stream[3], event.getString("name"));
            assertTrue(event.getJSONObject("data").has((String) stream[4]));
            phone.notify(c, stop());
            phone.until(() -> c.end != null);
            assertTrue(c.done());
        }
    }

    @Test
    public void streamsEndOnTheirTimeoutAndSilentOrMissingSensorsAreRefused() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        assertEquals("notSupported", phone.call("sensor", IPC.request.GET_LIGHT_DATA, duration(100)).result());
        shadowOf(phone.app).grantPermissions(Manifest.permission.BODY_SENSORS);
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        assertEquals("notSupported", phone.call("sensor", IPC.request.GET_HEART_RATE_DATA, duration(100)).result());

        android.hardware.Sensor gyroscope = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_GYROSCOPE, android.hardware.Sensor.TYPE_GYROSCOPE, 1000);
        Phone.Call timed = phone.send("sensor", IPC.request.GET_GYROSCOPE_DATA, duration(500));
        sense(phone, gyroscope, 1f, 1f, 1f);
        phone.until(() -> timed.end != null);
        assertTrue(timed.done());

        PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_ACCELEROMETER, android.hardware.Sensor.TYPE_ACCELEROMETER, 1000);
        Phone.Call silent = phone.send("sensor", IPC.request.GET_ACCELEROMETER_DATA, duration(-1));
        phone.until(() -> silent.end != null);
        assertEquals("sensorIsNotResponding", silent.result());
    }

    @Test
    public void fingerprintCheckOpensItsSettingsAndBringsTheAppBack() throws Exception {
        List<String> lines = new ArrayList<>();
        Phone phone = Phone.start(lines::add).waitForBoot();
        assertEquals("notSupported", phone.call("sensor", IPC.request.IS_FINGERPRINT_WORKING, null).result());

        ShadowBuild.setManufacturer("samsung");
        shadowOf(phone.app).grantPermissions("android.permission.DUMP");
        shadowOf((KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Intent enroll = new Intent("android.settings.FINGERPRINT_ENROLL");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "FingerprintEnroll";
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(enroll, settings);
        int hosts = phone.activities.size();
        Phone.Call c = phone.call("sensor", IPC.request.IS_FINGERPRINT_WORKING, null);
        // this machine has no dumpsys, so the reading itself fails
        assertFalse(c.done());
        assertTrue(lines.stream().anyMatch(line -> line.contains("act=android.settings.FINGERPRINT_ENROLL")));
        // the app's screen comes back to the front, not a second one
        assertTrue(lines.contains("app: starts activity " + AppActivity.class.getName()));
        assertEquals(hosts, phone.activities.size());
    }

    @Test
    public void penStateComesFromTheVendorBroadcast() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        assertEquals("notSupported", phone.call("sensor", IPC.request.IS_PEN_EXISTS, null).result());

        ShadowBuild.setManufacturer("lge");
        PackageInfo pen = new PackageInfo();
        pen.packageName = "com.lge.penprime";
        shadowOf(phone.app.getPackageManager()).installPackage(pen);
        Intent inserted = new Intent("com.lge.android.intent.action.ACCESSORY_PEN_EVENT").putExtra("com.lge.intent.extra.ACCESSORY_PEN_STATE", 1);
        Phone.Call c = phone.send("sensor", IPC.request.IS_PEN_EXISTS, null);
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(inserted).isEmpty());
        phone.app.sendBroadcast(inserted);
        phone.until(() -> c.end != null);
        assertEquals(true, c.result());
    }

    @Test
    public void anAccelerometerReadingBelowZeroCountsAsAResponse() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        android.hardware.Sensor accelerometer = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_ACCELEROMETER, android.hardware.Sensor.TYPE_ACCELEROMETER, 1000);
        // ends on its duration, 1 s after the 3 s check for a response
        Phone.Call tilted = phone.send("sensor", IPC.request.GET_ACCELEROMETER_DATA, duration(4000));
        sense(phone, accelerometer, -9.8f, 0f, 0f);
        phone.until(() -> tilted.end != null);
        assertTrue(tilted.done());
    }
}
