package com.dortatix.framework.services.device.info;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types;
import com.dortatix.framework.services.device.helpers.DeviceUtilites;
import com.dortatix.framework.services.device.helpers.battery.BatteryInfo;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.common.util.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device facts the page asks for by info key, each as a Result: the value and success, or
 * notSupported when the device lacks the part, or generalError when reading failed (a missing
 * permission included).
 */
public class InfoInternal
{
    /** Packages whose device admin locates and wipes a lost phone. */
    private static final String[] FIND_MY_DEVICE_PACKAGES = {"com.google.android.gms", "com.samsung.android.fmm"};

    public Context mContext;

    public DeviceUtilites deviceUtilites;

    public InfoInternal(Context context)
    {
        mContext = context;
        deviceUtilites = DeviceUtilites.getInstance(mContext);
    }

    private interface Reader
    {
        Object read() throws Exception;
    }

    /** The value read, with success; generalError when it throws or is null. */
    private static Result read(String name, Reader reader)
    {
        Result result = new Result();
        try
        {
            Object answer = reader.read();
            if (answer != null)
            {
                result.setAnswer(answer);
                result.setErrorCode(Types.ErrorCode.success);
            }
        }
        catch (Exception e)
        {
            Logger.e("[InfoInternal] Exception (" + name + "): " + e);
        }
        return result;
    }

    private static Result notSupported()
    {
        Result result = new Result();
        result.setErrorCode(Types.ErrorCode.notSupported);
        return result;
    }

    private TelephonyManager telephony()
    {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public Result getEid()
    {
        final EuiccManager euicc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (EuiccManager) mContext.getSystemService(Context.EUICC_SERVICE) : null;
        if (euicc == null || !euicc.isEnabled())
        {
            return notSupported();
        }
        // Only privileged apps may read the EID.
        return read("getEid", euicc::getEid);
    }

    public Result getMake()
    {
        return read("getMake", () -> Build.MANUFACTURER);
    }

    public Result getModel()
    {
        return read("getModel", () -> Build.MODEL);
    }

    public Result getOperatingSystem()
    {
        return read("getOperatingSystem", () -> "Android");
    }

    public Result getSoftwareVersion()
    {
        return read("getSoftwareVersion", () -> Build.VERSION.RELEASE);
    }

    public Result getSubModelInfo()
    {
        return read("getSubModelInfo", () -> new JSONObject().put("device", Build.DEVICE).put("product", Build.PRODUCT).put("board", Build.BOARD));
    }

    /** The API level the OS is at (at least), or with apiLevel false its version name. */
    public Result getOsAtLeast(final boolean apiLevel)
    {
        return read("getOsAtLeast", () -> apiLevel ? (Object) Build.VERSION.SDK_INT : Build.VERSION.RELEASE);
    }

    public Result getBatteryInfo()
    {
        return read("getBatteryInfo", () -> deviceUtilites.getBatteryInfoUtil().GetBatteryInfo());
    }

    public Result getBatteryUsageSinceCharge()
    {
        return read("getBatteryUsageSinceCharge", () -> {
            BatteryInfo.BatteryUsage usage = deviceUtilites.getBatteryUsageUtil();
            return usage.GetUsage().put("TimeSinceLastCharge", usage.GetBatteryTimeSinceLastCharge())
                    .put("AwakeTimeOnBattery", usage.GetAwakeTimeOnBattery()).put("AwakeTimePlugged", usage.GetAwakeTimePlugged());
        });
    }

    /** How long a full charge lasts; -1 (notSupported) when the battery history gives no estimate. */
    public Result getBatteryAverageLifeMsec()
    {
        Result result = read("getBatteryAverageLifeMsec", () -> deviceUtilites.getBatteryInfoUtil().GetBatteryAverageLife());
        if (Integer.valueOf(-1).equals(result.getAnswer()))
        {
            result.setErrorCode(Types.ErrorCode.notSupported);
        }
        return result;
    }

    /** [{packageName, label, versionName, versionCode, system, installer}] of the installed apps. */
    private JSONArray listApps(boolean userOnly, boolean unknownSourceOnly) throws Exception
    {
        PackageManager pm = mContext.getPackageManager();
        JSONArray apps = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(0))
        {
            boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            String installer = null;
            try
            {
                installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? pm.getInstallSourceInfo(info.packageName).getInstallingPackageName()
                        : pm.getInstallerPackageName(info.packageName);
            }
            catch (Exception e)
            {
                Logger.e("[InfoInternal] (listApps) no install source of " + info.packageName + ": " + e);
            }
            if ((userOnly || unknownSourceOnly) && system || unknownSourceOnly && "com.android.vending".equals(installer))
            {
                continue;
            }
            apps.put(new JSONObject().put("packageName", info.packageName)
                    .put("label", info.applicationInfo != null ? pm.getApplicationLabel(info.applicationInfo).toString() : info.packageName)
                    .put("versionName", info.versionName).put("versionCode", info.versionCode)
                    .put("system", system).put("installer", installer));
        }
        return apps;
    }

