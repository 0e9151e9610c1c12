/*
 * Backs the engine's WTG_P_ platform calls and the interact login callbacks with Android work:
 * launching intents, reading and writing ConfigStore settings, starting backup and restore tasks,
 * driving the screen's Wi-Fi Direct handler, and scanning MediaStore for folders that hold media.
 * Many results go back to the engine through EngineExport methods, often from a new thread, rather
 * than as return values. State is shared through static fields: the four folder lists that
 * detect_content_paths fills and WTG_P_get_content_paths reads, the restore task fields that
 * WTG_P_import_data sets and WTG_P_cancel_import uses, and the InteractAccount fields set by the
 * login callbacks. Most methods reach Android through AppContext, so its context and activity must
 * be set before they run.
 */
package wtg.common;

import app.AppContext;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.melverel.xtransfer.InteractAccount;
import de.melverel.xtransfer.MediaFileObserver;
import de.melverel.xtransfer.R;
import de.melverel.xtransfer.UiListener;
import de.melverel.xtransfer.backup.CallLogBackupTask;
import de.melverel.xtransfer.backup.ContactsBackupTask;
import de.melverel.xtransfer.backup.MmsBackupTask;
import de.melverel.xtransfer.backup.SmsBackupTask;
import de.melverel.xtransfer.mms.RestoreCallLogTask;
import de.melverel.xtransfer.mms.RestoreContactsTask;
import de.melverel.xtransfer.mms.MmsRestorer;
import de.melverel.xtransfer.mms.SmsRestoreTask;
import de.melverel.xtransfer.util.ConfigStore;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.NetworkInfo2;
import de.melverel.xtransfer.util.TokenEncoder;
import de.melverel.xtransfer.wifi.WifiDirectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class EngineImport {
    // cached content paths, watched for file changes by mediaFileObserver
    public static ArrayList<String> doc_paths = new ArrayList<String>();
    public static ArrayList<String> image_paths = new ArrayList<String>();
    public static ArrayList<String> video_paths = new ArrayList<String>();
    public static ArrayList<String> audio_paths = new ArrayList<String>();

    /**
     * Checked before each cursor row in detect_content_paths, so setting it true ends a scan early
     * and leaves the lists partly filled; nothing here sets it back to false.
     */
    public static boolean cancel_content_detection = false;
    public static MediaFileObserver mediaFileObserver = null;
    /**
     * Type codes shared with the engine; several methods test only some of them and send every
     * other code down a default branch, e.g. SMS/MMS handling in WTG_P_import_data.
     */
    public static final long FILE_TYPE_CONTACTS = 1;
    public static final long FILE_TYPE_CALLLOGS = 2;
    public static final long FILE_TYPE_SMS = 3;
    public static final long FILE_TYPE_IMAGES = 4;
    public static final long FILE_TYPE_VIDEOS = 5;
    public static final long FILE_TYPE_AUDIO = 6;
    public static final long FILE_TYPE_DOCS = 8;
    public static final long FILE_TYPE_APPS = 10;
    public static final long FILE_TYPE_MMS = 11;

    /**
     * Each stays null until WTG_P_import_data, restoreSMSOrMMS or resumeSMSTask starts an import
     * of that type, and WTG_P_cancel_import reads them.
     */
    public static RestoreContactsTask restoreContactsTask;
    public static RestoreCallLogTask restoreCallLogTask;
    public static SmsRestoreTask restoreSMSTask;
    public static MmsRestorer restoreMMSTask;

    //wifi direct: the screen's manager, AppContext.getWifiPeerHandler()
    public static UiListener listener;

    /**
     * Lets WTG_P_wd_init raise the location prompt at most once per process.
     */
    public static boolean gpsWarningShown = false;

    public static void WTG_P_launch_url(String url) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        AppContext.getContext().startActivity(i);
    }

    public static String WTG_P_get_cfg_string(String key) {
        return ConfigStore.getString(AppContext.getContext().getApplicationContext(), key);
    }

    /**
     * Forwards transfer statistics to a CallbackInterface carried as the serializable extra
     * "Callback" on the current activity's launching intent. Any failure, whether a missing
     * activity, a wrong type or a null extra, is caught or checked and only logged, so nothing
     * propagates back to the engine.
     */
    public static void WTG_P_on_transfer_done(String stats) {

        Log.d("Stats", stats);

        Activity context = AppContext.getActivity();

        try {
            CallbackInterface callback = (CallbackInterface) context.getIntent().getSerializableExtra("Callback");
            if (callback != null) {
                callback.onStats(stats);
            } else {
                Log.e("Stats", "Callback is null");
            }
        } catch (Exception e) {
            Log.e("Stats", "Failed to get callback: " + e.toString());
        }
    }

    public static String WTG_P_get_bssid() {

        return NetworkInfo2.getBssid(AppContext.getContext());
    }

    /**
     * open the user preferred default messaging app.
     */
    public static void WTG_P_open_messaging_app() {

        // Reads the package stored under "defaultsms", which WTG_P_import_data records before a
        // message restore, and launches that app.
        String package_name = ConfigStore.getString(AppContext.getContext().getApplicationContext(), "defaultsms");
        PackageManager manager = AppContext.getContext().getPackageManager();
        Intent smsIntent = manager.getLaunchIntentForPackage(package_name);

        AppContext.getContext().startActivity(smsIntent);
    }

    /**
     * Cancels the running restore with interruption allowed: contacts and call logs match exactly
     * and every other code goes to the SMS task. The matching field must already hold a task,
     * which WTG_P_import_data provides.
     */
    public static void WTG_P_cancel_import(long nFileType) {
        if (nFileType == FILE_TYPE_CONTACTS) {
            restoreContactsTask.cancel(true);
        } else if (nFileType == FILE_TYPE_CALLLOGS) {
            restoreCallLogTask.cancel(true);
        } else {
            Log.e("SMSTASK", "" + restoreSMSTask.getStatus());
            restoreSMSTask.cancel(true);
        }
    }

    /**
     * Stops file watching, then Wi-Fi Direct, then finishes the activity; clearing the observer
     * field lets a later startDetectingContentPaths begin with a fresh one.
     */
    public static void WTG_P_exit_app() {
        if (mediaFileObserver != null) {
            mediaFileObserver.stopWatching();
        }

        mediaFileObserver = null;

        if (AppContext.getWifiPeerHandler() != null) {
            AppContext.getWifiPeerHandler().stop(AppContext.getActivity());
        }

        AppContext.getActivity().finish();
    }

    /**
     * Shows a chooser for a plain-text share of appLink; any failure to start it is logged and
     * swallowed.
     */
    public static void WTG_P_share_app(String appLink) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = appLink;
            String shareSub = "X-Transfer";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            AppContext.getContext().startActivity(Intent.createChooser(sharingIntent, "X-Transfer"));
        } catch (Exception ex) {
            Log.e("EngineImport", "WTG_P_share_app - " + ex);
        }
    }

    /**
     * The message/rfc822 type narrows the choice to email apps; EXTRA_EMAIL expects a String
     * array, hence the one-element wrapper around emailTo.
     */
    public static void WTG_P_contact_via_email(String emailTo, String emailSubject) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        try {
            AppContext.getContext().startActivity(emailIntent);
        } catch (Exception ex) {
            Log.e("EngineImport", "WTG_P_contact_via_email - " + ex);
        }

    }

    public static void WTG_P_scan_qr_code() {
        // not implemented on android
    }

    /**
     * Opens the store page for this app's own package through the market scheme; with no app
     * handling that scheme, the exception is logged instead of thrown.
     */
    public static void WTG_P_rate_app() {
        Uri uri = Uri.parse("market://details?id=" + AppContext.getContext().getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            AppContext.getContext().startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Log.e("EngineImport", "WTG_P_rate_app - " + ex);
        }
    }

    /**
     * Maps the event name to a numeric type for EngineExport.report_software_use, e.g. "click"
     * gives 81 and "data_import" gives 118. Unknown names keep the default 80, the same code as
     * "screen". sEvent must be non-null because equals is called on it.
     */
    public static void WTG_P_send_app_usage(String sEvent, String sEventData) {
        Log.e("EngineImport", "App usage: " + sEvent + ", " + sEventData);

        int nEventType = 80;
        if (sEvent.equals("screen")) {
            nEventType = 80;
        } else if (sEvent.equals("click")) {
            nEventType = 81;
        } else if (sEvent.equals("transfer_done")) {
            nEventType = 85;
        } else if (sEvent.equals("data_enum")) {
            nEventType = 86;
        } else if (sEvent.equals("peer_detection")) {
            nEventType = 87;
        } else if (sEvent.equals("peer_connection")) {
            nEventType = 88;
        } else if (sEvent.equals("data_import")) {
            nEventType = 118;
        }
        EngineExport.report_software_use(nEventType, sEventData, true, 0);

    }

    /**
     * Always returns an empty string; no accessible copy is made on this platform.
     */
    public static String WTG_P_get_accessible_file_path(String sSrcPath, int nFileType) {
        return "";
    }

    public static void WTG_P_delete_accessible_file(String sSrcPath) {
    }

    public static String WTG_P_get_user_docs_path() {
        String path = DeviceUtils.getPublicDirectoryPath(Environment.DIRECTORY_DOCUMENTS);
        return path;
    }

    public static void WTG_P_browse_folder(String sFolder) {
        // Not implemented on Java UI
    }

    /**
     * Narrows to int before storing, so values outside the int range wrap: 4294967301 (2^32 + 5)
     * is stored as 5.
     */
    public static void WTG_P_store_cfg_int(String key, long nValue) {
        ConfigStore.putInt(AppContext.getContext().getApplicationContext(), key, (int) nValue);
    }

    public static void WTG_P_store_cfg_string(String key, String sValue) {
        ConfigStore.putString(AppContext.getContext().getApplicationContext(), key, sValue);
    }

    /**
     * Widens the stored int back to long; bits dropped by WTG_P_store_cfg_int are not recovered.
     */
    public static long WTG_P_get_cfg_int(String key) {
        return ConfigStore.getInt(AppContext.getContext().getApplicationContext(), key);
    }

    public static long WTG_P_get_space_available() {
        return DeviceUtils.getAvailableSpace();
    }

    /**
     * Any code other than FILE_TYPE_SMS starts an MMS backup, so callers pass only SMS or MMS.
     */
    public static void BackupSMSOrMMS(long nType) {
        if (nType == FILE_TYPE_SMS) {
            new SmsBackupTask().execute();
        } else {
            new MmsBackupTask().execute();
        }
    }

    /**
     * Starts a backup of one data type after checking permissions. Without write storage access,
     * contacts trigger a permission request with request code 0, while every other type reports
     * failure to the engine at once. With access, apps are listed synchronously and reported;
     * contacts, call logs, SMS and MMS each check their read permission and either request it,
     * passing the type as request code, or start a backup task. Any other code does nothing.
     */
    public static void WTG_P_export_data(long nFileType) {
        Log.e("WTGMMS", " EngineIMport - WTG_P_export_data  - nFileType - " + nFileType);

        String sPermissionRequired = "";

        if (DeviceUtils.isPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (nFileType == FILE_TYPE_CONTACTS) {
                DeviceUtils.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            } else {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // Status false plus an empty path tells the engine the export produced
                        // nothing; the two callbacks run on their own thread instead of inside
                        // this call.
                        EngineExport.WTG_xfer_on_export_data_status((short) nFileType, false, (short) 0, (short) 0);
                        EngineExport.WTG_xfer_on_export_data((short) nFileType, "", (short) 0, 0);
                    }
                });
                thread.start();
            }
            return;
        }

        // The list is built on the calling thread, and the engine receives the file path, not the
        // JSON content.
        if (nFileType == FILE_TYPE_APPS) {
            File fileList = getInstalledAppsList();
            EngineExport.WTG_xfer_on_export_data_status(FILE_TYPE_APPS, true, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(FILE_TYPE_APPS, fileList.toString(), (short) 0, 0);
        } else if (nFileType == FILE_TYPE_CONTACTS) {
            sPermissionRequired = Manifest.permission.READ_CONTACTS;
            // Contacts export also needs the camera and, above API 28, fine location; any missing
            // one leads to a permission request with the type as request code.
            if (DeviceUtils.isPermissionMissing(Manifest.permission.READ_CONTACTS) ||
                    DeviceUtils.isPermissionMissing(Manifest.permission.CAMERA) ||
                    (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P &&
                            DeviceUtils.isPermissionMissing(Manifest.permission.ACCESS_FINE_LOCATION))) {
                DeviceUtils.requestPermission(sPermissionRequired, nFileType);
            } else {
                new ContactsBackupTask().execute();
            }
        } else if (nFileType == FILE_TYPE_CALLLOGS) {
            sPermissionRequired = Manifest.permission.READ_CALL_LOG;
            if (DeviceUtils.isPermissionMissing(Manifest.permission.READ_CALL_LOG)) {
                DeviceUtils.requestPermission(sPermissionRequired, nFileType);
            } else {
                new CallLogBackupTask().execute();
            }
        } else if (nFileType == FILE_TYPE_SMS || nFileType == FILE_TYPE_MMS) {
            sPermissionRequired = Manifest.permission.READ_SMS;

            if (DeviceUtils.isPermissionMissing(Manifest.permission.READ_SMS)) {
                DeviceUtils.requestPermission(sPermissionRequired, nFileType);
            } else
                BackupSMSOrMMS(nFileType);
        }

    }

    /**
     * No files are enumerated on Android: an empty array.
     */
    public static String[] WTG_P_enum_files(int nFilterType) {
        // Always a new empty array, so callers can iterate without a null check.
        return new String[0];
    }


    public static void WTG_P_sync_media(String sSrcPath) {
        DeviceUtils.scanMediaFile(new File(sSrcPath));
    }

    /**
     * Starts an APK install from a worker thread. Below API 24 a file URI is passed directly; from
     * 24 on, file URIs cannot leave the app, so a FileProvider content URI under packageName +
     * ".provider" is used with read permission granted. From API 26, if the app may not request
     * installs, the unknown-sources settings screen opens and the install is not started, so the
     * caller has to call again afterwards. Exceptions are logged only.
     */
    public static void WTG_P_install_app(final String app_path) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    File toInstall = new File(app_path);
                    Intent intent;

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        Uri apkUri = Uri.fromFile(toInstall);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            boolean isAllowed = AppContext.getContext()
                                    .getApplicationContext()
                                    .getPackageManager()
                                    .canRequestPackageInstalls();

                            if (!isAllowed) {
                                //open settings to allow installed
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + AppContext.getContext().getPackageName()));
                                AppContext.getContext().startActivity(settingsIntent);
                                return;
                            }
                        }

                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                        Uri apkURI = FileProvider.getUriForFile(
                                AppContext.getContext(),
                                AppContext.getContext().getApplicationContext()
                                        .getPackageName() + ".provider", toInstall);
                        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    AppContext.getContext().startActivity(intent);

                } catch (Exception e) {
                    Log.e("APK", "Exception: " + e);
                }
            }
        });
        thread.start();
    }

    public static boolean WTG_P_interact_is_logged_in() {
        // True after on_interact_login_success and false again after on_interact_transport_error.
        return InteractAccount.pendingFlag;
    }

    public static long WTG_P_interact_get_device_id() {
        return InteractAccount.deviceId;
    }

    public static String WTG_P_interact_get_api_endpoint() {
        return AppContext.getContext().getString(R.string.intractableServerURL);
    }

    public static long WTG_P_interact_get_user_id() {
        return InteractAccount.accountId;
    }

    public static String WTG_P_interact_get_login_token() {
        return InteractAccount.encodedToken;
    }

    /**
     * An account_id of 0 is ignored and nothing is stored. Otherwise the ids and raw token are
     * kept both in memory and in ConfigStore, a Base64 form of the encoded token is kept for
     * WTG_P_interact_get_login_token, and a login with the new token starts; its success arrives
     * through on_interact_login_success.
     */
    public static void on_intractable_create_account_auto(long account_id, long device_id, String token) {
        Log.e("EngineImport", "on_intractable_create_account_auto - account id: " + account_id);

        if (account_id != 0) {

            InteractAccount.accountId = account_id;
            InteractAccount.deviceId = device_id;
            InteractAccount.loginToken = token;
            InteractAccount.encodedToken = Base64.encodeToString(TokenEncoder.encode(token), Base64.DEFAULT);

            ConfigStore.putString(AppContext.getContext().getApplicationContext(), "token", token);
            ConfigStore.putLong(AppContext.getContext().getApplicationContext(), "account_id", account_id);
            ConfigStore.putLong(AppContext.getContext().getApplicationContext(), "device_id", device_id);

            // login
            EngineExport.interact_login_with_token(device_id, token);
        }

    }

    /**
     * Stores the account the same way as on_intractable_create_account_auto, marks the session as
     * logged in, then tells the engine the connection is up; name, group_id, wsSessionId and
     * status are not kept.
     */
    public static void on_interact_login_success(String name, long account_id, long group_id, String wsSessionId, int status, long device_id, String token) {
        Log.e("EngineImport", "on_interact_login_success");
        InteractAccount.accountId = account_id;
        InteractAccount.deviceId = device_id;
        InteractAccount.loginToken = token;
        InteractAccount.encodedToken = Base64.encodeToString(TokenEncoder.encode(token), Base64.DEFAULT);
        InteractAccount.pendingFlag = true;

        ConfigStore.putString(AppContext.getContext().getApplicationContext(), "token", token);
        ConfigStore.putLong(AppContext.getContext().getApplicationContext(), "account_id", account_id);
        ConfigStore.putLong(AppContext.getContext().getApplicationContext(), "device_id", device_id);

        EngineExport.WTG_interact_on_connection_changed(true);
    }

    public static void on_interact_login_failure(short reason) {
        Log.e("EngineImport", "on_interact_login_failure - " + reason);
        // The accountCreating check keeps repeated login failures from starting a second account
        // creation while one is still running.
        if (!InteractAccount.accountCreating)
            InteractAccount.createAccountAutomatically();
    }

    public static void on_interact_transport_error() {
        Log.e("EngineImport", "on_interact_transport_error");
        // Both flags drop before the engine is told, so WTG_P_interact_is_logged_in already
        // reports false when the engine reacts.
        InteractAccount.interactReady = InteractAccount.pendingFlag = false;
        EngineExport.WTG_interact_on_connection_changed(false);
    }

    public static void WTG_P_get_wenewa_app() {
        // Opens the store listing for a fixed package with a referrer parameter; without a market
        // handler it only logs.
        Uri uri = Uri.parse("market://details?id=com.example.appone&referrer=utm_source%3Dx-transfer");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            AppContext.getContext().startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Log.e("EngineImport", "WTG_P_get_wenewa_app - " + ex);
        }
    }

    public static void WTG_P_get_mhc_app() {
        // Same as WTG_P_get_wenewa_app, for a different fixed package.
        Uri uri = Uri.parse("market://details?id=com.example.apptwo&referrer=utm_source%3Dx-transfer");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            AppContext.getContext().startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Log.e("EngineImport", "WTG_P_get_mhc_app - " + ex);
        }
    }

    public static void WTG_P_save_file_to_media(String sSrcPath, int nFileType) {
    }

    public static void WTG_P_interact_permit_peer(long peerId, long account_id) {
        // The same grant value goes to EngineExport.create_permissions for both local and remote
        // contents.
        int grant_local_contents = 5;
        int grant_remote_contents = 5;
        EngineExport.create_permissions(peerId, account_id, grant_local_contents, grant_remote_contents);
    }

    /**
     * Starts the restore task for the type and keeps it in a field for WTG_P_cancel_import. For
     * messages, the current default SMS app and the file path are saved first;
     * WTG_P_open_messaging_app later reads the app back. If no default SMS app is set,
     * getDefaultSmsPackage returns null, the equals check gives false, and the task runs as if
     * this app were not the default.
     */
    public static void WTG_P_import_data(long nFileType, String sFilePath) {
        if (nFileType == FILE_TYPE_CONTACTS) {
            restoreContactsTask = new RestoreContactsTask(sFilePath);
            restoreContactsTask.execute();
        } else if (nFileType == FILE_TYPE_CALLLOGS) {
            restoreCallLogTask = new RestoreCallLogTask(sFilePath);
            restoreCallLogTask.execute();
        } else {
            String sDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
            ConfigStore.putString(AppContext.getContext().getApplicationContext(), "filePath", sFilePath);
            ConfigStore.putString(AppContext.getContext().getApplicationContext(), "defaultsms", sDefaultSmsApp);
            boolean isMyAppDefault = AppContext.getContext().getPackageName().equals(sDefaultSmsApp);
            DebugLog.log("SMS -  WTG_P_import_data ", "sDefaultSmsApp - " + sDefaultSmsApp);
            DebugLog.log("SMS -  WTG_P_import_data ", "sFilePath - " + sFilePath);
            restoreSMSOrMMS(nFileType, sFilePath, isMyAppDefault);
        }
    }

    /**
     * Any code other than FILE_TYPE_SMS restores MMS; the new task replaces the previous one in
     * its field.
     */
    public static void restoreSMSOrMMS(long nFileType, String sFilePath, boolean isMyAppDefault) {
        if (nFileType == FILE_TYPE_SMS) {
            restoreSMSTask = new SmsRestoreTask(sFilePath, isMyAppDefault);
            restoreSMSTask.execute();
        } else {
            restoreMMSTask = new MmsRestorer(sFilePath, isMyAppDefault);
            restoreMMSTask.execute();
        }
    }

    /**
     * Starts a fresh SMS restore that treats this app as the default SMS app; it overwrites
     * restoreSMSTask, so a later cancel reaches this task.
     */
    public static void resumeSMSTask(String sFilePath) {
        restoreSMSTask = new SmsRestoreTask(sFilePath, true);
        restoreSMSTask.execute();
    }

    public static String WTG_P_create_accessible_file(String sSrcPath) {
        return "";
    }

    public static String WTG_P_get_ssid() {
        // Every double quote is removed, e.g. a value "Home" wrapped in quotes comes back as Home.
        return NetworkInfo2.getSsid(AppContext.getContext()).replace("\"", "");
    }

    /**
     * Above API 28 with location off, tells the engine once that GPS is off and asks the activity,
     * as a UiListener, to prompt the user to enable location. Either way the screen's handler is
     * then started as server or client and peer discovery begins on a new thread, so discovery
     * does not wait for the prompt.
     */
    public static void WTG_P_wd_init(boolean asServer) {

        if (!gpsWarningShown) {
            if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) &&
                    !DeviceUtils.isLocationEnabled(AppContext.getContext()))
            {
                gpsWarningShown = true;
                EngineExport.WTG_wd_on_gps_status(false);
                listener = AppContext.getActivity();listener.enableLocation();
            }
        }

        new Thread(new Runnable() {
            public void run() {
                // This needs the screen's manager to be set (AppContext).
                AppContext.getWifiPeerHandler().start(asServer, AppContext.getActivity());
                AppContext.getWifiPeerHandler().discoverPeers();
            }
        }).start();
    }

    /**
     * True only when Wi-Fi Direct is not reported unavailable, the screen's handler is set, and
     * the device supports the feature; the handler check means a true answer implies WTG_P_wd_init
     * and WTG_P_wd_connect have a handler to use.
     */
    public static boolean WTG_P_wd_is_available() {

        if (NetworkInfo2.isWifiDirectUnavailable()) {
            return false;
        }

        if (AppContext.getWifiPeerHandler() == null) {
            return false;
        }

        return WifiDirectManager.isWifiDirectSupported(AppContext.getContext().getApplicationContext());
    }

    public static String WTG_P_get_ip_address() {
        return NetworkInfo2.getIpAddress(AppContext.getContext());
    }

    public static void WTG_P_wd_connect(String sMacAddress) {
        AppContext.getWifiPeerHandler().connect(sMacAddress);
    }

    /**
     * Rebuilds the folder lists on a worker thread: stops any old observer, seeds doc_paths, runs
     * the four MediaStore scans, hands all four lists to a new observer and starts it, then
     * reports success to the engine. Only doc_paths is cleared, so the image, video and audio
     * lists keep earlier entries and the contains checks in detect_content_paths keep them free of
     * duplicates.
     */
    public static void startDetectingContentPaths() {
        new Thread(new Runnable() {
            public void run() {

                // Stopped before replacement so the old instance no longer watches the folders.
                if (mediaFileObserver != null)
                    mediaFileObserver.stopWatching();

                mediaFileObserver = new MediaFileObserver();

                // always include the Documents and Download directories
                doc_paths.clear();
                // Seeded before the document scan so the contains check there keeps these two
                // folders from being added twice.
                doc_paths.add(DeviceUtils.getPublicDirectoryPath(Environment.DIRECTORY_DOCUMENTS));
                doc_paths.add(DeviceUtils.getPublicDirectoryPath(Environment.DIRECTORY_DOWNLOADS));

                detect_content_paths(FILE_TYPE_IMAGES);
                detect_content_paths(FILE_TYPE_VIDEOS);
                detect_content_paths(FILE_TYPE_AUDIO);
                detect_content_paths(FILE_TYPE_DOCS);

                if (mediaFileObserver != null) {
                    mediaFileObserver.addFilePaths(doc_paths);
                    mediaFileObserver.addFilePaths(image_paths);
                    mediaFileObserver.addFilePaths(video_paths);
                    mediaFileObserver.addFilePaths(audio_paths);
                    mediaFileObserver.startWatching();
                } else {
                    // Reached only if the observer is null, which the assignment just above rules
                    // out.
                    Timber.d("startDetectingContentPaths - mediaFileObserver is null");
                }

                EngineExport.WTG_xfer_on_detect_content_paths(true);
            }
        }).start();
    }

    /**
     * Queries MediaStore for one type and adds the parent folder of each row's file path to the
     * matching list, once. For example, /storage/emulated/0/DCIM/Camera/a.jpg adds
     * /storage/emulated/0/DCIM/Camera to image_paths, and a second photo in that folder adds
     * nothing. Any code other than images, videos and docs is scanned as audio.
     */
    public static void detect_content_paths(long filetype) {

        Uri uri = null;

        if (filetype == FILE_TYPE_IMAGES)
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (filetype == FILE_TYPE_VIDEOS)
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else if (filetype == FILE_TYPE_DOCS)
            uri = MediaStore.Files.getContentUri("external");
        else
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Images.Media.DATA names the _data column that every MediaStore table shares, so the same
        // projection serves all four types.
        String[] projection = {MediaStore.Images.Media.DATA};

        String selection = null;

        // For documents the Files table is limited to rows with MEDIA_TYPE_NONE, i.e. files not
        // classed as image, audio, video or playlist.
        if (filetype == FILE_TYPE_DOCS)
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        android.content.ContentResolver cr = AppContext.getContext().getApplicationContext().getContentResolver();

        // Documents pass a null projection, which returns all columns; _data is among them, so the
        // getColumnIndex lookup below still works.
        Cursor c = cr.query(
                uri,
                filetype == FILE_TYPE_DOCS ? null : projection,
                selection,
                null,
                null);

        if (c != null) {

            while (cancel_content_detection == false && c.moveToNext()) {

                String path = c.getString(c.getColumnIndex(projection[0]));


                if (path == null) {
                    continue;
                }

                int pos = path.lastIndexOf('/');

                if (pos == -1) {
                    continue;
                }

                String s = path.substring(0, pos);

                ArrayList<String> a = null;

                if (filetype == FILE_TYPE_IMAGES) {

                    if (image_paths.contains(s)) {
                        continue;
                    }

                    a = image_paths;

                } else if (filetype == FILE_TYPE_VIDEOS) {

                    if (video_paths.contains(s)) {
                        continue;
                    }

                    a = video_paths;

                } else if (filetype == FILE_TYPE_DOCS) {

                    // Matches by substring, so any folder under Android, app data, a hidden dot
                    // folder, LOST.DIR or a cache folder is skipped, e.g.
                    // /storage/emulated/0/.thumbnails.
                    if (s.contains("/Android") || s.contains("/data/data") || s.contains("/.") ||
                            s.contains("/LOST.DIR") || s.contains("/cache")) {
                        continue;
                    }

                    Log.e("Documents", s);

                    if (doc_paths.contains(s)) {
                        continue;
                    }

                    a = doc_paths;

                } else {

                    if (audio_paths.contains(s)) {
                        continue;
                    }

                    a = audio_paths;
                }

                // Every branch above either continues or sets a, so it is non-null here.
                a.add(s);
            }

            c.close();

        } // cursor != null

    }

    /**
     * Returns a copy of the list for the type as an array, and an empty array for any other code.
     * The lists are filled on the detection thread, so a call before
     * WTG_xfer_on_detect_content_paths may see only part of the result.
     */
    public static String[] WTG_P_get_content_paths(long filetype) {

        ArrayList<String> a = new ArrayList<String>();

        if (filetype == FILE_TYPE_IMAGES) {
            return image_paths.toArray(new String[0]);
        } else if (filetype == FILE_TYPE_VIDEOS) {
            return video_paths.toArray(new String[0]);
        } else if (filetype == FILE_TYPE_AUDIO) {
            return audio_paths.toArray(new String[0]);
        } else if (filetype == FILE_TYPE_DOCS) {
            return doc_paths.toArray(new String[0]);
        } else {
            return a.toArray(new String[0]);
        }

    }

    /**
     * Scans only when both read and write external storage access are granted; otherwise the
     * engine hears that detection failed, from a new thread just as the success report comes from
     * the worker thread.
     */
    public static void WTG_P_detect_content_paths() {

        Context context = AppContext.getContext().getApplicationContext();
        boolean nReadExternalStoragePermission = false;
        boolean nWriteExternalStoragePermission = false;

        nReadExternalStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        nWriteExternalStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (nReadExternalStoragePermission && nWriteExternalStoragePermission) {
            startDetectingContentPaths();
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    EngineExport.WTG_xfer_on_detect_content_paths(false);
                }
            });
            thread.start();
        }

    }

    public static void WTG_P_wd_disconnect() {
        // Returns quietly when no screen has set a handler.
        if (AppContext.getWifiPeerHandler() == null) return;
        AppContext.getWifiPeerHandler().stop(AppContext.getActivity());
    }

    public static void WTG_P_prevent_sleep(boolean bEnabled) {
        DeviceUtils.setKeepAwake(bEnabled);
    }

    /**
     * Writes a JSON array of the non-system installed apps, each with its label, package name and
     * APK source path, to the file DeviceUtils.getFilePath gives for "apps.json", and returns that
     * File. An entry that fails to build is dropped; IO errors are logged and the File is still
     * returned, so its content may be incomplete.
     */
    public static File getInstalledAppsList() {
        JSONArray list = new JSONArray();
        PackageManager pm = AppContext.getContext().getPackageManager();
        //get a list of installed apps.
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        for (int i = 0; i < packs.size(); i++) {
            JSONObject obj = new JSONObject();

            PackageInfo p = packs.get(i);
            if (isSystemPackage(p)) {
                continue;
            }
            String appName = p.applicationInfo.loadLabel(pm).toString();
            String packageName = p.applicationInfo.packageName;
            Drawable icon = p.applicationInfo.loadIcon(pm);
            String sourcePath = p.applicationInfo.sourceDir;

            try {
                obj.put("name", appName);
                obj.put("package", packageName);
                obj.put("path", sourcePath);
                list.put(obj);
            } catch (JSONException e) {
                Log.e("APPS LIST", "failed to make json obj" + e.toString());
            }
        }

        String path = DeviceUtils.getFilePath("apps.json");
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(list.toString().getBytes());
        } catch (IOException e) {
            Log.e("APPS LIST", "file handling exception" + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("APPS LIST", "file handling exception" + e.toString());
                }
            }
        }
        return file;
    }

    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        // FLAG_SYSTEM is set for apps on the system image, including preinstalled apps that were
        // later updated, so all of them count as system here.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true : false;
    }

}
