package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.provider.Settings;

/**
 * Switches connections on and off where the platform lets this app do so.
 */
public class ConnectivityUsage
{
    public Context mContext;

    public ConnectivityUsage(Context context)
    {
        mContext = context;
    }

    /**
     * Turns location on (high accuracy) or off. Only an app granted WRITE_SECURE_SETTINGS may; any
     * other gets a SecurityException, which sends the caller to the location settings screen.
     */
    @SuppressWarnings("deprecation")
    public static void toggleGPS(Context context, boolean enable)
    {
        if (!Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                enable ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF))
        {
            throw new IllegalStateException("location mode not written");
        }
    }
}
