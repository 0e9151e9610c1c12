/*
 * Keeps one broadcast receiver that reacts to Wi-Fi P2P peer-change broadcasts by asking the
 * manager for the current peer list on its stored channel. It then mirrors that list into the
 * shared peers field and emits it through the current Promise. The static getInstance creates the
 * instance once and reuses it, so the manager and channel it holds come from the first caller. The
 * receiver must be registered elsewhere for onReceive to run.
 */
package com.dortatix.framework.services.discovery.discoverymethods.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.List;

public class WifiDirectBroadcastReceiverLite extends BroadcastReceiver {

    public static WifiDirectBroadcastReceiverLite mInstance = null;

    public WifiP2pManager mManager;
    public WifiP2pManager.Channel mChannel;
    /**
     * The same list object is passed to every emit call and is cleared and refilled on each peer
     * update.
     */
    public List<WifiP2pDevice> peers = new ArrayList<>();
    public Promise peerListChanged;

    public WifiDirectBroadcastReceiverLite(WifiP2pManager manager, WifiP2pManager.Channel channel, Promise callback) {
        super();
        mManager = manager;
        mChannel = channel;
        peerListChanged = callback;
    }

    public static WifiDirectBroadcastReceiverLite getInstance(WifiP2pManager manager, WifiP2pManager.Channel channel, Promise callback) {
        // Only the first call's manager and channel are kept; later calls return that instance
        // with their callback, so peer changes reach the newest discover.
        if(mInstance != null) {
            mInstance.peerListChanged = callback;
            return mInstance;
        }
        mInstance = new WifiDirectBroadcastReceiverLite(manager, channel, callback);
        return mInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            WifiP2pManager.PeerListListener myPeerListListener = new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peerList) {
                    // Clearing first makes the list match the latest device list instead of adding
                    // to the previous one.
                    peers.clear();
                    peers.addAll(peerList.getDeviceList());
                    peerListChanged.emit(peers);


                }

            };
            // requestPeers delivers the list asynchronously to the listener, so onReceive returns
            // before the emit happens.
            mManager.requestPeers(mChannel,myPeerListListener);
        }
    }

}
