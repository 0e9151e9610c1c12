/*
 * Relays Wi-Fi P2P system broadcasts into the shared WiFiDirect object: a P2P state change updates
 * its enabled flag, and a connection change updates its network-ready flag and then asks it for
 * connection info. Other handled actions only read their extras.
 */
package com.dortatix.framework.services.transfer.P2PWiFiDirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import app.common.util.log.Logger;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
	public final WifiP2pManager manager;
	public final WiFiDirect wifiDirect;

	public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WiFiDirect wifiDirect) {
		super();
		this.manager = manager;
		this.wifiDirect = wifiDirect;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

			// Any state other than enabled marks Wi-Fi Direct as disabled, including the -1
			// default used when the extra is absent.
			wifiDirect.setEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			Logger.e("WIFI_P2P_CONNECTION_CHANGED_ACTION");

			// Without a manager the connection broadcast is ignored and readiness stays as it was.
			if (manager == null) {
				return;
			}

			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			new StringBuilder().append("networkInfo:").append(networkInfo.getState()).toString();

			// Intermediate states such as CONNECTING leave the ready flag unchanged, but
			// connection info is still requested below.
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				wifiDirect.setNetworkReady(true);
			} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
				wifiDirect.setNetworkReady(false);
			}

			wifiDirect.requestConnectionInfo(null);
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE).toString();

			WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
		} else if (WifiP2pManager.EXTRA_WIFI_P2P_INFO.equals(action)) {
			intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE).toString();
		}
	}
}
