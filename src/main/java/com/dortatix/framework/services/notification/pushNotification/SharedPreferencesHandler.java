package com.dortatix.framework.services.notification.pushNotification;

import android.content.Context;

/**
 * Strings kept in the app's shared preferences, one preferences file per domain.
 */
public class SharedPreferencesHandler {

    public static String getStringFromCache(Context context, String domain, String key, String defaultValue) {
        return context.getSharedPreferences(domain, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveStringValueInCache(Context context, String domain, String key, String value) {
        context.getSharedPreferences(domain, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
