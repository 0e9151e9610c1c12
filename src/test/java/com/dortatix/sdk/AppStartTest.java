package com.dortatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsHostServiceKernelAndPage() {
        List<String> lines = new ArrayList<>();
        Phone phone = Phone.start(lines::add).waitForBoot();
        assertTrue(phone.front() instanceof AppActivity);
        assertTrue(FrameworkHostService.foregroundState.running);
        assertTrue(lines.toString(), lines.contains("page: loads file:///android_asset/www/index.html"));
        assertEquals(ServiceManager.ServiceStatus.STARTED, ServiceManager.getInstance().mServiceStatus.get("JarvisRouter"));
    }
}
