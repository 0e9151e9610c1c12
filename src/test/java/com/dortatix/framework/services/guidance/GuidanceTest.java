package com.dortatix.framework.services.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.res.ids.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Phone;
import testing.SettingsApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsApp.NodeSearch.class)
public class GuidanceTest {

    private static void tap(Phone phone, String text) throws Exception {
        phone.user(new JSONObject().put("user", "tap").put("text", text));
    }

    @Test
    public void sampleGuideLeadsThroughSettingsToItsEnd() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        InternalAccessibilityService service = phone.accessibility();
        Phone.Call c = phone.send("guidance", IPC.request.RUN, null);
        phone.until(() -> phone.front() instanceof SettingsApp);
        for (String step : new String[]{"Connections", "Data usage", "Mobile data"}) {
            assertTrue(phone.front() instanceof SettingsApp);
            assertTrue(service.mGuideLayout.isAttachedToWindow());
            // The menu is collapsed beside the step, and shows its instructions.
            assertTrue(service.mMenuGuideLayout.findViewById(ViewIds.guideme_menu_collapsed_instructions).isShown());
            tap(phone, step);
        }
        tap(phone, "Back to the app");
        phone.until(() -> c.end != null);
        JSONObject result = (JSONObject) c.result();
        assertEquals(3, result.getJSONArray("performedSteps").length());
        assertEquals("Mobile data", result.getJSONArray("performedSteps").getJSONObject(2).getString("entryName"));
        assertEquals("GuideCompleted", result.getString("finishGuideReason"));
        assertEquals("ReturnToApp", result.getString("finishGuideSelectedAction"));
        // The guide brings the app's screen back to the front: the one screen left.
        assertEquals(1, phone.activities.size());
    }

    @Test
    public void givenGuideRestartsAfterAWrongTapAndEndsFromTheMenu() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        InternalAccessibilityService service = phone.accessibility();
        JSONObject guide = new JSONObject().put("baseline", "Settings").put("instructions", new JSONArray()
                .put(new JSONObject().put("entryName", "Data usage").put("instruction", "Tap Data usage").put("order", 0))
                .put(new JSONObject().put("entryName", "finishGuide").put("instruction", "Done").put("order", 1)));
        Phone.Call c = phone.send("guidance", IPC.request.RUN_GUIDE_ME, new JSONObject().put("instructions", guide));
        phone.until(() -> phone.front() instanceof SettingsApp);
        tap(phone, "Connections");
        GuideSessionParams first = service.mSessionParams;
        tap(phone, "Start again");
        phone.until(() -> !c.events.isEmpty() && service.mSessionParams != first);
        JSONObject restarted = c.events.get(0).getJSONObject("result");
        assertEquals("guideEvent", restarted.getString("name"));
        assertEquals("Oops", restarted.getJSONObject("data").getString("promptedFinishView"));

        assertTrue(service.mGuideLayout.isAttachedToWindow());
        service.mMenuGuideLayout.findViewById(ViewIds.guideme_menu_exit_guide_button).performClick();
        phone.until(() -> c.end != null);
        assertEquals("MenuExitButton", ((JSONObject) c.result()).getString("finishGuideReason"));
    }

    @Test
    public void guideNeedsTheAccessibilityServiceSwitchedOn() {
        Phone phone = Phone.start().waitForBoot();
        assertEquals("missingPermission", phone.call("guidance", IPC.request.RUN, null).result());
    }
}
