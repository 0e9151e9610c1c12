package com.dortatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.flow.FlowHandle;
import app.flow.FlowLauncher;
import app.flow.FlowOptions;
import app.flow.JsonListener;
import app.flow.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    static final List<JSONObject> received = new ArrayList<>();

    static class Listener implements ResultCallback, JsonListener {
        @Override
        public void onResult(JSONObject result) {
            received.add(result);
        }
    }

    @Test
    public void launcherStartsHostServiceKernelAndPage() {
        List<String> lines = new ArrayList<>();
        Phone phone = Phone.start(lines::add).waitForBoot();
        assertTrue(phone.front() instanceof AppActivity);
        assertTrue(FrameworkHostService.foregroundState.running);
        // The page's script may read no other local file and no other origin.
        WebSettings settings = ((AppActivity) phone.front()).webView.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(lines.toString(), lines.contains("page: loads file:///android_asset/www/index.html"));
        assertEquals(ServiceManager.ServiceStatus.STARTED, ServiceManager.getInstance().mServiceStatus.get("JarvisRouter"));
    }

    @Test
    public void pageRequestReachesServiceAndItsReplyReachesThePage() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call call = phone.call("applicationServer", 0, null);
        assertTrue(call.done());
        assertEquals("mce://", ((JSONObject) call.result()).getString("basePath"));

        assertEquals("error", phone.call("noSuchService", 0, null).end.getString("type"));
        assertEquals("error", phone.call("applicationServer", 99, null).end.getString("type"));

        Phone.Call dropped = phone.send("{not json");
        assertNull(dropped.end);
        assertTrue(phone.call("applicationServer", 0, null).done());
    }

    @Test
    public void flowEventsReachRegisteredListenersAndFinishSplashHidesTheSplash() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        AppActivity activity = (AppActivity) phone.front();
        // The framework loaded, so the page got its environment and sent finishSplash itself.
        phone.until(() -> !activity.splashEnabled);
        received.clear();
        Intent add = new Intent("sdkEventHandler").putExtra("action", "addEventListener")
                .putExtra("eventName", "scanned").putExtra("eventId", "1").putExtra("funct", new Listener());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(add);
        phone.loop();

        phone.bridge().flowEvent("{\"eventName\":\"scanned\",\"data\":{\"code\":\"42\"}}");
        assertEquals("42", received.get(0).getString("code"));

        phone.bridge().flowEvent("{\"eventName\":\"finishSplash\",\"data\":{}}");
        phone.loop();
        assertFalse(activity.splashEnabled);
        assertNull(activity.splashLayout.getParent());
        assertEquals(1, received.size());
    }

    @Test
    public void flowLauncherStartsTheHostWithItsInputAndWindowCloseHandsBackTheResult() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        received.clear();
        FlowOptions options = new FlowOptions();
        options.flowId = "dark";
        FlowHandle handle = FlowLauncher.launch(phone.app, options, new JSONObject("{\"step\":1}"), null);
        handle.promise.setCallback(new Listener());
        phone.loop();
        AppActivity launched = (AppActivity) phone.front();
        assertEquals(1, launched.flowInput.getInt("step"));
        assertEquals("dark", launched.headerTextStyle);

        launched.webView.bridge.windowClose("{\"answer\":\"yes\"}");
        assertEquals("yes", received.get(0).getString("answer"));
        assertTrue(launched.isFinishing());
    }
}
