package com.dortatix.framework.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.res.ids.promise.Promise;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class KernelTest {

    @Test
    public void bootCopiesConfigurationStartsServicesAndRoutesACall() {
        Phone.reset();
        Context context = RuntimeEnvironment.getApplication();
        Promise installed = new Promise();
        AtomicReference<Object> copied = new AtomicReference<>();
        installed.then(copied::set);

        Kernel.initialize(context, installed);

        Phone.idleUntil(() -> copied.get() != null || new File(context.getFilesDir(), "configuration/services_host.json").exists());
        assertTrue(new File(context.getFilesDir(), "configuration/services_host.json").exists());
        Phone.idleUntil(Phone::booted);
        assertNotNull(ServiceManager.getService("jarvisRouter"));
        assertEquals(ServiceManager.ServiceStatus.STARTED, ServiceManager.getInstance().mServiceStatus.get("JarvisRouter"));

        AtomicReference<Object> failure = new AtomicReference<>();
        ServiceManager.serviceCall("jarvisRouter", 0, "{}").onFail(data -> failure.set(String.valueOf(data)));
        Phone.idleUntil(() -> failure.get() != null);
        assertEquals("{\"serviceResponse\":\"\"}", failure.get());
    }
}