    public Result getUserInstalledApps()
    {
        return read("getUserInstalledApps", () -> listApps(true, false));
    }

    public Result getInstalledApps()
    {
        return read("getInstalledApps", () -> listApps(false, false));
    }

    /** The user apps that did not come from the Play store. */
    public Result getUnknownApps()
    {
        return read("getUnknownApps", () -> listApps(false, true));
    }

    public Result getInstalledPackagesList()
    {
        return read("getInstalledPackagesList", () -> {
            JSONArray packages = new JSONArray();
            for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(0))
            {
                packages.put(info.packageName);
            }
            return packages;
        });
    }

    public Result getStorageExtendedDetails()
    {
        return read("getStorageExtendedDetails", () -> deviceUtilites.getStorageUtil().GetStorageInfoEx(true));
    }

    public Result getStorageCapacityDetails()
    {
        return read("getStorageCapacityDetails", () -> deviceUtilites.getStorageUtil().GetStorageInfoEx(false));
    }

    public Result getSDCardInfo()
    {
        return read("getSDCardInfo", () -> deviceUtilites.getStorageUtil().GetSDCardInfo());
    }

    public Result getAppsUsage()
    {
        return read("getAppsUsage", () -> deviceUtilites.getStorageUtil().GetAppsStorageUsage());
    }

    /** The transport of the active network, or false when nothing is connected. */
    private boolean activeTransport(int transport)
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(transport);
    }

    /** Mobile data: {enabled, connected, roaming}. */
    public Result getDataInfo()
    {
        return read("getDataInfo", () -> {
            TelephonyManager tm = telephony();
            return new JSONObject().put("enabled", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tm.isDataEnabled())
                    .put("connected", activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR)).put("roaming", tm.isNetworkRoaming());
        });
    }

    /** Wi-Fi: {enabled, connected, ssid, bssid, rssi, linkSpeed, frequency, ipAddress}. */
    @SuppressWarnings("deprecation")
    public Result getWifiInfo()
    {
        return read("getWifiInfo", () -> {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = ConnectivityInfo.getWifiInfo(mContext);
            int ip = wifi.getIpAddress();
            return new JSONObject().put("enabled", wifiManager.isWifiEnabled()).put("connected", activeTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    .put("ssid", wifi.getSSID()).put("bssid", wifi.getBSSID()).put("rssi", wifi.getRssi())
                    .put("linkSpeed", wifi.getLinkSpeed()).put("frequency", wifi.getFrequency())
                    .put("ipAddress", (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24));
        });
    }

    /**
     * Mobile data used since boot, per app: [{uid, packages, rxBytes, txBytes}]. Needs the usage
     * access permission.
     */
    public Result getDataAppsUsage()
    {
        return read("getDataAppsUsage", () -> {
            NetworkStatsManager statsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
            NetworkStats stats = statsManager.querySummary(ConnectivityManager.TYPE_MOBILE, null,
                    System.currentTimeMillis() - SystemClock.elapsedRealtime(), System.currentTimeMillis());
            JSONObject byUid = new JSONObject();
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.getNextBucket(bucket))
            {
                String uid = String.valueOf(bucket.getUid());
                JSONObject app = byUid.optJSONObject(uid);
                if (app == null)
                {
                    String[] packages = mContext.getPackageManager().getPackagesForUid(bucket.getUid());
                    app = new JSONObject().put("uid", bucket.getUid()).put("packages", new JSONArray(packages == null ? new String[0] : packages))
                            .put("rxBytes", 0L).put("txBytes", 0L);
                    byUid.put(uid, app);
                }
                app.put("rxBytes", app.getLong("rxBytes") + bucket.getRxBytes()).put("txBytes", app.getLong("txBytes") + bucket.getTxBytes());
            }
            stats.close();
            JSONArray apps = new JSONArray();
            for (java.util.Iterator<String> it = byUid.keys(); it.hasNext(); )
            {
                apps.put(byUid.get(it.next()));
            }
            return apps;
        });
    }

    /** "inService", "outOfService", "emergencyOnly" or "powerOff". */
    public Result getServiceStatus()
    {
        return read("getServiceStatus", () -> {
            ServiceState state = telephony().getServiceState();
            if (state == null)
            {
                return null;
            }
            switch (state.getState())
            {
                case ServiceState.STATE_IN_SERVICE: return "inService";
                case ServiceState.STATE_EMERGENCY_ONLY: return "emergencyOnly";
                case ServiceState.STATE_POWER_OFF: return "powerOff";
                default: return "outOfService";
            }
        });
    }

    /** {level: 0-4} of the cell signal. */
    public Result getSignalStrength()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return notSupported();
        }
        return read("getSignalStrength", () -> {
            SignalStrength strength = telephony().getSignalStrength();
            return strength == null ? null : new JSONObject().put("level", strength.getLevel());
        });
    }

    public Result getIsRooted()
    {
        return read("getIsRooted", SystemUtils::IsDeviceRooted);
    }

    /** {operatorName, operator, simOperatorName, simOperator, countryIso, phoneType}. */
    public Result getMobileNetworkInfo()
    {
        return read("getMobileNetworkInfo", () -> {
            TelephonyManager tm = telephony();
            return new JSONObject().put("operatorName", tm.getNetworkOperatorName()).put("operator", tm.getNetworkOperator())
                    .put("simOperatorName", tm.getSimOperatorName()).put("simOperator", tm.getSimOperator())
                    .put("countryIso", tm.getNetworkCountryIso()).put("phoneType", tm.getPhoneType());
        });
    }

    /** True while the phone charges on a wireless charger. */
    public Result getWirelessChargingMode()
    {
        return read("getWirelessChargingMode", () -> {
            Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        });
    }

    public Result isProximitySensorExist()
    {
        return read("isProximitySensorExist", () -> deviceUtilites.getSensorUtil().IsSensorExist(Sensor.TYPE_PROXIMITY));
    }

    public Result isHumiditySensorExist()
    {
        return read("isHumiditySensorExist", () -> deviceUtilites.getSensorUtil().IsSensorExist(Sensor.TYPE_RELATIVE_HUMIDITY));
    }

    public Result getDeviceCapabilities()
    {
        return read("getDeviceCapabilities", () -> deviceUtilites.getDeviceCapabilities().GetCapabilities(mContext));
    }

    /** In MiB. */
    public Result getRAMAvailable()
    {
        return read("getRAMAvailable", () -> SystemUtils.GetAvailableRamMemory(mContext));
    }

    /** In MiB. */
    public Result getRAMTotal()
    {
        return read("getRAMTotal", () -> SystemUtils.GetTotalRamMemory(mContext));
    }

    /** {secure: a PIN, pattern or password is set, locked: the keyguard shows now}. */
    public Result getScreenLockInfo()
    {
        return read("getScreenLockInfo", () -> {
            KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            return new JSONObject().put("secure", km.isDeviceSecure()).put("locked", km.isKeyguardLocked());
        });
    }

    public Result getSecurityPatchLevel()
    {
        return read("getSecurityPatchLevel", () -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Build.VERSION.SECURITY_PATCH : SystemUtils.GetSystemProperty("ro.build.version.security_patch"));
    }

    public Result getUniqueId()
    {
        return read("getUniqueId", () -> Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** {enabled, name}; the name needs the Bluetooth connect permission and is left out without it. */
    public Result getBluetoothInfo()
    {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null)
        {
            return notSupported();
        }
        return read("getBluetoothInfo", () -> {
            JSONObject info = new JSONObject().put("enabled", adapter.isEnabled());
            try
            {
                info.put("name", adapter.getName());
            }
            catch (SecurityException e)
            {
                Logger.e("[InfoInternal] getBluetoothInfo: no permission for the name");
            }
            return info;
        });
    }

    /** "unsupported", "inactive", "activating", "active", "activeDefaultKey" or "activePerUser". */
    public Result getStorageEncryptionStatus()
    {
        return read("getStorageEncryptionStatus", () -> {
            int status = ((DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE)).getStorageEncryptionStatus();
            String[] names = {"unsupported", "inactive", "activating", "active", "activeDefaultKey", "activePerUser"};
            return status >= 0 && status < names.length ? names[status] : String.valueOf(status);
        });
    }

    /** {rebootTime: when the phone started, in ms since 1970, uptime: "d days, h hours and m minutes"}. */
    public Result getlastRebootTime()
    {
        return read("getlastRebootTime", () -> new JSONObject().put("rebootTime", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                .put("uptime", SystemUtils.ConvertMiliSecToDateFormat(SystemClock.elapsedRealtime())));
    }

    /** True when a find-my-device service may locate and wipe the phone (it is a device admin). */
    public Result isFindMyMobileEnabled(final Context context)
    {
        return read("isFindMyMobileEnabled", () -> {
            List<ComponentName> admins = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getActiveAdmins();
            for (ComponentName admin : admins == null ? java.util.Collections.<ComponentName>emptyList() : admins)
            {
                for (String packageName : FIND_MY_DEVICE_PACKAGES)
                {
                    if (packageName.equals(admin.getPackageName()))
                    {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The screen's cutouts (camera notches) as [{left, top, right, bottom}] in pixels; needs the host screen. */
    public Result getDisplayCutoutRects()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return notSupported();
        }
        return read("getDisplayCutoutRects", () -> {
            Activity activity = FrameworkHostService.currentActivity;
            WindowInsets insets = activity == null ? null : activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets == null)
            {
                return null;
            }
            JSONArray rects = new JSONArray();
            DisplayCutout cutout = insets.getDisplayCutout();
            for (Rect rect : cutout == null ? java.util.Collections.<Rect>emptyList() : cutout.getBoundingRects())
            {
                rects.put(new JSONObject().put("left", rect.left).put("top", rect.top).put("right", rect.right).put("bottom", rect.bottom));
            }
            return rects;
        });
    }
}
