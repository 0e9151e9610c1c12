package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.telephony.TelephonyManager;

/**
 * NFC, SIM and Wi-Fi connection state.
 */
public class ConnectivityInfo
{
    public Context mContext;

    public ConnectivityInfo(Context context)
    {
        mContext = context;
    }

    /** "Enabled", "Disabled", or "Not Supported" when the device has no NFC adapter. */
    public Object GetNFCStatus(Context context)
    {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null)
        {
            return "Not Supported";
        }
        return adapter.isEnabled() ? "Enabled" : "Disabled";
    }

    /** True when a SIM card is inserted, whatever its lock state. */
    public boolean GetSimCardExistence()
    {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /** The current Wi-Fi connection. */
    @SuppressWarnings("deprecation")
    public static WifiInfo getWifiInfo(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }
}
