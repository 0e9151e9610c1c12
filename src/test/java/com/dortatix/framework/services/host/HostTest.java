package com.dortatix.framework.services.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void frameworkInfoIdentifiersLocaleAndSystemLog() throws Exception {
        Phone phone = Phone.start().waitForBoot();

        JSONObject info = (JSONObject) phone.call("host", IPC.protocol.request.GET_FRAMEWORK_INFO, null).result();
        assertEquals("android 1.0.0", info.getString("name") + " " + info.getString("version"));
        JSONObject stored = (JSONObject) phone.call("configuration", 0,
                new JSONObject().put("configurationStoreName", "framework_id").put("configurationStoreKey", "framework_id")).result();
        assertEquals(stored.getString("value"), info.getString("frameworkId"));

        JSONObject identifiers = (JSONObject) phone.call("host", IPC.protocol.request.GET_IDENTIFIERS, null).result();
        assertEquals("[\"android\",\"" + Build.MANUFACTURER + "\",\"" + Build.MODEL + "\"]", identifiers.getJSONArray("device").toString());

        JSONObject locale = (JSONObject) phone.call("host", IPC.protocol.request.GET_LOCALE, null).result();
        assertEquals(Locale.getDefault().getLanguage(), locale.getString("language"));
        assertEquals(Locale.getDefault().getCountry(), locale.getString("region"));

        assertTrue(phone.call("host", IPC.protocol.request.GET_WRITE_TO_SYSTEM_LOG, new JSONObject().put("msg", "page says hi")).done());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("page says hi")));
    }
}
