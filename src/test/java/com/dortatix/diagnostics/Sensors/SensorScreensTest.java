package com.dortatix.diagnostics.Sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

import testing.DiagnosticsSession;
import testing.Phone;
import testing.PhoneParts;

/** The sensor test screens, each started as ActivityLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    Application app;
    ShadowSensorManager sensors;

    @Before
    public void setUp() {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    static Bundle range(int min, int max) {
        Bundle extras = new Bundle();
        extras.putInt("min", min);
        extras.putInt("max", max);
        return extras;
    }

    @Test
    public void humidityPassesOnAReadingInRangeAndFailsWithoutAReading() throws Exception {
        Sensor humidity = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY, Sensor.TYPE_RELATIVE_HUMIDITY, 100);
        DiagnosticsSession<HumiditySensorTest> test = DiagnosticsSession.start(HumiditySensorTest.class, new JSONObject(), range(20, 80), s -> { });
        Phone.idleUntil(() -> sensors.hasListener(test.screen));
        PhoneParts.sense(humidity, 50);
        JSONObject result = test.result();
        assertEquals("pass", result.getString("result"));
        assertEquals(50, result.getDouble("HumidityValue"), 0);
        assertEquals("Test Failed", DiagnosticsSession.start(HumiditySensorTest.class, new JSONObject(), range(20, 80), s -> { })
                .result().getString("reason"));
    }

    @Test
    public void lightCountsCoversWithTheScreenDimmed() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Sensor light = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_LIGHT, Sensor.TYPE_LIGHT, 1000);
        DiagnosticsSession<LightSensorTest> test = DiagnosticsSession.start(LightSensorTest.class, new JSONObject("{'testParam04': 2}"), s -> { });
        assertEquals(51, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        for (int i = 0; i < 12; i++) {
            PhoneParts.sense(light, 100);
        }
        for (int i = 0; i < 2; i++) {
            PhoneParts.sense(light, 5);
            PhoneParts.sense(light, 100);
        }
        assertEquals("pass", test.result().getString("result"));
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("Sensor isn't responding", DiagnosticsSession.start(LightSensorTest.class, new JSONObject(), s -> { })
                .result().getString("reason"));
        assertEquals("Hardware isn't available", DiagnosticsSession.start(LightSensorTest.class, new JSONObject(), s -> sensors.removeSensor(light))
                .result().getString("reason"));
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void pressurePassesOnAReadingInTheDefaultRange() throws Exception {
        Sensor barometer = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_BAROMETER, Sensor.TYPE_PRESSURE, 1100);
        DiagnosticsSession<PressureSeonsorTest> test = DiagnosticsSession.start(PressureSeonsorTest.class,
                new JSONObject("{'testTitle': 'Air pressure'}"), range(1000, 1040), s -> { });
        assertEquals("Air pressure", ((TextView) test.screen.findViewById(R.id.generic_text_header_sec)).getText().toString());
        assertTrue(TestLibraryActivity.m_jsonTestParams.toString().contains("\"testParam02\":{"));
        PhoneParts.sense(barometer, 1013);
        assertEquals(1013, test.result().getDouble("PressureValue"), 0);
        assertEquals("pass", test.result().getString("result"));
        DiagnosticsSession<PressureSeonsorTest> high = DiagnosticsSession.start(PressureSeonsorTest.class, new JSONObject(), range(1000, 1040), s -> { });
        PhoneParts.sense(barometer, 1100);
        assertEquals("fail", high.result().getString("result"));
    }

    @Test
    public void proximityPassesAfterThreeCovers() throws Exception {
        Sensor proximity = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_PROXIMITY, Sensor.TYPE_PROXIMITY, 5);
        DiagnosticsSession<ProximitySensorTest> test = DiagnosticsSession.start(ProximitySensorTest.class, new JSONObject(), s -> { });
        for (int i = 0; i < 3; i++) {
            PhoneParts.sense(proximity, 0);
            PhoneParts.sense(proximity, 5);
        }
        assertEquals("pass", test.result().getString("result"));
        assertEquals("Timeout", DiagnosticsSession.start(ProximitySensorTest.class, new JSONObject("{'timeout': 0}"), s -> { })
                .result().getString("reason"));
    }

    @Test
    public void touchIdPassesOnAFingerAndTimesOutWithoutOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        PhoneParts.fingerprint();
        DiagnosticsSession<TouchIDTest> test = DiagnosticsSession.start(TouchIDTest.class, new JSONObject(), s -> { });
        assertTrue(PhoneParts.finger(true));
        assertEquals("pass", test.result().getString("result"));
        assertEquals("Timeout", DiagnosticsSession.start(TouchIDTest.class, new JSONObject("{'timeout': 0}"), s -> { })
                .result().getString("reason"));
    }

    @Test
    public void accelerometerPassesAfterTiltsToAllFourSides() throws Exception {
        Sensor accelerometer = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_ACCELEROMETER, Sensor.TYPE_ACCELEROMETER, 20);
        DiagnosticsSession<AccelerometerTest> test = DiagnosticsSession.start(AccelerometerTest.class, new JSONObject(), s -> { });
        PhoneParts.sense(accelerometer, 6, 0, 8);
        PhoneParts.sense(accelerometer, -6, 0, 8);
        PhoneParts.sense(accelerometer, 0, 6, 8);
        PhoneParts.sense(accelerometer, 0, -6, 8);
        assertEquals("pass", test.result().getString("result"));
        DiagnosticsSession<AccelerometerTest> flat = DiagnosticsSession.start(AccelerometerTest.class, new JSONObject("{'timeout': 1}"), s -> { });
        PhoneParts.sense(accelerometer, 0, 0, 9.8f);
        assertEquals("Timeout", flat.result().getString("reason"));
    }

    @Test
    public void gyroscopePassesAfterTurnsAroundEachAxis() throws Exception {
        Sensor gyroscope = PhoneParts.addSensor(PackageManager.FEATURE_SENSOR_GYROSCOPE, Sensor.TYPE_GYROSCOPE, 30);
        DiagnosticsSession<Gyroscope_Sensor> test = DiagnosticsSession.start(Gyroscope_Sensor.class, new JSONObject(), s -> { });
        PhoneParts.sense(gyroscope, 2, 0, 0);
        PhoneParts.sense(gyroscope, 0, -2, 0);
        assertEquals("Y: -2.00", ((TextView) test.screen.findViewById(R.id.yAxis)).getText().toString());
        PhoneParts.sense(gyroscope, 0, 0, 2);
        assertEquals("pass", test.result().getString("result"));
        assertEquals("canceled", DiagnosticsSession.start(Gyroscope_Sensor.class, new JSONObject(), s -> sensors.removeSensor(gyroscope))
                .result().getString("result"));
    }
}
