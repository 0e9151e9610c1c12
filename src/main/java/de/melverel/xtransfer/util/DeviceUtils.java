package de.melverel.xtransfer.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Device helpers of the X-Transfer screen: permissions, storage, location, identity. */
public class DeviceUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionMissing(String permission) {
        return !hasPermission(AppContext.getContext(), permission);
    }

    /** Asks the user; the answer reaches XtransferMainActivity.onRequestPermissionsResult with this code. */
    public static void requestPermission(String permission, long requestCode) {
        ActivityCompat.requestPermissions(AppContext.getActivity(), new String[]{permission}, (int) requestCode);
    }

    /** The shared folder of that type (Environment.DIRECTORY_...), made if missing. */
    public static String getPublicDirectoryPath(String type) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static long getAvailableSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static void scanMediaFile(File file) {
        MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    public static boolean isLocationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static void setKeepAwake(final boolean enabled) {
        final Activity activity = AppContext.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (enabled) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /** Where the backups (and the app list) are written for the engine. */
    public static String getFilePath(String name) {
        return new File(AppContext.getContext().getFilesDir(), name).getAbsolutePath();
    }

    public static String readFile(String path) throws IOException {
        return new String(readBytes(new FileInputStream(path)), "UTF-8");
    }

    /** All of the stream, which is then closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Since Android 4.4 only the default SMS app may write messages. */
    public static boolean isDefaultSmsAppRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The restore is over: the stored file is no longer to be restored after an SMS-app answer. */
    public static void finishRestore() {
        ConfigStore.putString(AppContext.getContext().getApplicationContext(), "filePath", "");
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** "" where the SIM serial is not given to apps (Android 10 and later). */
    public static String getSimSerialNumber(Context context) {
        try {
            String serial = telephony(context).getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The IMEI where apps may read it (before Android 10), else the Android id. */
    public static String getDeviceId(Context context) {
        try {
            String id = telephony(context).getDeviceId();
            return id == null ? getAndroidId(context) : id;
        } catch (SecurityException e) {
            return getAndroidId(context);
        }
    }
}
