package com.dortatix.framework.services.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static JSONObject events(JSONObject... events) throws Exception {
        return new JSONObject().put("events", new JSONArray(events));
    }

    @Test
    public void pageEventsReachTheEventLog() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject opened = new JSONObject().put("event_type", "page_opened").put("event_id", "e1").put("event_severity", "info");

        assertEquals("{\"accepted\":1}", phone.call("logging", IPC.protocol.request.WRITE_EVENTS, events(opened)).result().toString());
        assertEquals("[" + opened + "]", Phone.server.events().toString());
    }

    @Test
    public void aRefusedBatchOrAnUnreachableLogIsAnError() throws Exception {
        Phone phone = Phone.start().waitForBoot();

        Phone.Call refused = phone.call("logging", IPC.protocol.request.WRITE_EVENTS, events(new JSONObject().put("event_type", "page_opened")));
        assertEquals("error", refused.end.getString("type"));
        assertTrue(Phone.server.events().isEmpty());

        phone.call("configuration", 1, new JSONObject().put("configurationStoreName", "services_logging")
                .put("configurationStoreKey", "serviceURL").put("configurationStoreValue", "").put("updateWebService", false));
        Phone.Call unreachable = phone.call("logging", IPC.protocol.request.WRITE_EVENTS,
                events(new JSONObject().put("event_type", "page_opened").put("event_id", "e2")));
        assertEquals("error", unreachable.end.getString("type"));
        assertTrue(unreachable.result().toString().startsWith("Cannot write events"));
    }
}
