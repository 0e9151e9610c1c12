package com.dortatix.framework.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dortatix.framework.kernel.ServiceManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Test
    public void tokenIsFetchedKeptAndRefreshedBeforeItExpires() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.server.tokenLifetime = 300;

        JSONObject first = (JSONObject) phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null).result();
        assertEquals(first.toString(), phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null).result().toString());
        assertTrue(first.getLong("expiry") - System.currentTimeMillis() / 1000 <= 300);

        Auth auth = (Auth) ServiceManager.getService("auth");
        auth.refreshTask.run();
        phone.until(() -> AuthMemory.getInstance() != null && !auth.refeshInProgess);
        JSONObject refreshed = (JSONObject) phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null).result();
        assertNotEquals(first.getString("token"), refreshed.getString("token"));
    }

    @Test
    public void emptyAccessTokenUnreachableServerAndUnsupportedCommandsFail() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Auth auth = (Auth) ServiceManager.getService("auth");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"data\":{\"authorize\":{\"status\":\"OK\",\"authorization_code\":\"c\"},"
                    + "\"token\":{\"status\":\"OK\",\"access_token\":\"\",\"expires_in\":60}}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            auth.SERVICE_AUTHENTICATION_URL = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            Phone.Call empty = phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null);
            assertEquals("error", empty.end.getString("type"));
            assertEquals(null, AuthMemory.getInstance());
        } finally {
            server.stop(0);
        }

        Phone.Call unreachable = phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null);
        assertEquals("Cannot get access token", unreachable.result());
        assertEquals("This method is not supported by this framework", phone.call("auth", IPC.protocol.request.LOGOUT, null).result());
    }

    @Test
    public void missingIdentifiersFailTheTokenRequestAndLeaveTheNextOneUnlocked() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject identifiers = new JSONObject().put("configurationStoreName", "services_host")
                .put("configurationStoreKey", "identifiers").put("updateWebService", false);
        // removed, then stored as no object
        for (Object stored : new Object[]{JSONObject.NULL, "none"}) {
            phone.call("configuration", 1, identifiers.put("configurationStoreValue", stored));
            assertEquals("Cannot get access token", phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null).result());
        }
        phone.call("configuration", 1, identifiers.put("configurationStoreValue", new JSONObject()));
        assertTrue(phone.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, null).done());
    }
}
