package testing;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * A Wi-Fi P2P radio whose service and peer requests all succeed (the start command's phone has
 * it), and the phones near it ({@link #near}) that run this app: it lists them in {@link #peers},
 * answers a running service discovery with their DNS-SD TXT records and forms a group with one.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pShadow extends ShadowWifiP2pManager {
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();
    public static WifiP2pManager.DnsSdTxtRecordListener txtListener;
    /** The serviceInformation that each nearby phone's app advertises in its TXT record, by address. */
    public static Map<String, String> records = new HashMap<>();
    /** The group that this phone is in (null: none), as requestConnectionInfo answers it. */
    public static WifiP2pInfo group;
    /** What a nearby phone's app last took as the handshake on its port 9999. */
    public static volatile Object handshake;

    /** No phone near and no group, as at a run's start. */
    public static void clear() {
        peers = new WifiP2pDeviceList();
        txtListener = null;
        records.clear();
        group = null;
        handshake = null;
    }

    /**
     * A phone that runs this app comes near (its TXT record holds serviceInformation, if any): the
     * radio finds it, and a connect to it forms a group with this phone as owner. One that connects
     * does so at once as its app would: it owns the group and takes the handshake on port 9999.
     */
    public static void near(String address, String name, String serviceInformation, boolean connects) throws IOException {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = address;
        peer.deviceName = name;
        peer.status = WifiP2pDevice.AVAILABLE;
        peers.update(peer);
        if (serviceInformation != null) {
            records.put(address, serviceInformation);
        }
        found();
        if (connects) {
            ServerSocket owner = new ServerSocket(9999);
            owner.setSoTimeout(10000);
            new Thread(() -> {
                try (owner; Socket source = owner.accept()) {
                    handshake = new ObjectInputStream(source.getInputStream()).readObject();
                } catch (Exception noSource) {
                }
            }).start();
            formed(false);
        }
    }

    /** The radio finds the nearby phones: peers changed, then each one's TXT record to a service discovery. */
    private static void found() {
        if (peers.getDeviceList().isEmpty()) {
            return;
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WifiP2pDevice peer : peers.getDeviceList()) {
                if (txtListener != null && records.containsKey(peer.deviceAddress)) {
                    txtListener.onDnsSdTxtRecordAvailable("_mceDiscoveryService._presence._tcp.local.",
                            Collections.singletonMap("serviceInformation", records.get(peer.deviceAddress)), peer);
                }
            }
        });
    }

    /** The group forms, both phones on this machine, as Android reports it: a connection broadcast. */
    private static void formed(boolean owner) {
        group = new WifiP2pInfo();
        group.groupFormed = true;
        group.isGroupOwner = owner;
        group.groupOwnerAddress = InetAddress.getLoopbackAddress();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
    }

    /** A nearby phone's app takes the connection and sends its handshake to this group owner's port 9999 until it listens. */
    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        super.connect(channel, config, listener);
        if (peers.get(config.deviceAddress) == null) {
            return;
        }
        formed(true);
        new Thread(() -> {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999), 100);
                    new ObjectOutputStream(socket.getOutputStream()).writeObject("BROFIST");
                    return;
                } catch (IOException notYetListening) {
                    LockSupport.parkNanos(50_000_000);
                }
            }
        }).start();
    }

    @Implementation
    protected void requestConnectionInfo(Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        if (group == null) {
            super.requestConnectionInfo(channel, listener);
        } else {
            listener.onConnectionInfoAvailable(group);
        }
    }

    @Implementation
    protected void removeGroup(Channel channel, ActionListener listener) {
        group = null;
        super.removeGroup(channel, listener);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        listener.onSuccess();
        // the scan finds the phones near a moment later
        new Handler(Looper.getMainLooper()).postDelayed(WifiP2pShadow::found, 500);
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void deletePersistentGroup(Channel channel, int netId, ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener services,
                                             WifiP2pManager.DnsSdTxtRecordListener records) {
        txtListener = records;
    }

    @Implementation
    protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(peers);
    }
}
