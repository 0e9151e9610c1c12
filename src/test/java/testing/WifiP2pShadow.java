package testing;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * A Wi-Fi P2P radio whose service and peer requests all succeed (the start command's phone has
 * it): it lists the peers in {@link #peers} and keeps the DNS-SD listeners so that a test can
 * answer as a peer would.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pShadow extends ShadowWifiP2pManager {
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();
    public static WifiP2pManager.DnsSdTxtRecordListener txtListener;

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
