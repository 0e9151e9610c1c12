package com.dortatix.framework.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static JSONObject stop() throws Exception {
        return new JSONObject().put("notification", new JSONObject().put("name", "stop"));
    }

    private static Phone phoneWithGps() {
        Phone phone = Phone.start().waitForBoot();
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PhoneParts.gps();
        return phone;
    }

    @Test
    public void locationStateIsSetAndRead() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        int high = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        assertEquals(true, phone.call("location", IPC.request.SET_LOCATION_STATE, new JSONObject().put("state", high)).result());
        assertEquals(high, phone.call("location", IPC.request.GET_LOCATION_STATE, null).result());
    }

    @Test
    public void gpsLockSwitchesGpsOnReportsFixesAndRestoresTheModeOnStop() throws Exception {
        Phone phone = phoneWithGps();
        Settings.Secure.putInt(phone.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        Phone.Call c = phone.send("location", IPC.request.GET_GPS_LOCK_STATUS, new JSONObject().put("durationMs", -1));
        phone.until(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locations).simulateLocation(PhoneParts.fix(LocationManager.GPS_PROVIDER));
        phone.until(() -> !c.events.isEmpty());
        JSONObject position = c.events.get(0).getJSONObject("result");
        assertEquals("position", position.getString("name"));
        assertEquals(48.14, position.getJSONObject("data").getDouble("latitude"), 1e-9);
        phone.notify(c, stop());
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        assertEquals(Settings.Secure.LOCATION_MODE_OFF, Settings.Secure.getInt(phone.app.getContentResolver(), Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void locationStreamsNetworkFixesUntilItsTimeout() throws Exception {
        Phone phone = phoneWithGps();
        LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        Phone.Call c = phone.send("location", IPC.request.GET_LOCATION, new JSONObject().put("durationMs", 1000));
        phone.until(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        shadowOf(locations).simulateLocation(PhoneParts.fix(LocationManager.NETWORK_PROVIDER));
        phone.until(() -> c.end != null);
        assertEquals(1, c.events.size());
        assertTrue(c.done());
    }

    @Test
    public void fixesAreRefusedWithoutGpsOrPermission() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject args = new JSONObject().put("durationMs", -1);
        assertEquals("notSupported", phone.call("location", IPC.request.GET_LOCATION, args).result());
        PhoneParts.gps();
        assertEquals("missingPermission", phone.call("location", IPC.request.GET_GPS_LOCK_STATUS, args).result());
    }

    @Test
    public void locationStateChangesAreReportedUntilStopped() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Intent changed = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
        Phone.Call c = phone.send("location", IPC.request.LISTEN_TO_LOCATION_STATE, null);
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(changed).isEmpty());
        phone.app.sendBroadcast(changed);
        phone.until(() -> !c.events.isEmpty());
        assertEquals("locationState", c.events.get(0).getJSONObject("result").getString("name"));
        phone.notify(c, stop());
        phone.until(() -> c.end != null);
        assertTrue(c.done());
    }
}
