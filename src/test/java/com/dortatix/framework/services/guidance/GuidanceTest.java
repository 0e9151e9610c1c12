package com.dortatix.framework.services.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.res.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuidanceTest.NodeSearch.class)
public class GuidanceTest {
    private static final String SETTINGS = "com.android.settings";

    /** Finds nodes by text in the tree the test builds, as Android searches a window's nodes. */
    @Implements(AccessibilityNodeInfo.class)
    public static class NodeSearch extends ShadowAccessibilityNodeInfo {
        @RealObject
        AccessibilityNodeInfo real;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (real.getText() != null && real.getText().toString().toLowerCase().contains(text.toLowerCase())) {
                found.add(real);
            }
            for (int i = 0; i < real.getChildCount(); i++) {
                found.addAll(real.getChild(i).findAccessibilityNodeInfosByText(text));
            }
            return found;
        }
    }

    /** A Settings screen with one row per name. */
    private static AccessibilityNodeInfo settingsScreen(String... rows) {
        AccessibilityNodeInfo screen = AccessibilityNodeInfo.obtain();
        screen.setClassName("android.widget.ListView");
        screen.setBoundsInScreen(new Rect(0, 0, 320, 470));
        for (int i = 0; i < rows.length; i++) {
            AccessibilityNodeInfo row = AccessibilityNodeInfo.obtain();
            row.setClassName("android.widget.LinearLayout");
            row.setBoundsInScreen(new Rect(0, 60 * i, 320, 60 * i + 50));
            AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
            label.setClassName("android.widget.TextView");
            label.setText(rows[i]);
            label.setBoundsInScreen(new Rect(10, 60 * i + 10, 200, 60 * i + 40));
            shadowOf(row).addChild(label);
            shadowOf(screen).addChild(row);
        }
        return screen;
    }

    /** Android hands the service an event from the Settings app, then draws. */
    private static void deliver(Phone phone, InternalAccessibilityService service, int type, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(SETTINGS);
        event.setClassName(SETTINGS + ".Settings");
        if (text != null) {
            event.getText().add(text);
        }
        service.onAccessibilityEvent(event);
        phone.loop();
    }

    /** The user has switched the guide's accessibility service on, so Android has bound it. */
    private static InternalAccessibilityService switchedOn(Phone phone) {
        InternalAccessibilityService service = phone.accessibility();
        shadowOf(service).setRootInActiveWindow(settingsScreen("Connections", "Data usage", "Mobile data"));
        return service;
    }

    @Test
    public void sampleGuideLeadsThroughSettingsToItsEnd() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        InternalAccessibilityService service = switchedOn(phone);
        Phone.Call c = phone.send("guidance", IPC.request.RUN, null);
        phone.until(() -> service.mSessionParams != null);
        for (String step : new String[]{"Connections", "Data usage", "Mobile data"}) {
            deliver(phone, service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null);
            assertTrue(service.mGuideLayout.isAttachedToWindow());
            deliver(phone, service, AccessibilityEvent.TYPE_VIEW_CLICKED, step);
        }
        service.mFinishGuideLayout.findViewById(ViewIds.alert_button_1_guideme).performClick();
        phone.until(() -> c.end != null);
        JSONObject result = (JSONObject) c.result();
        assertEquals(3, result.getJSONArray("performedSteps").length());
        assertEquals("Mobile data", result.getJSONArray("performedSteps").getJSONObject(2).getString("entryName"));
        assertEquals("GuideCompleted", result.getString("finishGuideReason"));
        assertEquals("ReturnToApp", result.getString("finishGuideSelectedAction"));
    }

    @Test
    public void givenGuideRestartsAfterAWrongTapAndEndsFromTheMenu() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        InternalAccessibilityService service = switchedOn(phone);
        JSONObject guide = new JSONObject().put("baseline", "Settings").put("instructions", new JSONArray()
                .put(new JSONObject().put("entryName", "Data usage").put("instruction", "Tap Data usage").put("order", 0))
                .put(new JSONObject().put("entryName", "finishGuide").put("instruction", "Done").put("order", 1)));
        Phone.Call c = phone.send("guidance", IPC.request.RUN_GUIDE_ME, new JSONObject().put("instructions", guide));
        phone.until(() -> service.mSessionParams != null);
        deliver(phone, service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null);
        deliver(phone, service, AccessibilityEvent.TYPE_VIEW_CLICKED, "Connections");
        GuideSessionParams first = service.mSessionParams;
        service.mFinishGuideLayout.findViewById(ViewIds.alert_button_1_guideme).performClick();
        phone.until(() -> !c.events.isEmpty() && service.mSessionParams != first);
        JSONObject restarted = c.events.get(0).getJSONObject("result");
        assertEquals("guideEvent", restarted.getString("name"));
        assertEquals("Oops", restarted.getJSONObject("data").getString("promptedFinishView"));

        deliver(phone, service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null);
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
