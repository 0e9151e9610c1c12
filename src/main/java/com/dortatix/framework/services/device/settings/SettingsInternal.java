/*
 * Reads and changes device settings such as airplane mode, data roaming, screen brightness and
 * timeout, Bluetooth, Wi-Fi, Wi-Fi P2P, hotspot, location, stream volume, permissions and APNs,
 * and reports each outcome as a Result that carries an error code and, for reads, an answer.
 * Getters read the Settings providers or a system service and map the raw value onto a boolean,
 * number, string or JSON answer. Setters take a string, treat a case-insensitive "true" as on and
 * any other value as off, and write the setting directly. Where a direct write fails, some setters
 * open the matching settings screen and report continueOnDevice instead. The only shared state is
 * the context and the DeviceUtilites helper set in the constructor, so no method depends on
 * another having run first.
 */
package com.dortatix.framework.services.device.settings;

import android.app.NotificationManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;

import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types;
import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.services.device.helpers.DeviceUtilites;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.PowerUtils;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityUsage;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;

import app.common.util.log.Logger;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method builds and returns a fresh Result. In many methods a caught exception is only
 * logged and the error code is left unset, so callers must read the error code before trusting the
 * answer.
 */
public class SettingsInternal
{
    /**
     * Used for the content resolver, for system service lookups and for launching settings
     * screens. Activities started directly through this context carry FLAG_ACTIVITY_NEW_TASK,
     * which Android requires when the context is not an Activity.
     */
    public Context mContext;

    /**
     * Source of the connectivity helper that answers the NFC and SIM card queries below.
     */
    public DeviceUtilites deviceUtilites;

    public SettingsInternal(Context context)
    {
        mContext = context;
        // The helper is fetched once here and reused by every call on this instance.
        deviceUtilites = DeviceUtilites.getInstance(mContext);
    }

