package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;

/** The connection settings helper that DeviceUtilites holds; SettingsInternal does the work. */
public class ConnectivitySettings
{
    public Context mContext;

    public ConnectivitySettings(Context context)
    {
        mContext = context;
    }
}
