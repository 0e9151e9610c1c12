package com.dortatix.framework.services.applicationserver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServerTest {

    @Test
    public void basePathIsTheAppScheme() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        assertEquals("{\"basePath\":\"mce:\\/\\/\"}", phone.call("applicationServer", IPC.protocol.request.GET_BASE_PATH, null).result().toString());
    }
}
