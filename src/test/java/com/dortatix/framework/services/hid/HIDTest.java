package com.dortatix.framework.services.hid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class HIDTest {

    private static JSONObject listen(int durationMs, HID.PhysicalKeys... keys) throws Exception {
        JSONArray ordinals = new JSONArray();
        for (HID.PhysicalKeys key : keys) {
            ordinals.put(key.ordinal());
        }
        return new JSONObject().put("physicalKeys", ordinals).put("durationMs", durationMs);
    }

    @Test
    public void availableKeysIncludePowerAndVolume() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONArray keys = (JSONArray) phone.call("hid", IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, null).result();
        assertEquals(HID.PhysicalKeys.Power.ordinal(), keys.getInt(0));
        assertEquals(HID.PhysicalKeys.VolumeDown.ordinal(), keys.getInt(1));
        assertEquals(HID.PhysicalKeys.VolumeUp.ordinal(), keys.getInt(2));
    }

    @Test
    public void keyPressesComeFromKeyPressActivityUntilStopped() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call c = phone.send("hid", IPC.request.LISTEN_TO_KEY_PRESS, listen(-1, HID.PhysicalKeys.VolumeUp, HID.PhysicalKeys.Back, HID.PhysicalKeys.RecentApps));
        phone.until(() -> phone.front() instanceof KeyPressActivity);
        KeyPressActivity keys = (KeyPressActivity) phone.front();
        keys.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        keys.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        phone.until(() -> !c.events.isEmpty());
        JSONObject pressed = c.events.get(0).getJSONObject("result");
        assertEquals("keyPressed", pressed.getString("name"));
        assertEquals("VolumeUp", pressed.getJSONObject("data").getString("keyName"));
        // The screen starts itself again after each recent-apps press: still one press, one event.
        for (int press = 0; press < 2; press++) {
            phone.broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, new JSONObject().put("reason", "recentapps"));
        }
        phone.until(() -> c.events.size() > 2);
        assertEquals("RecentApps", c.events.get(2).getJSONObject("result").getJSONObject("data").getString("keyName"));
        phone.notify(c, new JSONObject().put("name", "stop"));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        assertEquals(3, c.events.size());
        phone.until(() -> !(phone.front() instanceof KeyPressActivity));
    }

    @Test
    public void listeningEndsOnTimeoutAndRefusesMissingKeys() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call timed = phone.call("hid", IPC.request.LISTEN_TO_KEY_PRESS, listen(200, HID.PhysicalKeys.Power));
        assertTrue(timed.done());
        assertEquals("notSupported", phone.call("hid", IPC.request.LISTEN_TO_KEY_PRESS, listen(200, HID.PhysicalKeys.Camera)).result());
    }
}
