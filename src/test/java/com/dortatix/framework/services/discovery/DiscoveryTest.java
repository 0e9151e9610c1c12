package com.dortatix.framework.services.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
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

    @Before
    public void noPeers() {
        WifiP2pShadow.peers = new WifiP2pDeviceList();
        WifiP2pShadow.txtListener = null;
    }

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
        Phone.Call c = phone.send("discovery", IPC.protocol.request.DISCOVER, wifidirect().put("filter", new JSONArray()));
        Intent peersChanged = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        phone.until(() -> WifiP2pShadow.txtListener != null && !shadowOf(phone.app).getReceiversForIntent(peersChanged).isEmpty());
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "other phone";
        peer.deviceAddress = PEER;
        WifiP2pShadow.peers = new WifiP2pDeviceList();
        WifiP2pShadow.peers.update(peer);
        phone.app.sendBroadcast(peersChanged);
        phone.loop();
        WifiP2pShadow.txtListener.onDnsSdTxtRecordAvailable("_mceDiscoveryService._presence._tcp.local.",
                Collections.singletonMap("serviceInformation", "{\"pairing\":[]}"), peer);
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
