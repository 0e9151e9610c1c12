package com.dortatix.framework.services.debuglogger;

import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.cloudstorage.CloudStorage;
import com.dortatix.framework.services.logging.Logging;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.debuglog.DebugDbHelper;
import app.res.ids.promise.Promise;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes debug logging functionality and provides service method mappings.
 *
 */
public class DebugLogger extends Service {

    /** The debuglogger cloud storage access key id.*/
    public static final String ACCESS_KEY_ID = "";
    /** The debuglogger cloud storage secret key.*/
    public static final String SECRET_KEY = "";
    /** The debuglogger bucket name.*/
    public static final String BUCKET_NAME = "mce-debug-field-logs/3G";
    /** The zip max files. */
    public static final int ZIP_MAX_FILES = 10;
    /** The zip expiration time, in hours. */
    public static final int ZIP_EXPIRATION_TIME = 24;
    /** The cache folder to keep all zip files. */
    public File mCacheFolder;
    /** The outbox folder to temporally keep ziped merged files before sending to cloudstorage. */
    public File mOutboxFolder;

    /**
     * Initializes the logs database.
     */
    private void initializeDatabase() {
        Logger.context = mContext;

        // Number of cores.
        int core_number = Runtime.getRuntime().availableProcessors();

        // Core and maximum size are equal, so the pool stays at twice the processor count; the
        // queue is unbounded, so extra tasks wait rather than being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core_number * 2, core_number * 2, 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Check if debug database exceeds 20,000,000 bytes. If so, zip it and delete it.
        File dbFile = Logger.context.getDatabasePath("debug.db");

        // The threshold is 20,000,000 bytes. The database is deleted only when zipping returned a
        // path, so a failed zip never loses the logs.
        if (dbFile.length() > 20000000) {
            File cacheDir = mContext.getCacheDir();

            File logsDir = new File(cacheDir, "Logs");

            // Copy DB to a Zip file inside cache folder
            String absLogDir = logsDir.getAbsolutePath();
            String[] dbFilePath = new String[] {dbFile.getPath()};
            String dbZip = Logger.zip(dbFilePath, absLogDir);

            if (dbZip != null) {
                // Deleting before the helper below opens the database lets the next step start
                // from a new, empty file.
                dbFile.delete();
            }
        }

        DebugDbHelper debugDbHelper = new DebugDbHelper(Logger.context);

        debugDbHelper.getWritableDatabase();

        File outboxDir = new File(mContext.getCacheDir(), "Outbox");

        Log.v("Outbox", Arrays.toString(outboxDir.list()));
    }

    /**
     * Builds the final string including all tags and logs inside JSONArray and joins everything with
     * the message provided.
     * @param msg The string containing the message to be added to the log
     * @param tags The JSONArray containing the array of tags to be added to the log
     * @return The log formatted.
     */
    private String buildLog(String msg, JSONArray tags) {
        StringBuilder logBuilder = new StringBuilder();

        for (int i = 0; i < tags.length(); i++) {
            try {
                logBuilder.append("[");
                logBuilder.append(tags.getString(i));
                logBuilder.append("]");
            } catch (JSONException e) {
                Logger.error(MessageFormatter.withThrowable(e, MessageFormatter.start(
                        "[DebugLogger] buildLog - Exception while trying to parse tag ")));
            }
        }

        logBuilder.append(msg);

        return logBuilder.toString();
    }

    /**
     * Delete zip files older than the expiration time and the ones exceeding the max number of zip files.
     * @param files The files list.
     */
    private void deleteOldZips(String[] files) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String date;
        Date dt;
        long logTime;

        long nowTime = new Date().getTime();

        // DELETE OLD ZIPS
        for (String file : files) {
            try {
                // File names are expected to be an ISO-like UTC timestamp followed by a
                // four-character extension, such as "2020-01-01T10:00:00Z.zip"; other names fail
                // to parse, are logged and are skipped.
                date = file.substring(0, file.length() - 4);
                dt = dateFormat.parse(date);
                logTime = dt.getTime();

                long diff = nowTime - logTime;

                long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

                // A file exactly 24 whole hours old is kept here and also left out of today's
                // files, since that check requires strictly less than 24.
                if (diffHours > ZIP_EXPIRATION_TIME) {
                    File f = new File(mCacheFolder, file);

                    f.delete();
                }
            } catch (ParseException e) {
                Logger.error(MessageFormatter.start("[DebugLogger] deleteOldZips - Exception while trying " +
                        "to parse date ").append(e.toString()).toString());
            }
        }

