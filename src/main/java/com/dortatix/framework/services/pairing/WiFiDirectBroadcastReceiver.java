/*
 * Receives Wi-Fi P2P broadcasts and reacts to them according to public flags that the owner sets.
 * A peers-changed broadcast requests the peer list into peerListListener, which replaces peers
 * and, while a target search is on, triggers mConnectionAvailablePromise once the target address
 * appears. A connection-changed broadcast with a connected network requests connection info for
 * the listener given to the constructor, and a this-device broadcast triggers
 * mListenAddressPromise with the device's address. Each promise must be assigned before its flag
 * is turned on, as both are triggered without a null check.
 */
package com.dortatix.framework.services.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver for Wi-Fi P2P broadcasts.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    public WifiP2pManager mManager;
    public WifiP2pManager.Channel mChannel;
    public WifiP2pManager.ConnectionInfoListener mConnectionInfoListener;
    /**
     * Recorded from state-changed broadcasts; this class only stores it and does not use it to
     * gate requests.
     */
    public boolean mIsWifiP2pEnabled = false;
    /**
     * Replaced wholesale on each peer-list callback, so it holds only the latest discovery result.
     */
    public List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * Device address of the wanted peer, compared case-insensitively with each peer's
     * deviceAddress.
     */
    public String mTargetPeer = null;
    public boolean mSearchForTargetPeer = false;
    public Promise mListenAddressPromise = null;
    public Promise mConnectionAvailablePromise = null;
    /**
     * Connection-info and peer requests are on by default; address reporting and target search
     * start off.
     */
    public boolean mRequestConnectionInfoStatus = true;
    public boolean mListenAddressChangeStatus = false;
    public boolean mRequestPeersStatus = true;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener connectionInfoListener) {
        super();
        mManager = manager;
        mChannel = channel;
        mConnectionInfoListener = connectionInfoListener;
    }

    /**
     * The peer list listener, receives an up-to-date peerList through an onPeersAvailable callback.
     * Responsible for assigning the latest peerList to the [peers] field.
     */
    public WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            peers.clear();
            peers.addAll(peerList.getDeviceList());

            // Only the first matching peer triggers the promise, and the search flag is cleared so
            // later peer updates do not trigger it again until the owner re-enables the search.
            if (mSearchForTargetPeer) {
                if (peers.size() == 0) {
                    Logger.debug("[WiFiDirectBroadcastReceiver] No devices found");
                } else {
                    for (int i = 0; i < peers.size(); i++) {
                        if (peers.get(i).deviceAddress.equalsIgnoreCase(mTargetPeer)) {
                            Logger.debug("[WiFiDirectBroadcastReceiver] Connection target available");
                            mConnectionAvailablePromise.trigger(null);
                            setSearchForTargetPeerStatus(false);
                            break;
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check whether Wi-Fi P2P is enabled
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            Logger.debug(MessageFormatter.formatInt("[WiFiDirectBroadcastReceiver] WIFI_P2P_STATE_CHANGED_ACTION" +
                    " called with state: ", state));
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Logger.debug("[WiFiDirectBroadcastReceiver] Wifi P2p enabled");
                setIsWifiP2pEnabled(true);
            } else {
                Logger.debug("[WiFiDirectBroadcastReceiver] Wifi P2p disabled");
                setIsWifiP2pEnabled(false);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            Logger.debug("[WiFiDirectBroadcastReceiver] WIFI_P2P_PEERS_CHANGED_ACTION called");
            // Peer updates are ignored while mRequestPeersStatus is false; the list then stays as
            // last received.
            if (mManager != null && mRequestPeersStatus) {
                mManager.requestPeers(mChannel, peerListListener);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (mManager != null) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                Logger.debug("[WiFiDirectBroadcastReceiver] WIFI_P2P_CONNECTION_CHANGED_ACTION networkInfo: " + networkInfo);
                Logger.debug("[WiFiDirectBroadcastReceiver] WIFI_P2P_CONNECTION_CHANGED_ACTION networkInfo.isConnected(): " + networkInfo.isConnected());

                // Disconnections are only logged; connection info is requested only when the
                // network is connected and requests are enabled.
                if (networkInfo.isConnected() && mRequestConnectionInfoStatus) {
                    Logger.debug("[WiFiDirectBroadcastReceiver] Requesting connection info");
                    mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = (WifiP2pDevice) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            Logger.debug("[WiFiDirectBroadcastReceiver] WIFI_P2P_THIS_DEVICE_CHANGED_ACTION called with device: " + device);

            // Without a device extra nothing is reported, even when the flag is set.
            if (device != null && mListenAddressChangeStatus) {
                Logger.debug(MessageFormatter.begin("[WiFiDirectBroadcastReceiver] This device changed - name: ").append(device.deviceName)
                        .append(", details: ")
                        .append(device.deviceAddress)
                        .append(" ")
                        .append(device.primaryDeviceType)
                        .append(" ")
                        .append(device.secondaryDeviceType)
                        .append(" ")
                        .append(device.status)
                        .toString());
                // The flag is not cleared here, so each further this-device broadcast triggers the
                // promise again while it stays true.
                mListenAddressPromise.trigger(device.deviceAddress);
            }
        }
    }

    public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
        this.mIsWifiP2pEnabled = isWifiP2pEnabled;
    }

    public void setListenAddressChangeStatus(boolean status) {
        this.mListenAddressChangeStatus = status;
    }

    public void setRequestConnectionInfoStatus(boolean status) {
        this.mRequestConnectionInfoStatus = status;
    }

    public void setRequestPeersStatus(boolean status) { this.mRequestPeersStatus = status; }

    /**
     * Also called by peerListListener with false after the target is found.
     */
    public void setSearchForTargetPeerStatus(boolean status) { this.mSearchForTargetPeer = status; }

    public void setTargetPeer(String targetPeer) { this.mTargetPeer = targetPeer; }
}
