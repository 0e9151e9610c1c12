/*
 * Builds one set of device helper objects around a Context and hands them out through getters. The
 * constructor creates every helper synchronously, except the battery objects, which it builds on a
 * worker thread. The battery getters block until that thread ends and return null if it failed to
 * produce both objects. getInstance keeps one shared instance in a static field; the no-arg
 * constructor leaves every field null.
 */
package com.dortatix.framework.services.device.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.dortatix.framework.services.device.helpers.battery.BatteryInfo;
import com.dortatix.framework.services.device.helpers.battery.PowerUtils;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivitySettings;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityUsage;
import com.dortatix.framework.services.device.helpers.sensors.SensorUtils;
import com.dortatix.framework.services.device.helpers.sound.AudioInfo;
import com.dortatix.framework.services.device.helpers.storage.StorageInfo;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.device.helpers.utils.DeviceCapabilities;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;

import app.common.util.log.Logger;

public class DeviceUtilites
{

    /**
     * Set by the first getInstance call; later calls return it and ignore their context argument,
     * so every helper keeps the first context passed.
     */
    public static DeviceUtilites mInstance = null;
    public ConnectivityInfo mConnInfo;
    public AudioInfo mAudioInfo;
    public ConnectivitySettings mConnSettings;
    public StorageInfo mStorageInfo;
    public ConnectivityUsage mConnectivityUsage;
    public PowerUtils mPowerUtils;
    public SensorUtils mSensorUtils;
    public DeviceCapabilities mDeviceCapabilities;
    /**
     * Leaves all helpers and the battery thread null, so the battery getters on such an instance
     * skip waiting and return null at once.
     */
    public DeviceUtilites()
    {
    }

    public Context mContext;
    /**
     * Points at the battery init thread; waitForBatteryObjects polls it to learn when mBattInfo
     * and mBattUsage are final.
     */
    public Thread mThreadBatteryObjs;
    public BatteryInfo mBattInfo;
    public BatteryInfo.BatteryUsage mBattUsage;
    public FileUtils mFileUtils;
    public SystemUtils mSystemUtils;
    public ApplicationUtils mApplicationUtils;

    public DeviceUtilites(Context context)
    {
        try
        {
            // Looper.prepare throws if this thread already has a Looper, for example the main
            // thread, and the empty catch lets construction continue either way.
            Looper.prepare();
        } catch (Exception e) {}
        mContext = context;
        mConnInfo = new ConnectivityInfo(mContext);
        mAudioInfo = new AudioInfo(mContext);
        mConnSettings = new ConnectivitySettings(mContext);
        mStorageInfo = new StorageInfo(mContext);
        mConnectivityUsage = new ConnectivityUsage(mContext);
        mPowerUtils = new PowerUtils(mContext);
        mSensorUtils = new SensorUtils(mContext);
        mDeviceCapabilities = new DeviceCapabilities();
        mFileUtils = new FileUtils();
        mSystemUtils = new SystemUtils();
        mApplicationUtils = new ApplicationUtils();

        // Runs last, so the constructor returns while the battery objects are still being built;
        // only the battery getters wait for them.
        InitBatteryUsageObjects();
    }

    public static DeviceUtilites getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new DeviceUtilites(context);
        }

        return mInstance;
    }

    /**
     * Sleeps in 500 ms steps while the init thread is alive, so a caller can block for up to one
     * extra step after it ends. It then returns true only if both battery objects exist; a thread
     * that threw before assigning mBattUsage yields false.
     */
    private boolean waitForBatteryObjects()
    {
        try
        {
            if (mThreadBatteryObjs != null &&
                    mThreadBatteryObjs.isAlive())
            {
                while (mThreadBatteryObjs.isAlive())
                {
                    Thread.sleep(500);
                }
            }
        } catch (Exception e) {}
        // Logged on every call, even when the objects turn out to be missing.
        Logger.e("[DeviceUtilities] Battery Usage Objects Ready");

        if (mBattInfo == null || mBattUsage == null)
        {
            return false;
        }
        return true;
    }

    public void InitBatteryUsageObjects()
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                // Reassigns the same thread object published before start, so the field holds this
                // thread either way.
                mThreadBatteryObjs = this;
                // On a repeat call an existing BatteryInfo is kept, while a new BatteryUsage is
                // always created as an inner instance bound to it, with 0 passed to its
                // constructor.
                if (mBattInfo == null)
                {
                    mBattInfo = new BatteryInfo(mContext);
                }

                int nAPILevel = android.os.Build.VERSION.SDK_INT;
                mBattUsage = mBattInfo.new BatteryUsage(0);
            }
        };

        // Publish the thread before starting it so waiters see it even if run() has not begun yet
        mThreadBatteryObjs = thread;
        thread.start();
    }

    public ApplicationUtils getApplicationUtils()
    {
        return mApplicationUtils;
    }

    public AudioInfo getAudioUtil()
    {
        return mAudioInfo;
    }

    /**
     * Blocks the calling thread until battery init finishes; callers must handle a null result.
     */
    public BatteryInfo getBatteryInfoUtil()
    {
        if (waitForBatteryObjects())
        {
            return mBattInfo;
        }

        return null;
    }

    /**
     * Waits the same way as getBatteryInfoUtil, and a non-null result means mBattInfo is also set.
     */
    public BatteryInfo.BatteryUsage getBatteryUsageUtil()
    {
        if (waitForBatteryObjects())
        {
            return mBattUsage;
        }

        return null;
    }

    public ConnectivitySettings getConnectivitySettingsUtil()
    {
        return mConnSettings;
    }

    public ConnectivityUsage getConnectivityUsagesUtil()
    {
        return mConnectivityUsage;
    }

    public ConnectivityInfo getConnectivityUtil()
    {
        return mConnInfo;
    }

    public DeviceCapabilities getDeviceCapabilities()
    {
        return mDeviceCapabilities;
    }

    public FileUtils getFileUtils()
    {
        return mFileUtils;
    }

    public PowerUtils getPowerUtil()
    {
        return mPowerUtils;
    }

    public SensorUtils getSensorUtil()
    {
        return mSensorUtils;
    }

    public StorageInfo getStorageUtil()
    {
        return mStorageInfo;
    }

    public SystemUtils getSystemUtils()
    {
        return mSystemUtils;
    }
}
