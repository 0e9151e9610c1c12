package com.dortatix.framework.services.diagnostics;

import static org.junit.Assert.assertEquals;

import com.dortatix.framework.kernel.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void testsRunThroughTheRegisteredLibraryPage() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call library = phone.send("diagnostics", IPC.protocol.request.REGISTER_DIAGNOSTICS_LIBRARY_TESTS_HANDLER, null);
        // Page requests run off the main thread: the run is sent once the library page is registered.
        phone.until(() -> ((Diagnostics) ServiceManager.getService("diagnostics")).diagnosticsTestLibraryrHandler != null);
        Phone.Call run = phone.send("diagnostics", IPC.protocol.request.RUN_DIAGNOSTICS_LIBRARY_TESTS,
                new JSONObject().put("tests", new JSONArray().put("cellsignal")));

        phone.until(() -> library.events.size() == 1);
        JSONObject command = library.events.get(0).getJSONObject("result");
        assertEquals("runTests", command.getString("name"));
        assertEquals("[\"cellsignal\"]", command.getJSONObject("data").getJSONArray("tests").toString());
        String context = command.getJSONObject("data").getString("context");

        phone.notify(library, new JSONObject().put("name", "testEvent").put("notification", new JSONObject()
                .put("context", context).put("name", "cellsignal").put("id", "t1").put("data", new JSONObject().put("value", "started"))));
        phone.until(() -> run.events.size() == 1);
        assertEquals("{\"name\":\"testEvent\",\"data\":{\"name\":\"cellsignal\",\"id\":\"t1\",\"data\":{\"value\":\"started\"}}}",
                run.events.get(0).get("result").toString());

        phone.notify(run, new JSONObject().put("name", "testNotification").put("notification", new JSONObject()
                .put("name", "cellsignal").put("id", "t1").put("data", new JSONObject().put("answer", "yes"))));
        phone.until(() -> library.events.size() == 2);
        assertEquals("{\"name\":\"testNotification\",\"data\":{\"name\":\"cellsignal\",\"id\":\"t1\",\"data\":{\"answer\":\"yes\"},\"context\":\""
                + context + "\"}}", library.events.get(1).get("result").toString());

        phone.notify(library, new JSONObject().put("name", "testResults").put("notification", new JSONObject()
                .put("context", "another run").put("results", new JSONArray().put("wrong"))));
        phone.notify(library, new JSONObject().put("name", "testResults").put("notification", new JSONObject()
                .put("context", context).put("results", new JSONArray().put(new JSONObject().put("cellsignal", "passed")))));
        phone.until(() -> run.end != null);
        assertEquals("{\"results\":[{\"cellsignal\":\"passed\"}]}", run.result().toString());
    }

    @Test
    public void testsRunBeforeAnyLibraryPageRegisteredEndAsAnError() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call run = phone.call("diagnostics", IPC.protocol.request.RUN_DIAGNOSTICS_LIBRARY_TESTS,
                new JSONObject().put("tests", new JSONArray().put("cellsignal")));
        assertEquals("error", run.end.getString("type"));
    }
}
