package com.dortatix.framework.services.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {

    @Test
    public void chargingStateComesFromTheBatteryBroadcast() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        JSONObject state = (JSONObject) phone.call("power", IPC.request.GET_CHARGING_STATE, null).result();
        assertTrue(state.getBoolean("isCharging"));
        assertEquals("usb", state.getString("pluggedSource"));
    }

    @Test
    public void powerSaveModeIsReadAndItsChangesStreamedUntilStopped() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        PowerManager power = (PowerManager) phone.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        assertEquals(true, phone.call("power", IPC.request.IS_POWER_SAVE_MODE_ENABLED, null).result());

        Intent changed = new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        Phone.Call c = phone.send("power", IPC.request.LISTEN_TO_POWER_SAVE_MODE_STATE, null);
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(changed).isEmpty());
        shadowOf(power).setIsPowerSaveMode(false);
        phone.app.sendBroadcast(changed);
        phone.until(() -> !c.events.isEmpty());
        JSONObject event = c.events.get(0).getJSONObject("result");
        assertEquals("powerSaveMode", event.getString("name"));
        assertFalse(event.getJSONObject("data").getBoolean("enabled"));
        phone.notify(c, new JSONObject().put("notification", new JSONObject().put("name", "stop")));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
    }

    @Test
    public void batterySaverIsSwitchedOnlyWithSecureSettingsAccess() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject on = new JSONObject().put("enable", true);
        assertEquals("missingPermission", phone.call("power", IPC.request.SET_BATTERY_SAVE_MODE_STATE, on).result());
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertEquals(true, phone.call("power", IPC.request.SET_BATTERY_SAVE_MODE_STATE, on).result());
        assertEquals(1, Settings.Global.getInt(phone.app.getContentResolver(), "low_power"));
    }
}
