package com.dortatix.framework.services.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.dortatix.framework.kernel.ServiceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    private static JSONObject stop() throws Exception {
        return new JSONObject().put("notification", new JSONObject().put("name", "stop"));
    }

    @Test
    public void liveWallpaperIsResetAndThenAbsent() {
        Phone phone = Phone.start().waitForBoot();
        assertTrue(phone.call("display", IPC.request.RESET_LIVE_WALLPAPER, null).done());
        assertEquals(false, phone.call("display", IPC.request.IS_LIVE_WALLPAPER_EXISTS, null).result());
    }

    @Test
    public void touchFeedbackIsSwitchedOnAndRead() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        assertEquals(true, phone.call("display", IPC.request.SET_TOUCH_FEEDBACK_STATE, new JSONObject().put("turnOn", true)).result());
        assertEquals(true, phone.call("display", IPC.request.IS_TOUCH_FEEDBACK_ENABLED, null).result());
    }

    @Test
    public void autoBrightnessIsSwitchedOnAndRead() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        phone.call("display", IPC.request.SET_AUTO_BRIGHTNESS_STATE, new JSONObject().put("enable", true));
        assertEquals(true, phone.call("display", IPC.request.GET_AUTO_BRIGHTNESS_STATE, null).result());
    }

    @Test
    public void brightnessLevelIsSetAndRead() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        phone.call("display", IPC.request.SET_BRIGHTNESS_LEVEL, new JSONObject().put("level", 120));
        assertEquals(120, phone.call("display", IPC.request.GET_BRIGHTNESS_LEVEL, null).result());
    }

    @Test
    public void screenTimeoutIsSetAndRead() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        phone.call("display", IPC.request.SET_SCREEN_TIMEOUT, new JSONObject().put("timeout", 30000));
        assertEquals(30000, phone.call("display", IPC.request.GET_SCREEN_TIMEOUT, null).result());
    }

    @Test
    public void cutoutHeightOfAHostScreenWithoutCutout() {
        Phone phone = Phone.start().waitForBoot();
        assertEquals(0, phone.call("display", IPC.request.GET_DISPLAY_CUTOUT_HEIGHT, null).result());
    }

    @Test
    public void eachChangeListenerReportsAChangeUntilStopped() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Object[][] listeners = {
            {IPC.request.LISTEN_TO_TOUCH_FEEDBACK_STATE, Settings.System.HAPTIC_FEEDBACK_ENABLED, "touchFeedbackState"},
            {IPC.request.LISTEN_TO_AUTO_BRIGHTNESS_STATE, Settings.System.SCREEN_BRIGHTNESS_MODE, "autoBrightnessState"},
            {IPC.request.LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE, Settings.System.SCREEN_BRIGHTNESS, "brightnessLevel"},
            {IPC.request.LISTEN_TO_SCREEN_TIMEOUT_CHANGE, Settings.System.SCREEN_OFF_TIMEOUT, "screenTimeoutLevel"},
        };
        for (Object[] listener : listeners) {
            Phone.Call c = phone.send("display", (Integer) listener[0], null);
            String setting = (String) listener[1];
            phone.until(() -> {
                Settings.System.putInt(phone.app.getContentResolver(), setting, 1);
                phone.app.getContentResolver().notifyChange(Settings.System.getUriFor(setting), null);
                return !c.events.isEmpty();
            });
            assertEquals(listener[2], c.events.get(0).getJSONObject("result").getString("name"));
            phone.notify(c, stop());
            phone.until(() -> c.end != null);
            assertTrue(c.done());
        }
        Phone.Call wallpaper = phone.send("display", IPC.request.LISTEN_TO_WALLPAPER_CHANGE, null);
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(new Intent(Intent.ACTION_WALLPAPER_CHANGED)).isEmpty());
        phone.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        phone.until(() -> !wallpaper.events.isEmpty());
        JSONObject event = wallpaper.events.get(0).getJSONObject("result");
        assertEquals("liveWallpaperChange", event.getString("name"));
        assertFalse(event.getJSONObject("data").getBoolean("isLiveWallpaper"));
        phone.notify(wallpaper, stop());
        phone.until(() -> wallpaper.end != null);
        assertTrue(wallpaper.done());
    }

    @Test
    public void fullscreenBackgroundChangesReachTheRegisteredHandler() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject show = new JSONObject().put("action", 1).put("backgroundData", new JSONObject().put("color", "#000000"));
        assertFalse(phone.call("display", IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, show).done());

        Phone.Call handler = phone.send("display", IPC.request.REGISTER_FULLSCREEN_BACKGROUND_HANDLER, null);
        phone.until(() -> ((Display) ServiceManager.getService("display")).fullscreenBackgroundHandler != null);
        assertTrue(phone.call("display", IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, show).done());
        phone.call("display", IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, new JSONObject().put("action", 0));
        phone.until(() -> handler.events.size() == 2);
        JSONObject shown = handler.events.get(0).getJSONObject("result");
        assertEquals("showBackground", shown.getString("name"));
        assertEquals("#000000", shown.getJSONObject("data").getString("color"));
        assertEquals("hideBackground", handler.events.get(1).getJSONObject("result").getString("name"));
    }
}
