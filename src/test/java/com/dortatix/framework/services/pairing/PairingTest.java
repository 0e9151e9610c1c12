package com.dortatix.framework.services.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.discovery.Discovery;
import com.dortatix.framework.services.pairing.Helpers.WiFiDirectPairingHelper;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Phone;
import testing.WifiP2pShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class PairingTest {
    private static final String PEER = "02:00:00:00:00:02";

    @Test
    public void connectFindsThePeerFormsAGroupAndTakesItsHandshake() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject target = new JSONObject().put("type", "wifiDirect").put("deviceAddress", PEER);
        Phone.Call c = phone.send("pairing", IPC.protocol.request.CONNECT, new JSONObject().put("connectionInfo", target));
        WifiP2pShadow.near(PEER, "other phone", null, false);
        phone.until(() -> !c.events.isEmpty());
        assertEquals("connected", c.events.get(0).getJSONObject("result").getString("name"));

        JSONObject status = (JSONObject) phone.call("pairing", IPC.protocol.request.GET_CONNECTION_STATUS, null).result();
        JSONObject wifiDirect = status.getJSONArray("connectionStatus").getJSONObject(0);
        assertTrue(wifiDirect.getBoolean("connected"));
        assertEquals("127.0.0.1", wifiDirect.getJSONObject("data").getJSONArray("connectedDevices").getString(0));

        phone.notify(c, new JSONObject().put("name", "stop"));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        status = (JSONObject) phone.call("pairing", IPC.protocol.request.GET_CONNECTION_STATUS, null).result();
        assertFalse(status.getJSONArray("connectionStatus").getJSONObject(0).getBoolean("connected"));
    }

    @Test
    public void listenerPublishesItsAddressAndSendsTheHandshakeToTheGroupOwner() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call c = phone.send("pairing", IPC.protocol.request.REGISTER_LISTENER, new JSONObject().put("listenerInfo", new JSONObject().put("type", "wifiDirect")));
        Intent thisDevice = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(thisDevice).isEmpty());
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceAddress = "02:00:00:00:00:03";
        phone.app.sendBroadcast(thisDevice.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        phone.loop();
        Discovery discovery = (Discovery) ServiceManager.getService("discovery");
        JSONObject published = discovery.mDiscoveryMethodsMap.get("wifidirect").mAdditionalServiceInformation.getJSONArray("pairing").getJSONObject(0);
        assertEquals("02:00:00:00:00:03", published.getString("deviceAddress"));

        WifiP2pShadow.near(PEER, "other phone", null, true);
        phone.until(() -> !c.events.isEmpty());
        assertEquals("connected", c.events.get(0).getJSONObject("result").getString("name"));
        phone.until(() -> "BROFIST".equals(WifiP2pShadow.handshake));

        phone.notify(c, new JSONObject().put("name", "stop"));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        assertEquals("disconnectedSuccessfully", c.events.get(1).getJSONObject("result").getString("name"));
        assertFalse(discovery.mDiscoveryMethodsMap.get("wifidirect").mAdditionalServiceInformation.has("pairing"));
    }

    @Test
    public void aSourceSendsItsHandshakeOnceThoughNoListenerTakesItsConnection() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        WiFiDirectPairingHelper helper = new WiFiDirectPairingHelper();
        helper.setContext(phone.app);
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.groupOwnerAddress = InetAddress.getLoopbackAddress();
        try (ServerSocket owner = new ServerSocket(9999)) {
            helper.onConnectionInfoAvailable(group);
            try (Socket source = owner.accept()) {
                assertEquals("BROFIST", new ObjectInputStream(source.getInputStream()).readObject());
            }
            owner.setSoTimeout(1500);
            assertThrows(SocketTimeoutException.class, owner::accept);
        }
    }
}
