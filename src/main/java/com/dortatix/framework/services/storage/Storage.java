/*
 * Exposes device storage, app usage and file-manager features as a named service whose request
 * keys map to public methods, each returning a Promise. Content statistics flow from
 * getStorageContentList through queryContentByEnum, which picks a MediaStore collection and
 * filter. They then pass to queryFilesFromDevice, which adds the volume condition and runs the
 * query, and to countFilesAndSumSize, which totals the cursor and closes it. App statistics come
 * from UsageStatsManager and StorageStatsManager, with a reflective per-package observer path for
 * cache sizes below Android O. The open methods launch system activities and settle their promise
 * when the activity returns or when no activity can take the intent.
 */
package com.dortatix.framework.services.storage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dortatix.framework.services.Service;
import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.storage.StorageInfo;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs independently and creates its own Promise; the only shared state is the
 * inherited context and the maps filled by setServiceMethodsMap.
 */
public class Storage extends Service {

    /**
     * Callers send ordinals, not names: Internal is 0 and External is 1, so reordering the
     * constants changes what incoming indices mean.
     */
    public enum StorageType {Internal, External}

    /**
     * Also addressed by ordinal (Audio 0 through Temporary 4); queryContentByEnum has no case for
     * Temporary, so that index yields a null cursor and counts of zero.
     */
    public enum ContentType {Audio, Image, Video, Documents, Temporary}

    @Override
    public void setServiceName() {
        // The name under which this service is registered and addressed.
        this.mServiceName = "storage";
    }

