package com.dortatix.framework.services.device.helpers.sound;

import android.content.Context;

/** The audio helper that DeviceUtilites holds; SettingsInternal reads the volumes. */
public class AudioInfo
{
    public Context mContext;

    public AudioInfo(Context context)
    {
        mContext = context;
    }
}
