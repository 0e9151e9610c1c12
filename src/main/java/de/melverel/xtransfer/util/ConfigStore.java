package de.melverel.xtransfer.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The X-Transfer settings: the account, the engine's config values and the pending restore. */
public class ConfigStore {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("xtransfer", Context.MODE_PRIVATE);
    }

    /** -1 when the key was never stored. */
    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** "" when the key was never stored. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
