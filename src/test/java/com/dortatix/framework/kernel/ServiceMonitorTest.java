package com.dortatix.framework.kernel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.configuration.Configuration;

import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class ServiceMonitorTest {

    @Test
    public void monitorsGetTheStatusesThenEachChangeAndServicesWaitOnThem() throws Exception {
        // The monitor is attached before the boot, which runs off the main thread, begins.
        Phone.reset();
        Context context = RuntimeEnvironment.getApplication();
        AtomicBoolean installed = new AtomicBoolean();
        InstallAgent.initialize(context).then(value -> installed.set(true));
        Phone.idleUntil(installed::get);
        ServiceManager.mInstance = new ServiceManager(context);
        List<JSONObject> seen = Collections.synchronizedList(new ArrayList<>());
        ServiceManager.getInstance().monitor().onEvent(change -> seen.add((JSONObject) change));
        ServiceManager.getInstance().initialize();
        Phone.idleUntil(() -> "Transfer".equals(seen.get(seen.size() - 1).optString("service")));

        assertEquals("initial", seen.get(0).getString("name"));
        JSONObject last = seen.get(seen.size() - 1);
        assertEquals("change Transfer STARTING", last.getString("name") + " " + last.getString("service") + " " + last.get("changedTo"));
        assertEquals(ServiceManager.ServiceStatus.STARTED, ((Map<?, ?>) last.get("status")).get("DataStore"));

        List<String> waits = new ArrayList<>();
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        for (Promise wait : new Promise[]{configuration.syncInitialization, configuration.syncInitialization2,
                ((Auth) ServiceManager.getService("auth")).keystoreInitialization}) {
            wait.then(value -> waits.add("resolved"));
        }
        assertEquals("[resolved, resolved, resolved]", waits.toString());
    }
}