    @Override
    public void setServiceMethodsMap() {
        // Each request key is bound to the name of the method invoked for it, and that name must
        // match a public method here exactly.
        mServiceMethodsMap.put(IPC.request.GET_STORAGE_CONTENT_LIST, "getStorageContentList");
        mServiceMethodsMap.put(IPC.request.GET_LAST_USED_APPS_LIST, "getLastUsedAppsList");
        mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_GALLERY, "openDeviceGallery");
        mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_FILE_MANAGER, "openDeviceFileManager");
        mServiceMethodsMap.put(IPC.request.IS_SDCARD_INSERTED, "isSdCardInserted");
        mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_FILE_MANAGER_AUDIO, "openFileManagerAudio");
        mServiceMethodsMap.put(IPC.request.GET_CACHE_SIZE, "getCacheSize");

        // Parameter names are listed in the same order as the method's arguments; the caller's
        // named values are presumably matched to positions through this order.
        mNativeMethodParamNames.put("getStorageContentList", new String[]{"storageTypes", "contentTypes"});
        mNativeMethodParamNames.put("getLastUsedAppsList", new String[]{});
        mNativeMethodParamNames.put("openDeviceGallery", new String[]{});
        mNativeMethodParamNames.put("openDeviceFileManager", new String[]{});
        mNativeMethodParamNames.put("isSdCardInserted", new String[]{});
        mNativeMethodParamNames.put("openFileManagerAudio", new String[]{});

        // Types line up position by position with the names above and with the method signature,
        // so both arrays must change together with the method.
        mNativeMethodParamTypes.put("getStorageContentList", new Class[]{JSONArray.class, JSONArray.class});
        mNativeMethodParamTypes.put("getLastUsedAppsList", new Class[]{});
        mNativeMethodParamTypes.put("openDeviceGallery", new Class[]{});
        mNativeMethodParamTypes.put("openDeviceFileManager", new Class[]{});
        mNativeMethodParamTypes.put("isSdCardInserted", new Class[]{});
        mNativeMethodParamTypes.put("openFileManagerAudio", new Class[]{});
    }

    public Promise getStorageContentList(final JSONArray storageTypes, final JSONArray contentTypes) {
        Promise promise = new Promise();
        // Without read access to external storage (all-files access since Android 13, where the
        // storage permission can't be had) the MediaStore queries cannot see the files, so the
        // request is rejected before any query runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? !PermissionManager.hasManageExternalStoragePermission()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("missingPermission");
            return promise;
        }

        JSONObject result = new JSONObject();
        StorageType[] storageTypesArray = StorageType.values();
        ContentType[] contentTypesArray = ContentType.values();

        // The result is nested by the caller's own indices, for example storageTypes [0] with
        // contentTypes [1, 2] gives {"0": {"1": {...}, "2": {...}}}, each inner object holding
        // quantity and size.
        int limitStorageTypes = storageTypes.length();
        int limitContentTypes = contentTypes.length();

        // An index outside an enum's range or a non-integer entry throws here; the single catch
        // ends both loops, and the promise still resolves with whatever entries were already
        // added.
        try {
            int i, j;

            for (i = 0; i < limitStorageTypes; i++) {

                int storageTypeIndex = storageTypes.getInt(i);
                JSONObject multipleResults = new JSONObject();

                for (j = 0; j < limitContentTypes; j++) {

                    int contentTypeIndex = contentTypes.getInt(j);
                    // countFilesAndSumSize closes the cursor, so each storage and content pair
                    // issues its own fresh query.
                    multipleResults.put(String.valueOf(contentTypeIndex), countFilesAndSumSize(queryContentByEnum(mContext, storageTypesArray[storageTypeIndex], contentTypesArray[contentTypeIndex])));
                }

                result.put(String.valueOf(storageTypeIndex), multipleResults);
            }

        } catch (Exception e) {
            Logger.error("[Storage] (getStorageContentList) Exception: " + e);

        }

        promise.resolve(result);
        return promise;
    }

    /**
     * Takes ownership of the cursor and always closes it, so the caller must not read it
     * afterwards; a null cursor yields {"quantity": 0, "size": 0}.
     */
    public static JSONObject countFilesAndSumSize(Cursor cursor) {
        long sum = 0;
        int quantity = 0;
        JSONObject result = new JSONObject();

        try {
            if (cursor != null) {
                int sizeColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                // The count comes from getCount rather than from the loop, so rows are still
                // counted when the SIZE column is absent and only the size stays 0.
                quantity = cursor.getCount();

                if (sizeColumnIndex > -1) {
                    while (cursor.moveToNext()) {
                        // Sizes are summed in a long so totals across many large media files do
                        // not wrap as an int would.
                        sum += cursor.getLong(sizeColumnIndex);
                    }
                }
            }

            result.put("quantity", quantity);
            result.put("size", sum);

        } catch (JSONException e) {
            Logger.error("[Storage] (countFilesAndSumSize) Exception: " + e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    public Promise getLastUsedAppsList() {
        Promise promise = new Promise();
        JSONObject app;
        JSONArray listOfApps = new JSONArray();
        PackageManager pm = mContext.getPackageManager();
        try {
            // Below Lollipop MR1 the usage-stats query is not used and the request is rejected
            // straight away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                promise.reject(null);
                return promise;
            }
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            // Storage statistics need Android O; below it the manager stays null and app entries
            // get no "size" key.
            StorageStatsManager storageStatsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE) : null;
            if (mUsageStatsManager != null) {

                // The window starts on January 1 of a fixed year, keeping today's time of day, and
                // ends now, so usage is aggregated over everything since then.
                Calendar timeFrom = Calendar.getInstance();
                timeFrom.set(Calendar.DAY_OF_MONTH, 1);
                timeFrom.set(Calendar.MONTH, 0);
                timeFrom.set(Calendar.YEAR, 2017);
                Map<String, UsageStats> map = mUsageStatsManager.queryAndAggregateUsageStats(timeFrom.getTimeInMillis(), System.currentTimeMillis());
                Set<String> set = map.keySet();

                if (!map.isEmpty()) {
                    for (String application : set) {
                        app = new JSONObject();
                        try {

                            // System apps are left out; every other package with recorded usage
                            // becomes one entry of packageName, label and lastUsed time.
                            if (!ApplicationUtils.isSystemApp(mContext, application)) {

                                long lastTimeUsed = map.get(application).getLastTimeUsed();
                                app.put("packageName", application);
                                app.put("label", ApplicationUtils.GetPackageLabel(mContext, application));
                                app.put("lastUsed", lastTimeUsed);

                                try {
                                    ApplicationInfo ai = pm.getApplicationInfo(application, 0);
                                    if (ai != null && storageStatsManager != null) {
                                        StorageStats storageStats = storageStatsManager.queryStatsForUid(ai.storageUuid, ai.uid);
                                        // Size is the sum of code, data and cache bytes for the
                                        // app's uid on the volume its storageUuid names.
                                        app.put("size", storageStats.getAppBytes() + storageStats.getDataBytes() + storageStats.getCacheBytes());
                                    }

                                } catch (PackageManager.NameNotFoundException e) {
                                    // A package that cannot be resolved is still listed, only
                                    // without a size.
                                    Logger.error("[Storage] (getLastUsedAppsList) failed to put app SIZE in result: " + e);
                                }
                                listOfApps.put(app);
                            }

                        } catch (Exception e) {
                            // A failure for one package drops just that entry, since the put into
                            // listOfApps is skipped, and the loop goes on.
                            Logger.error("[Storage] (getLastUsedAppsList) failed to put app stats in result: " + e);

                        }
                    }
                }

            } else {
                promise.reject(null);
            }
        } catch (Exception e) {
            Logger.error("[Storage] (getLastUsedAppsList) Exception: " + e);
            promise.reject(null);
        }

        promise.resolve(listOfApps);
        return promise;
    }

    /**
     * From Android O the stats are gathered synchronously; below it the promise settles later,
     * from the observer callbacks of the reflective path.
     */
    public Promise getCacheSize() {
        Promise promise = new Promise();
        PackageManager packageManager = mContext.getPackageManager();
        // Every installed application is included, system ones too, unlike getLastUsedAppsList.
        List<ApplicationInfo> installedAppsInfo = packageManager.getInstalledApplications(0);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                promise.resolve(getAppsStatsOnNewVersion(installedAppsInfo));
            } else {
                getAppsStatsOnOldVersion(packageManager, installedAppsInfo, new OnGetAppsStatsListener() {
                    @Override
                    public void onGetStats(JSONArray stats) {
                        promise.resolve(stats);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Logger.error("[Storage] (onFailure) Exception " + e);
                        promise.reject(null);
                    }
                });
            }

        } catch (Exception e) {
            Logger.error("[Storage] (getCacheSize) Exception " + e);
            promise.reject(null);
        }

        return promise;

    }

    @SuppressLint("NewApi")
    private JSONArray getAppsStatsOnNewVersion(List<ApplicationInfo> installedAppsInfo) {
        JSONArray j = new JSONArray();
        StorageStatsManager storageStatsManager = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
        try {
            for (ApplicationInfo applicationInfo : installedAppsInfo) {
                // The storage volume id is looked up again by package name and paired with the uid
                // from the listed info for the stats query.
                UUID appStorage = mContext.getPackageManager().getApplicationInfo(applicationInfo.packageName, 0).storageUuid;
                StorageStats storageStats = storageStatsManager.queryStatsForUid(appStorage, applicationInfo.uid);
                long cacheSize = storageStats.getCacheBytes();
                j.put(getPackageAndCacheSizeJsonObject(applicationInfo.packageName, cacheSize));
            }

        } catch (Exception e) {
            Logger.error("[Storage] (getAppsStatsOnNewVersion) Exception " + e);

        }
        return j;
    }

    /**
     * Starts one asynchronous size request per app and reports through callback once results for
     * every app have arrived.
     */
    private void getAppsStatsOnOldVersion(PackageManager packageManager, final List<ApplicationInfo> apps, OnGetAppsStatsListener callback) {
        final OnGetAppsStatsListener onGetStatsListener = callback;
        final JSONArray jsonArray = new JSONArray();
        try {
            for (final ApplicationInfo app : apps) {
                // hidden API, reached through reflection
                final Method getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                // The observer is called back later, so the loop finishes before any result
                // arrives and entries land in completion order, not list order.
                getPackageSizeInfo.invoke(packageManager, app.packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        try {
                            long cacheSize = pStats.cacheSize;
                            jsonArray.put(getPackageAndCacheSizeJsonObject(app.packageName, cacheSize));
                            // Completion is detected by count: with three apps, onGetStats fires
                            // when the third result is added, passing the full array.
                            if (jsonArray.length() == apps.size()) {
                                onGetStatsListener.onGetStats(jsonArray);
                            }

                        } catch (Exception e) {
                            Logger.error("[Storage] (onGetStatsCompleted) Exception " + e);
                            // A failure in any single result is reported through onFailure, which
                            // in getCacheSize rejects the promise.
                            onGetStatsListener.onFailure(e);
                        }
                    }
                });
            }


        } catch (Exception e) {
            Logger.error("[Storage] (getAppsStatsOnOldVersion) Exception " + e);
            // A failure in looking up or invoking the method ends the loop and is reported once
            // through onFailure.
            onGetStatsListener.onFailure(e);
        }

    }

    /**
     * Builds the per-app element shared by both cache-size paths, so entries look the same
     * whatever the Android version.
     */
    private JSONObject getPackageAndCacheSizeJsonObject(String packageName, long cacheSize) throws JSONException {
        JSONObject appObject = new JSONObject();
        appObject.put("packageName", packageName);
        appObject.put("cacheSize", cacheSize);
        return appObject;
    }


    public Promise isSdCardInserted() {
        Promise promise = new Promise();
        StorageInfo externalStorage = new StorageInfo(mContext);
        JSONObject sdCardInfo = externalStorage.GetSDCardInfo();
        // Missing or non-boolean "Present" data counts as no card.
        promise.resolve(sdCardInfo.optBoolean("Present", false));
        return promise;
    }

    public Promise openDeviceFileManager() {
        Promise promise = new Promise();
        Intent i;
        // On one manufacturer's devices its own file manager package is launched with its launch
        // action; that action is set only when the package has a launch intent.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            i = mContext.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
            if (i != null) {
                i.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
            }
        } else {
            // All other devices (Google's and other OEMs):
            i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setType("*/*");
        }
        // The promise is rejected when no activity can take the intent; otherwise it resolves once
        // the launched activity returns, whatever its result code.
        if (ActivityForResult.isIntentWorks(mContext, i)) {
            // FLAG_ACTIVITY_MULTIPLE_TASK makes the file manager open as a separate task rather
            // than reusing an existing one.
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            ActivityForResult.startActivityForResult(mContext, i, new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int resultCode, Intent data) {
                    promise.resolve(null);
                }
            });
        } else {
            promise.reject(null);
        }
        return promise;
    }

    public Promise openFileManagerAudio() {
        Promise promise = new Promise();


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String[] mimeTypes = {"audio/wav", "audio/mp3", "audio/m4a", "audio/mpeg", "audio/aac", "audio/ogg", "audio/midi"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        if (ActivityForResult.isIntentWorks(mContext, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int resultCode, Intent data) {
                    // Only the return from the activity is signalled; the result code and any
                    // returned data are ignored.
                    promise.resolve(null);
                }
            });
        } else {
            promise.reject(null);
        }
        return promise;

    }

    public Promise openDeviceGallery() {
        Promise promise = new Promise();
        try {
            // makeMainSelectorActivity builds a main launch intent with a selector for the gallery
            // category, so whichever app handles that category opens.
            Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
            if (ActivityForResult.isIntentWorks(mContext, intent)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int resultCode, Intent data) {
                        promise.resolve(null);
                    }
                });
            } else {
                promise.reject(null);
            }

        } catch (Exception e) {
            Logger.error("[Storage] (launchDeviceGallery) Exception: " + e);
            promise.reject(null);

        }

        return promise;

    }

    /**
     * On Android Q and newer the projection gains VOLUME_NAME at index 2, which
     * queryFilesFromDevice filters on; older versions filter on the DATA path at index 0.
     */
    public Cursor queryContentByEnum(Context context, StorageType storageType, ContentType contentType) {
        boolean isAboveApi_29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String[] projection = isAboveApi_29 ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.VOLUME_NAME} :
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
        try {
            switch (contentType) {
                case Audio:

                    // Audio, image and video each query their own media collection with no extra
                    // filter, so only the volume condition applies.
                    return queryFilesFromDevice(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.MediaColumns.DATA + " ASC",
                            storageType == StorageType.Internal, true);

                case Image:

                    return queryFilesFromDevice(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.MediaColumns.DATA + " ASC",
                            storageType == StorageType.Internal, true);

                case Video:

                    return queryFilesFromDevice(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.MediaColumns.DATA + " ASC",
                            storageType == StorageType.Internal, true);
                case Documents:
                    // Documents come from the general files collection, limited by file extension
                    // through buildSelectionForExtension.
                    return queryFilesFromDevice(context, MediaStore.Files.getContentUri("external"), projection,
                            buildSelectionForExtension(Arrays.asList(new String[]{"pdf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt",
                                    "html", "rtx", "rtf", "txt"})), MediaStore.MediaColumns.DATA + " ASC",
                            storageType == StorageType.Internal, true);
            }

        } catch (Exception e) {
            Logger.error("[Storage] (queryContentByEnum) Exception: " + e);

        }
        // Reached for Temporary, which has no case, and when a query throws; countFilesAndSumSize
        // treats null as zero files.
        return null;
    }

    /**
     * Returns an open cursor that the caller must close, or null if the query throws; internal
     * picks the primary volume and otherwise every other volume.
     */
    public Cursor queryFilesFromDevice(Context context, Uri contentUri, String[] projection, String selection, String sortOrder, boolean internal, boolean useSelection) {

        String[] selectionArgs;
        boolean isAboveApi_29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        Cursor cursor = null;
        try {
            // Internal matches the primary volume and, when a filter exists, also skips paths
            // under /system; the caller's filter is bracketed so its ORs cannot break out of the
            // ANDs.
            if (internal) {
                if (selection != null)
                    selection = projection[isAboveApi_29 ? 2 : 0] + " LIKE ? AND NOT " + projection[0] + " LIKE '/system/%' AND (" + selection + ")";
                else
                    selection = projection[isAboveApi_29 ? 2 : 0] + " LIKE ? ";

            } else {
                // External is the negation of the same volume test, so on Q and newer it is every
                // volume not named external_primary.
                if (selection != null)
                    selection = projection[isAboveApi_29 ? 2 : 0] + " NOT LIKE ? AND (" + selection + ")";
                else
                    selection = projection[isAboveApi_29 ? 2 : 0] + " NOT LIKE ? ";

            }

            // On Q and newer the argument is the primary volume name; before Q it is a path
            // pattern, so a primary root of /storage/emulated/0 gives "%/storage/emulated/0%",
            // matched against DATA.
            if (isAboveApi_29) {
                selectionArgs = new String[]{"external_primary"};
            } else {
                selectionArgs = new String[]{"%" + Environment.getExternalStorageDirectory().getAbsolutePath() + "%"};
            }

            // With useSelection false both the selection and its argument are dropped and the
            // whole collection is returned; every caller here passes true.
            cursor = context.getContentResolver().query(contentUri, projection, useSelection ? selection : null, useSelection ? selectionArgs : null, sortOrder);

        } catch (Exception e) {
            Logger.error("[Storage] (queryFilesFromDevice) Exception: " + e);
        }
        return cursor;
    }

    /**
     * Joins one suffix test per extension with OR, so ["pdf", "csv"] gives "_data LIKE '%.pdf' OR
     * _data LIKE '%.csv'".
     */
    public String buildSelectionForExtension(List<String> allowedExtensions) {
        StringBuilder selection = new StringBuilder();

        for (String ext : allowedExtensions) {
            // The column is written as _data, the same column the projection names as DATA, and
            // extensions are inserted into the SQL text unescaped.
            String condition = "_data LIKE '%." + ext + "'";
            if (selection.length() == 0) {
                selection.append(condition);
            } else {
                selection.append(" OR ").append(condition);
            }
        }

        if (selection.length() > 0) {
            return selection.toString();
        } else {
            // no extensions, no selection
            return null;
        }
    }

    /**
     * Callback for the reflective cache-size path: onGetStats delivers the full array once every
     * app has reported, and onFailure passes on the exception that stopped collection.
     */
    public interface OnGetAppsStatsListener {
        void onGetStats(JSONArray stats);

        void onFailure(Exception e);

    }
}
