package com.dortatix.diagnostics.Sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class SensorUtils {

    // Returns true if the HIGH_SAMPLING_RATE_SENSORS permission is granted, false otherwise.
    // For apps targeting an SDK below 31 this always returns true.
    public static boolean hasHighSamplingRatePermission(Context context) {
        int targetSdkVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion < Build.VERSION_CODES.S) {
            return true;
        }
        // Checks the permission, comparing its result with
        // PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.HIGH_SAMPLING_RATE_SENSORS) == PackageManager.PERMISSION_GRANTED;
    }
}
