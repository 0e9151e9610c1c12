package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;
import android.os.PowerManager;

import app.common.util.log.Logger;

/**
 * Keeps the screen on while the page asks for it, with one wake lock for the whole app.
 */
public class PowerUtils
{
    private static PowerManager.WakeLock sScreenOnLock;

    private final Context mContext;

    public PowerUtils(Context context)
    {
        mContext = context;
    }

    /** Holds the screen-on wake lock (true) or releases it (false); false when that failed. */
    @SuppressWarnings("deprecation")
    public boolean KeepDeviceScreenTurnedOn(boolean keepOn)
    {
        try
        {
            synchronized (PowerUtils.class)
            {
                if (sScreenOnLock == null)
                {
                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    sScreenOnLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "device:keepScreenOn");
                    sScreenOnLock.setReferenceCounted(false);
                }
                if (keepOn)
                {
                    sScreenOnLock.acquire();
                }
                else
                {
                    sScreenOnLock.release();
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Logger.error("[PowerUtils] (KeepDeviceScreenTurnedOn) Exception: " + e);
            return false;
        }
    }
}
