package com.dortatix.framework.external;

import static org.junit.Assert.assertEquals;

import app.res.ids.promise.Promise;

import de.melverel.xtransfer.XtransferMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;
import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class Web2GoTest {

    private static JSONObject parameter(String key, String value) throws Exception {
        return new JSONObject().put("key", key).put("value", value);
    }

    @Test
    public void eachTransferResultGoesToTheEventLog() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Web2Go.startTransfer(phone.app, phone.front(), new JSONArray().put(parameter("packageVersion", "{\"app\":\"1.2\"}"))
                .put(parameter("context", "{\"store\":\"north\"}")).put(parameter("legacyTransferId", "t-7")), new Promise());
        phone.until(() -> phone.front() instanceof XtransferMainActivity);

        EngineImport.WTG_P_on_transfer_done("{\"contacts\":2}");
        phone.until(() -> {
            try {
                return Phone.server.events().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject event = Phone.server.events().get(0);
        assertEquals("wireless_transfer_event", event.getString("event_type"));
        assertEquals("{\"result\":{\"contacts\":2},\"legacyTransferId\":\"t-7\"}", event.getJSONObject("event_info").getString("wireless_transfer_event"));
        assertEquals("{\"app\":\"1.2\"}", event.getString("package_version"));
        assertEquals("{\"store\":\"north\"}", event.getString("context"));
    }
}
