/*
 * Drives Wi-Fi Direct peer discovery and connection and turns the framework callbacks into calls
 * on a WifiDirectListener. start opens a P2P channel, clears earlier activity through stop,
 * registers a WifiP2pReceiver for four P2P actions and, for a group owner, creates a group at
 * once. The class itself implements the framework listeners, so peer lists, connection info, group
 * info and channel loss all return to its methods before reaching the listener. Once connection
 * info with a group owner address arrives, it unregisters the receiver and stops discovery. The
 * stopped flag, set by stop and cleared by discoverPeers, decides whether a busy-discovery retry
 * runs.
 */
package de.melverel.xtransfer.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.text.TextUtils;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiDirectManager implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.PeerListListener, WifiP2pManager.GroupInfoListener {

    /**
     * Read from the retry timer thread through isStopped.
     */
    public boolean stopped;

    public interface WifiDirectListener {
        public void onPeersFound(String[] wifiDevices);
        public void onConnectionInfo(String ipAddress, boolean iAmGroupOwner);
        public void onDeviceDetails(String deviceName, String deviceAddress);
        public void onDisconnected();
    }

    /**
     * Holds the first instance created; later constructions do not replace it.
     */
    public static WifiDirectManager instance = null;
    public WifiDirectListener listener = null;

    public WifiP2pManager manager = null;
    public WifiP2pManager.Channel channel = null;
    public BroadcastReceiver receiver = null;
    public IntentFilter intentFilter;

    /**
     * Saved by start and used by onConnectionInfoAvailable to unregister the receiver.
     */
    public Context context;

    public WifiDirectManager(WifiDirectListener listener) {
        this.listener = listener;

        if(instance==null)
            instance = this;
    }

    /**
     * Scans the features the system reports and skips null entries or names, comparing each name
     * without regard to case.
     */
    public static boolean isWifiDirectSupported(Context context) {
        FeatureInfo[] arr$ = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo fi : arr$) {
            if(fi!=null) {
                if(fi.name!=null) {
                    if (fi.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void start(boolean iAmGroupOwner, Context context) {
        this.context = context;
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // stop runs after initialize so it has a channel to cancel pending work and can drop a
        // receiver from an earlier start; it also sets stopped, which only discoverPeers clears.
        this.channel = this.manager.initialize(context, Looper.getMainLooper(), this);
        stop(context);

        intentFilter = new IntentFilter();
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        this.receiver = new WifiP2pReceiver(this);
        context.registerReceiver(receiver, intentFilter);

        if(iAmGroupOwner)
            manager.createGroup(channel, null);
    }

    public void stop(Context context) {
        stopped = true;
        // Each call has its own try block, so one failure does not skip the rest.
        if(context!=null && this.channel!=null && this.manager!=null) {
            try { this.manager.stopPeerDiscovery(this.channel, null); } catch(Exception ex) {}
            try { this.manager.removeGroup(this.channel, null); } catch(Exception ex) {}
            try { this.manager.cancelConnect(this.channel, null); } catch(Exception ex) {}
            try { this.manager.clearServiceRequests(this.channel, null); } catch(Exception ex) {}
        }
        // Unregister errors, such as a receiver that was never registered, are swallowed.
        if(this.receiver!=null) {
            try {
                assert context != null;
                context.unregisterReceiver(this.receiver);
            } catch (Exception ex) {
            }
        }
    }

    public void discoverPeers() {
        stopped = false;
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Timber.i("Discovery Initiated");
            }

            @Override
            public void onFailure(int reason) {
                Timber.d("Discovery Failed : " + reason);
                // Only BUSY is retried, 5000 ms later on a Timer thread; if stop ran in the
                // meantime, the listener gets empty device details instead.
                if(reason==WifiP2pManager.BUSY) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(!isStopped(WifiDirectManager.this))
                                discoverPeers();
                            else
                                getListener(WifiDirectManager.this).onDeviceDetails("", "");
                        }
                    }, 5000);
                }
            }
        });
    }

    public void updateDeviceDetails(WifiP2pDevice device) {
        Timber.i("About to update the device details...");
        // A null device is ignored, and the listener is told only when one is set.
        if(device==null) return;
        Timber.i("The device: " + device.deviceName);
        Timber.i(("The device address: " + device.deviceAddress));

        if(this.listener!=null)
            this.listener.onDeviceDetails(device.deviceName, device.deviceAddress);
    }

    public void refreshConnectionInfo() {
        // the result arrives in onConnectionInfoAvailable
        manager.requestConnectionInfo(channel, WifiDirectManager.this);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if(info==null) return;
        // Info without a group owner address is ignored, so the receiver stays registered until a
        // group has formed.
        if(info.groupOwnerAddress==null) return;

        // unregister the broadcast receiver
        if(this.receiver!=null) {
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (Exception ex) {}
        }
        try { this.manager.stopPeerDiscovery(this.channel, null); } catch(Exception ex) {}

        Timber.i("This device is group owner: " + info.isGroupOwner);

        // Group info is requested only on the owner, and its callback only logs the SSID.
        if (info.isGroupOwner) {
            manager.requestGroupInfo(channel, this);
        }

        if(this.listener!=null)
            this.listener.onConnectionInfo(info.groupOwnerAddress.getHostAddress(), info.isGroupOwner);
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if(group!=null) {
            Timber.i("Group info: SSID: " + group.getNetworkName());
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        List<WifiP2pDevice> refreshedPeers = new ArrayList<>();
        refreshedPeers.addAll(peers.getDeviceList());

        List<String> wifiDevices = new ArrayList<>();
        for(int i=0; i<refreshedPeers.size(); i++) {
            WifiP2pDevice device = refreshedPeers.get(i);
            // Only AVAILABLE peers are passed on, each as "name,address"; an empty result produces
            // no callback.
            if(device.status== WifiP2pDevice.AVAILABLE) {
                wifiDevices.add(device.deviceName+","+device.deviceAddress);
                Timber.d("Peer Device: " + device.deviceName+","+device.deviceAddress);
            }
        }
        if(wifiDevices.size()!=0) {
            if(this.listener!=null)
                this.listener.onPeersFound(wifiDevices.toArray(new String[]{}));
        }
    }

    @Override
    public void onChannelDisconnected() {
        if(this.listener!=null)
            this.listener.onDisconnected();
    }

    /**
     * An empty address is logged and dropped, and nothing happens before start has set manager.
     */
    public void connect(String deviceAddress) {
        WifiP2pConfig config = new WifiP2pConfig();
        if(!TextUtils.isEmpty(deviceAddress))
            config.deviceAddress = deviceAddress;
        else {
            Timber.d(deviceAddress);
            return;
        }

        if (manager == null)
            return;

        Timber.v("@@@@@@@@@ connecting trough wifi p2p");
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Timber.v("Connect OK");
            }
            @Override
            public void onFailure(int reason) {
                Timber.v("Connect failed. %s", new Object[]{reason});
            }
        });
    }

    /**
     * Static accessors used by the anonymous TimerTask in discoverPeers.
     */
    public static boolean isStopped(WifiDirectManager manager) {
        return manager.stopped;
    }

    public static WifiDirectListener getListener(WifiDirectManager manager) {
        return manager.listener;
    }
}
