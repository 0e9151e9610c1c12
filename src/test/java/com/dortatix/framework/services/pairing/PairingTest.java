package com.dortatix.framework.services.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.discovery.Discovery;
import com.dortatix.framework.services.pairing.Helpers.WiFiDirectPairingHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import testing.Phone;
import testing.WifiP2pShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class PairingTest {
    private static final String PEER = "02:00:00:00:00:02";

    @Before
    public void noPeers() {
        WifiP2pShadow.peers = new WifiP2pDeviceList();
    }

    private static WiFiDirectPairingHelper helper() {
        return (WiFiDirectPairingHelper) ((Pairing) ServiceManager.getService("pairing")).pairingHelpers.get("wifiDirect");
    }

    /** The group forms as Android reports it: a connection broadcast, then the group's info. */
    private static void groupFormed(Phone phone, boolean owner) throws Exception {
        WiFiDirectPairingHelper helper = helper();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf((WifiP2pManager) phone.app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(helper.mChannel, info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED);
        phone.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        phone.loop();
    }

    @Test
    public void connectFindsThePeerFormsAGroupAndTakesItsHandshake() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject target = new JSONObject().put("type", "wifiDirect").put("deviceAddress", PEER);
        Phone.Call c = phone.send("pairing", IPC.protocol.request.CONNECT, new JSONObject().put("connectionInfo", target));
        Intent peersChanged = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(peersChanged).isEmpty());
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = PEER;
        WifiP2pShadow.peers.update(peer);
        phone.app.sendBroadcast(peersChanged);
        phone.loop();
        groupFormed(phone, true);

        // the other phone sends its handshake to this group owner
        phone.until(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999), 100);
                new ObjectOutputStream(socket.getOutputStream()).writeObject("BROFIST");
                return true;
            } catch (Exception notYetListening) {
                return false;
            }
        });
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

        try (ServerSocket owner = new ServerSocket(9999)) {
            groupFormed(phone, false);
            try (Socket source = owner.accept()) {
                assertEquals("BROFIST", new ObjectInputStream(source.getInputStream()).readObject());
            }
        }
        phone.until(() -> !c.events.isEmpty());
        assertEquals("connected", c.events.get(0).getJSONObject("result").getString("name"));

        phone.notify(c, new JSONObject().put("name", "stop"));
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        assertEquals("disconnectedSuccessfully", c.events.get(1).getJSONObject("result").getString("name"));
        assertFalse(discovery.mDiscoveryMethodsMap.get("wifidirect").mAdditionalServiceInformation.has("pairing"));
    }
}
