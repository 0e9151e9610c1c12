package com.dortatix.framework.services.device.helpers.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import app.common.util.log.Logger;

/**
 * Installed and running applications, and the system screens that act on one of them.
 */
public class ApplicationUtils
{
    public static boolean isSystemApp(Context context, String packageName)
    {
        try
        {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** The app's label, or its package name when it has none or is not installed. */
    public static String GetPackageLabel(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return packageName;
        }
    }

    /** Each package that runs in a live process, mapped to true. */
    public static HashMap<String, Boolean> GetCurrentRunningApps(Context context)
    {
        HashMap<String, Boolean> running = new HashMap<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null)
        {
            for (ActivityManager.RunningAppProcessInfo process : processes)
            {
                if (process.pkgList != null)
                {
                    for (String packageName : process.pkgList)
                    {
                        running.put(packageName, true);
                    }
                }
            }
        }
        return running;
    }

    public static List<ApplicationInfo> GetInstalledApps(Context context, int flags)
    {
        return context.getPackageManager().getInstalledApplications(flags);
    }

    /** Every installed app as {Name: package, Label, uid}. */
    public static JSONArray GetInstalledAppsInformation(Context context)
    {
        JSONArray apps = new JSONArray();
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : GetInstalledApps(context, 0))
        {
            try
            {
                JSONObject app = new JSONObject();
                app.put("Name", info.packageName);
                app.put("Label", pm.getApplicationLabel(info).toString());
                app.put("uid", info.uid);
                apps.put(app);
            }
            catch (Exception e)
            {
                Logger.error("[ApplicationUtils] (GetInstalledAppsInformation) Exception: " + e);
            }
        }
        return apps;
    }

    /** Opens the system's uninstall prompt for packageName; false when it could not be started. */
    public static boolean StartAppUninstallationScreen(Context context, String packageName)
    {
        return startScreen(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    /** Opens the app info screen of packageName; false when it could not be started. */
    public static boolean StartAppDetailsScreen(Context context, String packageName)
    {
        return startScreen(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    private static boolean startScreen(Context context, Intent intent)
    {
        try
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            Logger.error("[ApplicationUtils] (startScreen) Exception: " + e);
            return false;
        }
    }

    /** Closes the notification shade and system dialogs; Android 12+ allows this to system apps only. */
    public static void CloseSystemDialogs(Context context)
    {
        try
        {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        catch (Exception e)
        {
            Logger.error("[ApplicationUtils] (CloseSystemDialogs) Exception: " + e);
        }
    }
}
