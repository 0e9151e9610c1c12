package com.dortatix.framework.services.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private static JSONObject value(String store, String key) throws Exception {
        return new JSONObject().put("configurationStoreName", store).put("configurationStoreKey", key);
    }

    @Test
    public void setGetAndGetStore() throws Exception {
        Phone phone = Phone.start().waitForBoot();

        JSONObject set = (JSONObject) phone.call("configuration", IPC.protocol.request.SET_VALUE,
                value("shop", "greeting").put("configurationStoreValue", "hello").put("updateWebService", false)).result();
        assertEquals("{\"values\":[{\"value\":true,\"errorCode\":0}]}", set.toString());
        assertEquals("{\"value\":\"hello\"}", phone.call("configuration", IPC.protocol.request.GET_VALUE, value("shop", "greeting")).result().toString());
        assertEquals("{\"store\":{\"greeting\":\"hello\"}}", phone.call("configuration", IPC.protocol.request.GET_STORE,
                new JSONObject().put("configurationStoreName", "shop")).result().toString());
    }

    @Test
    public void syncDownloadsWhatTheServerPublishedOnce() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.server.publishDomain("shop", new JSONObject().put("greeting", "hello"));
        JSONObject request = new JSONObject().put("domains", new JSONArray().put("shop")).put("identifiers", new JSONObject());

        Phone.Call first = phone.call("configuration", IPC.protocol.request.SYNC, request);
        assertTrue(first.done());
        assertEquals(1, first.events.size());
        assertEquals("{\"value\":\"hello\"}", phone.call("configuration", IPC.protocol.request.GET_VALUE, value("shop", "greeting")).result().toString());

        Phone.Call again = phone.call("configuration", IPC.protocol.request.SYNC, request);
        assertTrue(again.done());
        assertEquals(0, again.events.size());
    }

    @Test
    public void storesStayInTheirFolderAndMissingValuesAreNull() throws Exception {
        Phone phone = Phone.start().waitForBoot();

        JSONObject set = (JSONObject) phone.call("configuration", IPC.protocol.request.SET_VALUE,
                value("../outside", "key").put("configurationStoreValue", 1).put("updateWebService", false)).result();
        assertEquals("{\"values\":[{\"value\":false,\"errorCode\":1}]}", set.toString());
        Phone.Call missing = phone.call("configuration", IPC.protocol.request.GET_VALUE, value("shop", "nothing"));
        assertTrue(missing.done());
        assertEquals("", missing.result());
    }

    @Test
    public void syncFailsWithoutAnAuthToken() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        ((Auth) ServiceManager.getService("auth")).SERVICE_AUTHENTICATION_URL = Phone.server.url() + "/nothing";

        Phone.Call sync = phone.call("configuration", IPC.protocol.request.SYNC,
                new JSONObject().put("domains", new JSONArray().put("shop")).put("identifiers", new JSONObject()));
        assertFalse(sync.done());
    }

    @Test
    public void syncOfAPackThatIsNoZipEndsAsAnError() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        String pack = Phone.server.publish("pack.zip", "not a zip".getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"data\":{\"link\":\"" + pack + "\"}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ((Configuration) ServiceManager.getService("configuration")).mConfigurationServiceURL =
                    "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            Phone.Call sync = phone.call("configuration", IPC.protocol.request.SYNC,
                    new JSONObject().put("domains", new JSONArray().put("shop")).put("identifiers", new JSONObject()));
            assertEquals("error", sync.end.getString("type"));
        } finally {
            server.stop(0);
        }
    }
}