    /**
     * Opens the airplane mode settings screen and blocks the calling thread until
     * ActivityForResult reports that the screen has returned. The user makes the change there, so
     * the outcome is continueOnDevice. The data argument is only read in the fallback path, taken
     * when no activity can handle the settings action.
     */
    public Result setAirplaneModeState(String data)
    {
        Result result = new Result();

        // The lock is local to this call, so two concurrent calls each wait on their own monitor
        // and cannot wake each other.
        final Object lock = new Object();
        try
        {
            synchronized (lock)
            {
                // The screen is launched while this thread holds the lock. A callback running on
                // another thread therefore blocks at its own synchronized block until wait() below
                // releases the monitor, and its notify cannot be lost.
                ActivityForResult.startActivityForResult(mContext, new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK), new ActivityForResult.ActivityResultRunnable() {

                    @Override
                    public void run(int reqCode, Intent intent)
                    {
                        synchronized (lock)
                        {
                            lock.notify();
                        }
                    }
                });

                // wait until the settings screen reports back
                try
                {
                    // The wait has no timeout, so the caller stays blocked until the callback
                    // fires. An interrupt ends the wait early and is only logged, and the result
                    // is still continueOnDevice.
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    Logger.c("[SettingsInternal] InterruptedException (setAirplaneModeState) " + e);
                }
            }

            result.setErrorCode(Types.ErrorCode.continueOnDevice);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.c("[SettingsInternal] ActivityNotFoundException (setAirplaneModeState) " + e);

            // Fallback that writes the global flag directly: "TRUE" or "true" writes 1, while
            // "false" or "yes" writes 0. The error code is set only when putInt reports success;
            // otherwise it stays unset. Here data must not be null, because compareToIgnoreCase is
            // called on it.
            if (Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON
                    , data.compareToIgnoreCase("true") == 0 ? 1 : 0))
            {
                result.setErrorCode(Types.ErrorCode.success);
            }
        }

        return result;
    }

    /**
     * Settings value 1 gives answer true and 0 gives false, both with success. The default of -1
     * for a missing key, or any other value, leaves the answer false with no error code set.
     */
    public Result getAirplaneModeState()
    {
        Result result = new Result();
        try
        {
            int res = Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
            boolean retVal = false;
            if (res == 1)
            {
                retVal = true;
                result.setErrorCode(Types.ErrorCode.success);
            }
            else if (res == 0)
            {
                retVal = false;
                result.setErrorCode(Types.ErrorCode.success);
            }
            result.setAnswer(retVal);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getAirplaneModeState): " + e);
        }
        return result;
    }

    /**
     * Tries up to three ways in turn: a direct write of the global roaming flag, then the generic
     * data roaming settings screen, then the same action aimed at a fixed component in the phone
     * app. Only the first path yields success. Either screen launch yields continueOnDevice,
     * because the user finishes the change there.
     */
    public Result setDataRoamingState(String data)
    {
        Result result = new Result();
        boolean successs = false;

        try
        {
            // putInt returns false when the write is rejected, and an exception such as a missing
            // permission is caught. Both cases leave successs false, which sends control to the
            // screen fallback.
            successs = Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING
                    , data.compareToIgnoreCase("true") == 0 ? 1 : 0);
        }
        catch (Exception e)
        {
            Logger.c("[SettingsInternal] (setDataRoamingState) failed to set data roaming value: " + e);
        }

        if (successs)
        {
            result.setErrorCode(Types.ErrorCode.success);
        }
        else
        {
            try
            {
                // The action is given as a literal string. Starting the screen from a plain
                // context needs FLAG_ACTIVITY_NEW_TASK.
                mContext.startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            }
            catch (Exception e)
            {
                try
                {
                    Intent i = new Intent("android.settings.DATA_ROAMING_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Retries with an explicit component in case no activity answers the implicit
                    // action.
                    i.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
                    mContext.startActivity(i);
                    result.setErrorCode(Types.ErrorCode.continueOnDevice);
                }
                catch (Exception e1)
                {
                    // When both launches fail, the error code stays unset and both exceptions are
                    // logged.
                    Logger.e("[SettingsInternal] (setDataRoamingState) Set connectivityDataRoamingEnabled after ActivityNotFoundException to "
                            + data + " Exception: " + e1);
                }

                Logger.e("Set connectivityDataRoamingEnabled to " + data + " Exception: " + e);
            }
        }

        return result;
    }

    /**
     * Same mapping as the airplane mode getter: 1 gives true, 0 gives false, and a missing key
     * (-1) or any other value leaves the code unset.
     */
    public Result getDataRoamingState()
    {
        Result result = new Result();
        try
        {
            int res = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
            boolean retVal = false;
            if (res == 1)
            {
                retVal = true;
                result.setErrorCode(Types.ErrorCode.success);
            }
            else if (res == 0)
            {
                retVal = false;
                result.setErrorCode(Types.ErrorCode.success);
            }
            result.setAnswer(retVal);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getDataRoamingState): " + e);
        }
        return result;
    }

    public Result setScreenBrightnessLevel(String data)
    {
        Result result = new Result();
        try
        {
            // The cast binds before the multiplication, so fractions are dropped before scaling.
            // For example, "50.7" becomes 50, then 12750, then 127, and "100" becomes 255. Values
            // outside 0 to 100 are not clamped: "150" writes 382.
            int intData = (int) Double.parseDouble(data) * 255 / 100; // scale from [0-100] to [0-255]
            // The boolean returned by putInt is not read, so success is set whenever no exception
            // is thrown.
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, intData);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (setScreenBrightnessLevel): " + e);
        }
        return result;
    }

    public Result getScreenBrightnessLevel()
    {
        Result result = new Result();
        try
        {
            int res = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // Inverse of the setter's scaling, truncated toward zero. Setting "50" stores 127, and
            // reading it back gives 127 / 255 × 100 = 49.8, which becomes 49, so a round trip can
            // lose one point.
            res = (int) (((float) res / (float) 255.0) * 100);
            result.setAnswer(res);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            // Reached when, among other failures, the key is absent, since this getInt overload
            // has no default and throws SettingNotFoundException. The answer becomes -1 with
            // generalError.
            Logger.e("[SettingsInternal] Exception (getScreenBrightnessLevel): " + e);
            result.setAnswer(-1);
            result.setErrorCode(Types.ErrorCode.generalError);
        }

        return result;
    }

    public Result setBluetoothState(String data)
    {
        Result result = new Result();

        // The answer from enable() or disable() decides success; false leaves the error code
        // unset. This call is not wrapped in a try, so exceptions from the adapter reach the
        // caller.
        boolean success = data.compareToIgnoreCase("true") == 0 ? BluetoothAdapter.getDefaultAdapter().enable() : BluetoothAdapter.getDefaultAdapter().disable();

        if (success)
        {
            result.setErrorCode(Types.ErrorCode.success);
        }
        return result;
    }

    public Result getBluetoothState()
    {
        Result result = new Result();
        try
        {
            // Reports whether the default adapter is on; any exception is logged and leaves the
            // code unset.
            boolean res = BluetoothAdapter.getDefaultAdapter().isEnabled();
            result.setAnswer(res);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getBluetoothState): " + e);
        }
        return result;
    }

    public Result setWifiState(String data)
    {
        Result result = new Result();

        // Success follows the boolean returned by setWifiEnabled; false leaves the error code
        // unset.
        if (((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE))
                .setWifiEnabled(data.compareToIgnoreCase("true") == 0))
        {
            result.setErrorCode(Types.ErrorCode.success);
        }
        return result;
    }

    public Result getWifiState()
    {
        Result result = new Result();
        try
        {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            boolean res = wifiManager.isWifiEnabled();
            result.setAnswer(res);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getWifiState): " + e);
        }
        return result;
    }

    /**
     * Wi-Fi is toggled only if it is currently on. When it is off, success stays true and P2P
     * is enabled or disabled directly, as requested.
     */
    public Result setWifiP2pEnabled(String data)
    {
        Result result = new Result();

        boolean success = true;
        if (((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled())
        {
            success = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(data.compareToIgnoreCase("true") == 0);
        }

        if (success)
        {
            WifiP2pManager wifiP2pManager = (WifiP2pManager) this.mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            // A channel is opened with the application context on the main looper, with no
            // listener, so a lost channel is not reported back here.
            WifiP2pManager.Channel channel = wifiP2pManager.initialize(this.mContext.getApplicationContext(), Looper.getMainLooper(), null);
            try
            {
                // enableP2p or disableP2p is looked up by reflection because it is not part of the
                // public WifiP2pManager API. Any lookup or invocation failure is logged and leaves
                // the error code unset.
                Method method = Class.forName("android.net.wifi.p2p.WifiP2pManager")
                        .getMethod(data.compareToIgnoreCase("true") == 0 ? "enableP2p" : "disableP2p", WifiP2pManager.Channel.class);

                method.invoke(wifiP2pManager, channel);
                // Success means only that the invoke returned without throwing; the outcome on the
                // device is not checked.
                result.setErrorCode(Types.ErrorCode.success);
            }
            catch (Exception e)
            {
                Logger.e("[SettingsInternal] setWifiP2pEnabled Exception: " + e);
            }
        }
        return result;
    }

    /**
     * Below API 22, the answer is false with success and nothing is checked. From API 22 on, the
     * answer is whatever SystemUtils.GoogleAccountConfigured returns. An exception there returns
     * early with false and generalError.
     */
    public Result getFRPEnabled()
    {
        Result result = new Result();
        boolean isAccountConfigured = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                isAccountConfigured = SystemUtils.GoogleAccountConfigured(mContext);
            }
            catch (Exception e)
            {
                Logger.e("[SettingsInternal] EXCEPTION while trying to check if google account is configures (getFRPEnabled): " + e);
                result.setAnswer(false);
                result.setErrorCode(Types.ErrorCode.generalError);
                return result;
            }
        }
        result.setAnswer(isAccountConfigured);
        result.setErrorCode(Types.ErrorCode.success);
        return result;
    }

    public Result getNFCState()
    {
        Result result = new Result();
        try
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            // The answer comes straight from the connectivity helper; an exception is logged and
            // leaves the code unset.
            result.setAnswer(deviceUtilites.getConnectivityUtil().GetNFCStatus(mContext));
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getNFCState): " + e);
        }
        return result;
    }

    /**
     * The input is ignored and notSupported is always returned.
     */
    public Result setNFCState(String data)
    {
        Result result = new Result();
        result.setErrorCode(Types.ErrorCode.notSupported);
        return result;
    }

    public Result setScreenOffTimeout(String data)
    {
        Result result = new Result();
        try
        {
            // The number is stored as given, in the milliseconds that Android uses for this key,
            // so "30000" means 30 seconds. Non-numeric input throws NumberFormatException, which
            // is caught and leaves the code unset.
            int sto = Integer.parseInt(data);
            boolean success = Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, sto);
            if (success)
            {
                result.setErrorCode(Types.ErrorCode.success);
            }
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (setScreenOffTimeout): " + e);
        }
        return result;
    }

    public Result getScreenOffTimeout()
    {
        Result result = new Result();
        try
        {
            // A missing key reads as -1 and is reported as the string "unknown", still with
            // success. Other values are returned as strings, for example "60000".
            int res = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
            if (res != -1)
            {
                result.setAnswer(String.valueOf(res));
            }
            else
            {
                result.setAnswer("unknown");
            }
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getScreenOffTimeout): " + e);
        }
        return result;
    }

    public Result getAutoScreenBrightnessState()
    {
        Result result = new Result();
        try
        {
            // 0 is manual and 1 is automatic brightness. Any other value, including the -1
            // default, leaves answer false with no error code.
            int res = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
            boolean retVal = false;
            if (res == 0)
            {
                retVal = false;
                result.setErrorCode(Types.ErrorCode.success);
            }
            else if (res == 1)
            {
                retVal = true;
                result.setErrorCode(Types.ErrorCode.success);
            }
            result.setAnswer(retVal);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getAutoScreenBrightnessState): " + e);
        }
        return result;
    }

    public Result setAutoScreenBrightnessState(String data)
    {
        Result result = new Result();

        // "true" writes 1 (automatic) and anything else writes 0 (manual). Success follows
        // putInt's return value.
        boolean success = Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, data.compareToIgnoreCase("true") == 0 ? 1 : 0);
        if (success)
        {
            result.setErrorCode(Types.ErrorCode.success);
        }

        return result;
    }

    public Result getLiveWallpaper()
    {
        Result result = new Result();

        try
        {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
            // getWallpaperInfo returns null when the current wallpaper is a static image, so null
            // maps to false and any live wallpaper component maps to true.
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            boolean liveWallpaperEnabled = true;
            if (wallpaperInfo == null)
            {
                liveWallpaperEnabled = false;
            }

            result.setErrorCode(Types.ErrorCode.success);
            result.setAnswer(liveWallpaperEnabled);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getLiveWallpaper): " + e);
        }

        return result;
    }

    public Result setBluetoothDiscoverable(String data)
    {
        Result result = new Result();
        // "true" gives a duration of 0 and any other value gives 1.
        int duration = data.compareToIgnoreCase("true") == 0 ? 0 : 1;
        try
        {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);//set to unlimited time now
            // The callback is null, so the user's answer to the discoverable prompt is not
            // observed. Success means only that the request screen was launched.
            ActivityForResult.startActivityForResult(mContext, intent, null);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (setBluetoothDiscoverable): " + e);
            result.setErrorCode(Types.ErrorCode.generalError);
        }

        return result;
    }

    public Result getIsBluetoothDiscoverable()
    {
        Result result = new Result();
        try
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int scanMode = bluetoothAdapter.getScanMode();
            // Only connectable plus discoverable counts as true. A connectable-only or no-scan
            // mode gives false.
            boolean isDiscoverable = (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) ? true : false;

            result.setErrorCode(Types.ErrorCode.success);
            result.setAnswer(isDiscoverable);
        }
        catch (Exception e)
        {
            result.setErrorCode(Types.ErrorCode.generalError);
            Logger.e("[SettingsInternal] Exception (getIsBluetoothDiscoverable): " + e);
        }
        return result;
    }

    public Result getNetworkLocationState()
    {
        Result result = new Result();
        try
        {
            final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // True when the network location provider is enabled in location settings.
            result.setAnswer(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getNetworkLocationState): " + e);
        }
        return result;
    }

    public Result getGPSState()
    {
        Result result = new Result();
        try
        {
            final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // True when the GPS provider is enabled in location settings.
            result.setAnswer(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getGPSState): " + e);
        }
        return result;
    }

    public Result setGPSState(String data)
    {
        Result result = new Result();
        try
        {
            boolean value = data.compareToIgnoreCase("true") == 0;
            // If toggling throws, the catch opens the location source settings screen so the user
            // can switch GPS there, and reports continueOnDevice.
            ConnectivityUsage.toggleGPS(mContext, value);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            result.setErrorCode(Types.ErrorCode.continueOnDevice);
        }
        return result;
    }

    public Result setStreamVolume(int streamType, String data)
    {
        Result result = new Result();
        AudioManager audioManager = null;
        try
        {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int volume = 0;
            // "max", in any letter case, selects the stream's maximum. Any other text must parse
            // as an integer, or the NumberFormatException is caught and the code is left unset.
            if (data.compareToIgnoreCase("max") == 0)
            {
                volume = audioManager.getStreamMaxVolume(streamType);
            }
            else
            {
                volume = Integer.parseInt(data);
            }
            // Flags of 0 change the volume without showing a volume panel or playing a sound.
            audioManager.setStreamVolume(streamType, volume, 0);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (setStreamVolume): " + e);
        }
        return result;
    }

    public Result getStreamVolume(int streamType)
    {
        Result result = new Result();
        AudioManager audioManager = null;
        try
        {
            // The answer is a JSON object with currentVolume and maxVolume, so callers can scale
            // the level themselves, for example 7 of 15.
            JSONObject retVal = new JSONObject();
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(streamType);
            int maxVolume = audioManager.getStreamMaxVolume(streamType);
            retVal.put("currentVolume", currentVolume);
            retVal.put("maxVolume", maxVolume);
            result.setAnswer(retVal);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getStreamVolume): " + e);
        }
        return result;
    }

    public Result getDataState()
    {
        Result result = new Result();

        ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
           // Uses the active network of whatever type, so a Wi-Fi connection also gives true. No
           // error code is set on either path.
           NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            boolean mobileNetworkState = false;
            if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            {
                mobileNetworkState = true;
            }

            result.setAnswer(mobileNetworkState);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getDataState): " + e);
        }

        return result;
    }

    public Result getDataSync()
    {
        Result result = new Result();

        //get data sync status

        boolean dataSyncEnabled = ContentResolver.getMasterSyncAutomatically();

        result.setAnswer(dataSyncEnabled);
        result.setErrorCode(Types.ErrorCode.success);

        return result;
    }

    /**
     * True while Do Not Disturb holds back some interruptions (priority only, alarms only or total
     * silence), false when every interruption comes through.
     */
    public Result getDNDStatus()
    {
        Result result = new Result();
        try
        {
            int filter = ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
            // INTERRUPTION_FILTER_UNKNOWN is counted as not holding anything back, so an
            // unreadable filter yields false.
            result.setAnswer(filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getDNDStatus): " + e);
        }
        return result;
    }

    public Result getPowerSavingMode()
    {
        Result result = new Result();

        try
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Both branches set success, so only an exception leaves the code unset.
            if (((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode())
            {
                result.setErrorCode(Types.ErrorCode.success);
                result.setAnswer(true);
            }
            else
            {
                result.setErrorCode(Types.ErrorCode.success);
                result.setAnswer(false);
            }
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getPowerSavingMode): " + e);
        }
        return result;
    }

    public Result keepDeviceScreenOn(String data)
    {
        Result result = new Result();

        boolean flag = false;

        // Only a case-insensitive "true" keeps the screen on; any other value releases it.
        if (data.compareToIgnoreCase("true") == 0)
        {
            flag = true;
        }

        // A new PowerUtils is built on every call, and this class keeps no reference to it.
        PowerUtils powerUtils = new PowerUtils(mContext);

        boolean success = powerUtils.KeepDeviceScreenTurnedOn(flag);

        if (success)
        {
            result.setErrorCode(Types.ErrorCode.success);
        }
        else
        {
            result.setErrorCode(Types.ErrorCode.generalError);
        }

        return result;
    }

    public Result getPermissionData()
    {
        Result result = new Result();

        try
        {
            // Collects the special access grants plus the runtime permission mapping and the
            // never-ask-again state into one JSON answer. Any exception discards the whole object
            // and leaves both answer and code unset.
            JSONObject object = new JSONObject();

            object.put("hasAccessibilityServiceEnabled", PermissionManager.hasAccessibilityServiceEnabled(mContext));
            object.put("hasDataUsagePermissions", PermissionManager.CheckUsageStatsPermission(mContext));
            object.put("hasSystemSettingsPermissions", PermissionManager.hasWriteSettingsPermissions(mContext));
            object.put("hasSystemSecureSettingsPermissions", PermissionManager.isWriteSecureSettingsGranted(mContext));
            object.put("hasManageExternalStoragePermission", PermissionManager.hasManageExternalStoragePermission());
            object.put("hasInstallApplicationsPermission", PermissionManager.hasInstallAppsPermission(mContext));
            // required runtime permissions by group
            object.put("requiredRuntimePermissionsByGroup", PermissionManager.getPermissionGroupMapping(mContext));
            //Permissions that are never asked again by the user
            object.put("neverAskAgainStatus", PermissionManager.userOptedNeverShowAgain(mContext) );

            result.setAnswer(object);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getPermissionData): " + e);
        }

        return result;
    }

    public Result getHotSpotEnabled()
    {
        Result result = new Result();
        try
        {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                // getWifiApState is looked up on the runtime WifiManager class, because it is not
                // reachable through the public API.
                Method method = wifiManager.getClass().getMethod("getWifiApState");
                int state = (Integer) method.invoke(wifiManager);
                // Only the four listed states set an answer. Any other value leaves both the
                // answer and the error code unset.
                switch (state)
                {
                case 10: // disabling
                case 11: // disabled
                    result.setAnswer(false);
                    result.setErrorCode(Types.ErrorCode.success);
                    break;
                case 12: // enabling
                case 13: // enabled
                    result.setAnswer(true);
                    result.setErrorCode(Types.ErrorCode.success);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (getHotSpotEnabled): " + e);
        }
        return result;
    }

    public Result setHotSpotEnabled(String data)
    {
        Result result = new Result();

        Boolean enabled = data.compareToIgnoreCase("true") == 0 ? true : false;

        try
        {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null configuration is passed. The method's boolean return is not read, so success
            // is set whenever the invoke does not throw.
            method.invoke(wifiManager, null, enabled);
            result.setErrorCode(Types.ErrorCode.success);
        }
        catch (Exception e)
        {
            Logger.e("[SettingsInternal] Exception (setHotSpotEnabled): " + e);
        }

        return result;
    }

    public Result getSimCardExistence()
    {
        Result result = new Result();

        // Delegates to the connectivity helper and always reports success.
        boolean simcardExixts = deviceUtilites.getConnectivityUtil().GetSimCardExistence();
        result.setAnswer(simcardExixts);
        result.setErrorCode(Types.ErrorCode.success);

        return result;
    }

    /**
     * Builds a JSON array with one object per APN row, keyed by column name. The type column is
     * split into an array, and rows that match the preferred APN get activeApn true.
     */
    public Result getApn()
    {
        Result result = new Result();

        JSONArray apnList = new JSONArray();

        int apiLevel = Build.VERSION.SDK_INT;
        Cursor cursor = null;
        Cursor currentCursor = null;

        String allApns = "apn";
        String type = "type";
        String mmsc = "mmsc";
        String mmsProxy = "mmsproxy";
        String mmsPort = "mmsport";

        // apn comes first in the projection, so column 0 of the preferred cursor holds the APN
        // name that the match further down compares against.
        String[] projection = {allApns, type, mmsc, mmsProxy, mmsPort};

        try
        {
            try
            {
                // The static query method of SqliteWrapper is called by reflection with a null
                // receiver.
                Class<?> sqliteWrapper = Class.forName("android.database.sqlite.SqliteWrapper");

                Method query = sqliteWrapper.getMethod("query"
                        , Context.class
                        , ContentResolver.class
                        , Uri.class
                        , String[].class
                        , String.class
                        , String[].class
                        , String.class);

                // Reads the carriers table rows for the current operator.
                cursor = (Cursor) query.invoke(null, mContext
                        , mContext.getContentResolver()
                        , Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current")
                        , projection
                        , null
                        , null
                        , null);

                // Reads the preferred APN, which marks the active entry.
                currentCursor = (Cursor) query.invoke(null, mContext
                        , mContext.getContentResolver()
                        , Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn")
                        , projection
                        , null
                        , null
                        , null);

                // When the full query returns nothing but the preferred query does, only the
                // preferred rows are listed.
                if (cursor == null && currentCursor != null)
                {
                    //if theres no data from entire APNs, but there is data from preffered apns
                    int countPref = currentCursor.getColumnCount();

                    // Go to first cell (should be one only);
                    currentCursor.moveToFirst();

                    // For each item, create a JSONObject and add it to the table
                    while (!currentCursor.isAfterLast())
                    {
                        // Create an object
                        JSONObject jsonObject = new JSONObject();
                        // Store each for this row

                        for (int i = 0; i < countPref; i++)
                        { // For each cell
                            String cell = currentCursor.getColumnName(i);
                            if (cell != null)
                            { // We can add (nothing happens if name is bad or row doesn't exist)
                                try
                                { // Add it, but no name is bad
			            // Android's JSONObject.put removes the key when the value is null, so
			            // empty cells leave no entry, and the has() checks further down skip them.
			            jsonObject.put(cell, currentCursor.getString(i));
			        }
                                catch (JSONException je)
                                { // Shouldn't ever happen
			            Logger.e("[SettingsInternal] Exception (getApn): " + je.getClass().getSimpleName());
			        }
			    }
		        }
                        // Each row in this branch comes from the preferred query, so each one is
                        // marked active. The type text is split on commas: "default,supl" becomes
                        // ["default","supl"].
                        if (jsonObject.has("type"))
                        {
                            String typeString = String.valueOf(jsonObject.get("type"));
                            JSONArray typeArray = new JSONArray(typeString.split(","));
                            jsonObject.put("type", typeArray);
                        }
                        // if currentCursor has data -> this apn is the activeApn
                        jsonObject.put("activeApn", true);
                        apnList.put(jsonObject);
                        currentCursor.moveToNext();
                    }
                }
                else
                {
                    // If both queries returned null, this call throws. The catch below then sets
                    // generalError, and the list stays empty.
                    int count = cursor.getColumnCount();

                    // Go to first cell (should be one only, if any);
                    cursor.moveToFirst();
                    // The preferred cursor is moved to its first row once and never advanced, so
                    // every carrier row is compared against that same preferred APN.
                    if (currentCursor != null)
                    {
                        currentCursor.moveToFirst();
                    }

                    // For each item, create a JSONObject and add it to the table
                    while (!cursor.isAfterLast())
                    {
                        // Create an object
                        JSONObject jsonObject = new JSONObject();
                        // Store each for this row

                        for (int i = 0; i < count; i++)
                        { // For each cell
                            String cell = cursor.getColumnName(i);
                            if (cell != null)
                            { // We can add (nothing happens if name is bad or row doesn't exist)
                                try
                                { // Add it, but no name is bad
			            jsonObject.put(cell, cursor.getString(i));
			        }
                                catch (JSONException je)
                                { // Shouldn't ever happen
			            Logger.e("[SettingsInternal] Exception (getApn): " + je.getClass().getSimpleName());
			        }
			    }
		        }

                        // The getCount check keeps getString from running on an empty preferred
                        // cursor. Every row whose name equals the preferred name is marked, so
                        // duplicate names can all be marked. Rows that do not match get no
                        // activeApn key rather than false.
                        if (jsonObject.has("apn") && currentCursor != null && currentCursor.getCount() > 0 && jsonObject.get("apn").equals(currentCursor.getString(0)))
                        {
                            jsonObject.put("activeApn", true);
                        }

                        // Same comma split as in the branch above, turning the type text into a
                        // JSON array.
                        if (jsonObject.has("type"))
                        {
                            String typeString = String.valueOf(jsonObject.get("type"));
                            JSONArray typeArray = new JSONArray(typeString.split(","));
                            jsonObject.put("type", typeArray);
                        }

                        apnList.put(jsonObject);
                        cursor.moveToNext();
                    }
                }
                result.setErrorCode(Types.ErrorCode.success);
            }
            catch (Exception e)
            {
                // Rows added before the failure stay in apnList, because the answer is set only
                // after this block.
                Logger.e("[SettingsInternal] Exception (getApn): " + e.getClass().getSimpleName());
                result.setErrorCode(Types.ErrorCode.generalError);
            }
        }
        finally
        {
            // Both cursors are closed here whether the queries succeeded or threw.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (currentCursor != null && !currentCursor.isClosed())
            {
                currentCursor.close();
            }
        }

        // Set on both the success and the failure path, so a generalError result can still carry a
        // partial or empty list.
        result.setAnswer(apnList);

        return result;
    }
}