        // DELETE OLD ZIPS EXCEEDING MAX LIMIT NUMBER
        String[] cacheFiles = mCacheFolder.list();

        if (cacheFiles.length > ZIP_MAX_FILES) {
            // Everything after the first ten entries is removed. Entries are taken in listing
            // order, which is not guaranteed to be oldest first.
            for (int i = ZIP_MAX_FILES; i < cacheFiles.length; i++) {
                File zipFile = new File(mCacheFolder, cacheFiles[i]);

                zipFile.delete();
            }
        }
    }

    /**
     * Gets the log files from today.
     * @param files The files list.
     * @return The list of today's files.
     */
    private List<String> getFilesFromToday(String[] files) {
        List<String> todayFiles = new ArrayList<String>();
        String date;
        Date dt;
        long logTime;

        // The format has no time zone set, so the trailing 'Z' is only literal text and the
        // timestamp is read in the device's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        long nowTime = new Date().getTime();

        for (String file : files) {
            try {
                date = file.substring(0, file.length() - 4);
                dt = dateFormat.parse(date);

                logTime = dt.getTime();

                long diff = nowTime - logTime;
                long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

                // toHours truncates, so 23 hours 59 minutes counts as 23 and is included.
                if (diffHours < ZIP_EXPIRATION_TIME) {
                    todayFiles.add(new File(mCacheFolder, file).getAbsolutePath());
                }
            } catch (ParseException e) {
                Logger.error(MessageFormatter.start("[DebugLogger] getFilesFromToday - " +
                        "Exception while trying to parse date ").append(e.toString()).toString());
            }
        }

        return todayFiles;
    }

    /**
     * Prints a debug message.
     * @param msg The string containing the message to be added to the log
     * @param tags The JSONArray containing tags to be added to the log
     */
    public Promise debug(String msg, JSONArray tags) {
        Logger.debug(buildLog(msg, tags), new Object[]{tags});
        return Promise.resolved(null);
    }

    /**
     * Prints an error message.
     * @param msg The string containing the message to be added to the log
     * @param tags The JSONArray containing tags to be added to the log
     */
    public Promise error(String msg, JSONArray tags) {
        Logger.error(buildLog(msg, tags), new Object[]{tags});
        return Promise.resolved(null);
    }

    /**
     * Prints an info message.
     * @param msg The string containing the message to be added to the log
     * @param tags The JSONArray containing tags to be added to the log
     */
    public Promise info(String msg, JSONArray tags) {
        Logger.info(buildLog(msg, tags), (Object) tags);
        return Promise.resolved(null);
    }

    /**
     * Sets the service internal name.
     */
    @Override
    public void setServiceName() {
        mServiceName = "debugLogger";
    }

    /**
     * Initializes the service.
     * @return A resolved promise.
     */
    @Override
    public Promise internalServiceInitialize() {
        final File cacheDir = mContext.getCacheDir();
        String cacheRelativeDir = cacheDir.getPath();

        mCacheFolder = new File(cacheRelativeDir, "Logs");
        mOutboxFolder = new File(cacheRelativeDir, "Outbox");
        initializeDatabase();

        // list() returns null when the folder does not exist, so the null check must come before
        // the length check.
        if (mCacheFolder.list() != null && mCacheFolder.list().length > 0) {
            deleteOldZips(mCacheFolder.list());
        }

        if (mOutboxFolder.list() != null && mOutboxFolder.list().length > 0) {
            CloudStorage cs = (CloudStorage) ServiceManager.getService("cloudStorage");

            // Outbox files are left in place when no cloud storage service is registered and are
            // retried on the next initialization.
            if (cs != null) {
                String[] files = mOutboxFolder.list();

                for (int i = 0; i < files.length; i++) {
                    // Each file is deleted only after its upload reports "transferred", so a
                    // failed upload is sent again on the next start.
                    sendFile(new File(mOutboxFolder, files[i]).getAbsolutePath());
                }
            }
        }

        return Promise.resolved(true);
    }

    /**
     * Sets service methods.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.LOG, "log");
        mServiceMethodsMap.put(IPC.protocol.request.ERROR, "error");
        mServiceMethodsMap.put(IPC.protocol.request.WARNING, "warning");
        mServiceMethodsMap.put(IPC.protocol.request.DEBUG, "debug");
        mServiceMethodsMap.put(IPC.protocol.request.INFO, "info");
        mServiceMethodsMap.put(IPC.protocol.request.SEND_LOGS, "sendLogs");

        mNativeMethodParamNames.put("log", new String[]{"msg", "tags"});
        mNativeMethodParamNames.put("warning", new String[]{"msg", "tags"});
        mNativeMethodParamNames.put("error", new String[]{"msg", "tags"});
        mNativeMethodParamNames.put("debug", new String[]{"msg", "tags"});
        mNativeMethodParamNames.put("info", new String[]{"msg", "tags"});
        mNativeMethodParamNames.put("sendLogs", new String[]{});

        mNativeMethodParamTypes.put("log", new Class[]{String.class, JSONArray.class});
        mNativeMethodParamTypes.put("error", new Class[]{String.class, JSONArray.class});
        mNativeMethodParamTypes.put("warning", new Class[]{String.class, JSONArray.class});
        mNativeMethodParamTypes.put("debug", new Class[]{String.class, JSONArray.class});
        mNativeMethodParamTypes.put("info", new Class[]{String.class, JSONArray.class});
        mNativeMethodParamTypes.put("sendLogs", new Class[]{});
    }

    /**
     * Prints a remote warning message.
     * @param msg The string containing the message to be added to the log
     * @param tags The JSONArray containing tags to be added to the log
     */
    public Promise warning(String msg, JSONArray tags) {
        Logger.warning(buildLog(msg, tags));
        return Promise.resolved(null);
    }

    /**
     * Builds a log message without printing it.
     * @param msg The string containing the message to be added to the log
     * @param tags The JSONArray containing tags to be added to the log
     */
    public Promise log(String msg, JSONArray tags) {
        buildLog(msg, tags);
        return Promise.resolved(null);
    }

    /**
     * Uploads a file through CloudStorage and deletes it once transferred.
     * @param path The absolute path of the file to send
     * @return A promise that resolves with the transfer result
     */
    public Promise sendFile(final String path) {
        final Promise pr = new Promise();

        Logging logging = (Logging) ServiceManager.getService("logging");
        CloudStorage cloudStorage = (CloudStorage) ServiceManager.getService("cloudStorage");

        // Without cloud storage the returned promise is never settled, so callers waiting on it
        // get no result.
        if (cloudStorage != null) {
            final String key = "";
            final String fileType = "";
            String bucketName = BUCKET_NAME;

            cloudStorage.sendFile(path, bucketName, key, fileType).ifPresent(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object result) {
                    JSONObject jsonResult = (JSONObject) result;

                    try {
                        // A missing "name" field throws here; the error is logged and the promise
                        // stays unsettled.
                        if (jsonResult.getString("name").equals("transferred")) {
                            File pathFile = new File(path);

                            pathFile.delete();
                        }

                        pr.resolve(jsonResult);
                    } catch (JSONException e) {
                        Logger.error(MessageFormatter.withThrowable(e, MessageFormatter.start(
                                "[DebugLogger] buildLog - Exception while trying to parse result ")));
                    }
                }
            });
        }

        return pr;
    }

    /**
     * Zips the debug database together with today's log zips into the outbox folder and sends the result
     * through CloudStorage.
     * @return A promise that resolves once the logs have been sent
     */
    public Promise sendLogs() {
        final Promise pr = new Promise();

        // Zipping runs on its own thread so the caller is not blocked; the returned promise
        // settles only after an upload succeeds.
        Thread logsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dbFile = mContext.getDatabasePath("debug.db");

                    // The database zip is written into the logs cache folder, so it is also picked
                    // up by the age and count cleanup later.
                    String dbZipPath = Logger.zip(new String[]{dbFile.getPath()}, mCacheFolder.getAbsolutePath());

                    if (dbZipPath != null) {
                        // The database zip was just created in this folder and may already appear
                        // in this list, which would add it twice, once here and once below.
                        List<String> todayLogs = getFilesFromToday(mCacheFolder.list());

                        todayLogs.add(dbZipPath);

                        String zipFilesPath = Logger.zip(todayLogs.toArray(new String[0]),
                                mOutboxFolder.getAbsolutePath());

                        // When the outbox zip fails, a null path is passed on, and any failure
                        // there is caught by the handler below.
                        Promise send = sendFile(zipFilesPath);

                        send.ifPresent(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object result) {
                                JSONObject jsonResult = new JSONObject();

                                try {
                                    jsonResult.put("name", "logSent");
                                    pr.resolve(jsonResult);
                                } catch (JSONException e) {
                                    Logger.error(MessageFormatter.withThrowable(e, MessageFormatter.start(
                                            "[DebugLogger] sendLogs Exception: ")));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.error(MessageFormatter.withThrowable(e, MessageFormatter.start(
                            "[DebugLogger] sendLogs Exception: ")));
                }
            }
        });

        logsThread.start();

        return pr;
    }
}
