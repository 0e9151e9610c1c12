package com.dortatix.framework.services.device.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.frameworkhost.FrameworkHostService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

/**
 * Checks the runtime and special-access permissions the framework needs and asks the user for the
 * missing ones: runtime permissions through the system's permission prompt, special access through
 * its settings screen, each opened through ActivityForResult. A request resolves, once the user is
 * back, with {granted, missingPermissions}.
 */
public class PermissionManager
{
    /** permissionType values of AssertPermissions. */
    public static final int PERMISSION_RUNTIME = 0;
    public static final int PERMISSION_ACCESSIBILITY = 1;
    public static final int PERMISSION_USAGE_STATS = 2;
    public static final int PERMISSION_WRITE_SETTINGS = 3;
    public static final int PERMISSION_MANAGE_EXTERNAL_STORAGE = 4;
    public static final int PERMISSION_INSTALL_APPS = 5;

    private static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PREFS_NAME = "PermissionManager";
    private static final String PREF_ASKED = "askedPermissions";
    private static final int TOAST_INTERVAL_MS = 3500;

    public static PermissionManager sInstance;

    private final Context mContext;

    private PermissionManager(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized PermissionManager GetInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PermissionManager(context);
        }
        return sInstance;
    }

    /**
     * Asks for the permission of permissionType (requiredPermissions for runtime ones). What is
     * already granted resolves at once; an unknown type only reports the current state.
     */
    public Promise AssertPermissions(Integer permissionType, JSONArray instructionsToastSequence, JSONArray fallbackInstructionsToastSequence, JSONArray requiredPermissions)
    {
        String[] missing = getMissingPermissions(permissionType, requiredPermissions);
        if (missing.length == 0 || permissionType < PERMISSION_RUNTIME || permissionType > PERMISSION_INSTALL_APPS)
        {
            return Promise.resolved(getStatus(permissionType, requiredPermissions));
        }

        String packageUri = "package:" + mContext.getPackageName();
        switch (permissionType)
        {
            case PERMISSION_RUNTIME:
                Set<String> asked = new HashSet<>(getPreferences().getStringSet(PREF_ASKED, new HashSet<String>()));
                for (String permission : missing)
                {
                    asked.add(permission);
                }
                getPreferences().edit().putStringSet(PREF_ASKED, asked).apply();
                Intent request = new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, missing);
                return openScreen(permissionType, requiredPermissions, request, null, instructionsToastSequence, fallbackInstructionsToastSequence);
            case PERMISSION_ACCESSIBILITY:
                return openScreen(permissionType, null, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), null, instructionsToastSequence, fallbackInstructionsToastSequence);
            case PERMISSION_USAGE_STATS:
                return RequestPackageUsageStatsPermission(mContext, false, instructionsToastSequence, fallbackInstructionsToastSequence);
            case PERMISSION_WRITE_SETTINGS:
                return openScreen(permissionType, null, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse(packageUri)), new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS), instructionsToastSequence, fallbackInstructionsToastSequence);
            case PERMISSION_MANAGE_EXTERNAL_STORAGE:
                return openScreen(permissionType, null, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse(packageUri)), new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), instructionsToastSequence, fallbackInstructionsToastSequence);
            default:
                return openScreen(permissionType, null, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(packageUri)), new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), instructionsToastSequence, fallbackInstructionsToastSequence);
        }
    }

    /**
     * Opens the usage access screen (when forceScreen is false, only if access is not granted yet)
     * and resolves with the state once the user is back.
     */
    public Promise RequestPackageUsageStatsPermission(Context context, boolean forceScreen, JSONArray instructionsToastSequence, JSONArray fallbackInstructionsToastSequence)
    {
        if (!forceScreen && CheckUsageStatsPermission(context))
        {
            return Promise.resolved(getStatus(PERMISSION_USAGE_STATS, null));
        }
        return openScreen(PERMISSION_USAGE_STATS, null, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + context.getPackageName())),
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), instructionsToastSequence, fallbackInstructionsToastSequence);
    }

    /**
     * Starts intent, or fallback with its own toasts when no screen answers intent, and resolves
     * the promise with the permission's state when the screen returns.
     */
    private Promise openScreen(final int permissionType, final JSONArray requiredPermissions, Intent intent, final Intent fallback, JSONArray toasts, final JSONArray fallbackToasts)
    {
        final Promise promise = new Promise();
        showToastSequence(toasts);
        ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable()
        {
            @Override
            public void run(int resultCode, Intent data)
            {
                if (resultCode == ActivityForResult.ACTIVITY_NOT_FOUND && fallback != null)
                {
                    openScreen(permissionType, requiredPermissions, fallback, null, fallbackToasts, null).then(new Promise.TriggerListener()
                    {
                        @Override
                        public void onTrigger(Object status)
                        {
                            promise.resolve(status);
                        }
                    });
                    return;
                }
                promise.resolve(getStatus(permissionType, requiredPermissions));
            }
        });
        return promise;
    }

    private void showToastSequence(JSONArray toasts)
    {
        if (toasts == null)
        {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < toasts.length(); ++i)
        {
            final String text = toasts.optString(i);
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                }
            }, (long) i * TOAST_INTERVAL_MS);
        }
    }

    private String[] getMissingPermissions(int permissionType, JSONArray requiredPermissions)
    {
        Set<String> missing = new HashSet<>();
        if (permissionType != PERMISSION_RUNTIME)
        {
            if (!isGranted(permissionType))
            {
                missing.add(String.valueOf(permissionType));
            }
        }
        else if (requiredPermissions != null)
        {
            for (int i = 0; i < requiredPermissions.length(); ++i)
            {
                String permission = requiredPermissions.optString(i);
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    private boolean isGranted(int permissionType)
    {
        switch (permissionType)
        {
            case PERMISSION_ACCESSIBILITY: return hasAccessibilityServiceEnabled(mContext);
            case PERMISSION_USAGE_STATS: return CheckUsageStatsPermission(mContext);
            case PERMISSION_WRITE_SETTINGS: return hasWriteSettingsPermissions(mContext);
            case PERMISSION_MANAGE_EXTERNAL_STORAGE: return hasManageExternalStoragePermission();
            case PERMISSION_INSTALL_APPS: return hasInstallAppsPermission(mContext);
            default: return false;
        }
    }

    private JSONObject getStatus(int permissionType, JSONArray requiredPermissions)
    {
        JSONObject status = new JSONObject();
        try
        {
            String[] missing = getMissingPermissions(permissionType, requiredPermissions);
            status.put("granted", missing.length == 0 && (permissionType >= PERMISSION_RUNTIME && permissionType <= PERMISSION_INSTALL_APPS));
            status.put("missingPermissions", permissionType == PERMISSION_RUNTIME ? new JSONArray(missing) : new JSONArray());
        }
        catch (Exception e)
        {
            Logger.error("[PermissionManager] (getStatus) Exception: " + e);
        }
        return status;
    }

    private SharedPreferences getPreferences()
    {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasWifiDirectPermission(Context context)
    {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isWriteSecureSettingsGranted(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when an accessibility service of this package is switched on. */
    public static boolean hasAccessibilityServiceEnabled(Context context)
    {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
                && services != null && (":" + services).contains(":" + context.getPackageName() + "/");
    }

    public static boolean CheckUsageStatsPermission(Context context)
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasWriteSettingsPermissions(Context context)
    {
        return Settings.System.canWrite(context);
    }

    /** All-files access exists from Android 11; before it the storage permissions cover it. */
    public static boolean hasManageExternalStoragePermission()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    public static boolean hasInstallAppsPermission(Context context)
    {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * The runtime (dangerous) permissions this app declares, by permission group:
     * {group: {permission: granted}}.
     */
    public static JSONObject getPermissionGroupMapping(Context context)
    {
        JSONObject groups = new JSONObject();
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null)
            {
                return groups;
            }
            for (String permission : info.requestedPermissions)
            {
                PermissionInfo permissionInfo;
                try
                {
                    permissionInfo = pm.getPermissionInfo(permission, 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    continue;
                }
                if (permissionInfo.getProtection() != PermissionInfo.PROTECTION_DANGEROUS)
                {
                    continue;
                }
                String group = permissionInfo.group != null ? permissionInfo.group : "android.permission-group.UNDEFINED";
                if (!groups.has(group))
                {
                    groups.put(group, new JSONObject());
                }
                groups.getJSONObject(group).put(permission, ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        catch (Exception e)
        {
            Logger.error("[PermissionManager] (getPermissionGroupMapping) Exception: " + e);
        }
        return groups;
    }

    /**
     * The runtime permissions asked for before, still denied, whose prompt the system no longer
     * shows: {permission: true}. Needs the host activity; without it the answer is empty.
     */
    public static JSONObject userOptedNeverShowAgain(Context context)
    {
        JSONObject result = new JSONObject();
        Activity activity = FrameworkHostService.currentActivity;
        Set<String> asked = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(PREF_ASKED, new HashSet<String>());
        try
        {
            for (String permission : asked)
            {
                if (activity != null && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                {
                    result.put(permission, true);
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("[PermissionManager] (userOptedNeverShowAgain) Exception: " + e);
        }
        return result;
    }
}
