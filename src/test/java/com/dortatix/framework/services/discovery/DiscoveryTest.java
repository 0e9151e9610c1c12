package com.dortatix.framework.services.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dortatix.framework.kernel.ServiceManager;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import testing.Phone;
import testing.WifiP2pShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class DiscoveryTest {
    private static final String PEER = "02:00:00:00:00:01";

    private static JSONObject wifidirect() throws Exception {
        return new JSONObject().put("discoveryMethods", new JSONArray().put(new JSONObject().put("method", "wifidirect")));
    }

    @Test
    public void discoverableIsInitiatedAndEndsOnStop() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call c = phone.send("discovery", IPC.protocol.request.SET_DISCOVERABLE, wifidirect());
        phone.until(() -> !c.events.isEmpty());
        JSONObject initiated = c.events.get(0).getJSONObject("result");
        assertEquals("initiated", initiated.getString("name"));
        assertEquals("success", initiated.getJSONObject("data").getString("errorCode"));
        phone.notify(c, new JSONObject().put("name", "stop"));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
    }

    @Test
    public void discoverReportsTheServiceOfAVisiblePeer() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        WifiP2pShadow.near(PEER, "other phone", "{\"pairing\":[]}", false);
        Phone.Call c = phone.send("discovery", IPC.protocol.request.DISCOVER, wifidirect().put("filter", new JSONArray()));
        phone.until(() -> !c.events.isEmpty());
        JSONObject discovered = c.events.get(0).getJSONObject("result");
        assertEquals("discovered", discovered.getString("name"));
        JSONObject service = discovered.getJSONArray("data").getJSONObject(0);
        assertEquals(PEER, service.getString("deviceAddress"));
        assertTrue(service.getJSONObject("serviceInformation").has("pairing"));
        phone.notify(c, new JSONObject().put("name", "stop"));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
    }

    @Test
    public void discoverEndsWithAnErrorWhenTheAdvertisedServiceInformationDoesNotFitWifiDirectsRecord() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        ((Discovery) ServiceManager.getService("discovery")).registerAdditionalServiceInfo("pairing", new JSONArray().put("x".repeat(300)));
        Phone.Call c = phone.send("discovery", IPC.protocol.request.DISCOVER, wifidirect().put("filter", new JSONArray()));
        phone.until(() -> c.end != null);
        assertEquals("error", c.end.getString("type"));
    }

    @Test
    public void supportedMethodsComeFromTheConfiguration() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject supported = (JSONObject) phone.call("discovery", IPC.protocol.request.GET_SUPPORTED_DISCOVERY_METHODS, null).result();
        JSONObject wifidirect = supported.getJSONArray("supportedDiscoveryMethods").getJSONObject(0);
        assertEquals("wifidirect", wifidirect.getString("discoveryMethod"));
        assertTrue(wifidirect.getBoolean("available"));
    }

    @Test
    public void serviceManifestPointsEveryServiceAtThisPhonesWebSocket() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        JSONObject manifest = (JSONObject) phone.call("discovery", IPC.protocol.request.GET_SERVICE_MANIFEST, null).result();
        JSONObject socket = manifest.getJSONArray("audio").getJSONObject(0);
        assertEquals("webSocket", socket.getString("name"));
        assertEquals("192.168.1.20", socket.getJSONObject("connectionInfo").getString("hostname"));
        assertEquals(9898, socket.getJSONObject("connectionInfo").getInt("port"));
        assertTrue(manifest.has("discovery"));
    }
}
