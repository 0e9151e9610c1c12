/*
 * Runs a framework service that installs, updates and indexes web-app packages kept under the
 * app's private "applications" folder, and also answers questions about installed Android apps and
 * device security. Initialization scans that folder for package.json files and fills the packages
 * map, keyed by each package's declared name. installApp, applyChanges and refreshPackageInfo keep
 * that map in step with the files on disk. Installs and updates run as download, then zip
 * extraction, then descriptor and map updates. downloadFile and extractFolder each block the
 * calling thread on a single-thread executor before settling their promises.
 */
package com.dortatix.framework.services.packagemanager;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;
import com.dortatix.framework.services.transfer.filetype.FileTypeUtils;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageManager extends Service {

    /**
     * Name of the per-package descriptor file kept beside package.json in each package's base
     * folder; readPackageInfo parses it into pkgDescriptor and updatePackageDescriptor overwrites
     * it.
     */
    public static final String MCE_PACKAGE_DESC_FILENAME = "mcepackagedesc";

    /**
     * Chunk size in bytes used when copying a download to disk; zip extraction uses its own
     * 2048-byte buffer instead.
     */
    public final int BUFFER_SIZE = 4096;
    public final String SERVICE_TAG =  PackageManager.class.getSimpleName();
    /**
     * Absolute path of the packages root: filesDir plus "/applications". It stays null until
     * internalServiceInitialize runs, so every install, update and download path depends on that
     * call coming first.
     */
    public String APPLICATIONS_FOLDER_DIRECTORY;
    /**
     * Registry of scanned or installed packages, keyed by the name field of their package.json
     * rather than by folder name; every lookup method here rejects or returns early when the key
     * is absent.
     */
    public HashMap<String, PackageInfo> packages;

    @Override
    public void setServiceName() {
        mServiceName = "packageManager";
    }

    /**
     * Registers three tables: request ids to method names, and method names to parameter names and
     * to parameter classes. For each method the names array and the classes array must have the
     * same length and order. For example, applyChanges takes packageName, updatePath, deleteList
     * and packageDescriptor as String, String, JSONArray and JSONObject. Entries with empty
     * arrays, such as isDeviceSecured and isSystemApp's neighbours, match the Promise-returning
     * overloads, not the Context or static helpers.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.CHECK_FOR_UPDATES, IPC.protocol.MethodNames.checkServerUpdates);
        mServiceMethodsMap.put(IPC.protocol.request.LIST_APPS, IPC.protocol.MethodNames.getInstalledApplications);
        mServiceMethodsMap.put(IPC.protocol.request.INSTALL_APP, IPC.protocol.MethodNames.installApp);
        mServiceMethodsMap.put(IPC.protocol.request.GET_PACKAGE_INFO, IPC.protocol.MethodNames.getPackageInfo);
        mServiceMethodsMap.put(IPC.protocol.request.APPLY_CHANGES, IPC.protocol.MethodNames.applyChanges);
        mServiceMethodsMap.put(IPC.protocol.request.GET_DESCRIPTOR, IPC.protocol.MethodNames.getDescriptor);
        mServiceMethodsMap.put(IPC.protocol.request.IS_ADMIN_ENABLED, IPC.protocol.MethodNames.isAdminEnabled);
        mServiceMethodsMap.put(IPC.protocol.request.IS_DEVICE_SECURED, IPC.protocol.MethodNames.isDeviceSecured);
        mServiceMethodsMap.put(IPC.protocol.request.DELETE_APP, IPC.protocol.MethodNames.deleteApp);
        mServiceMethodsMap.put(IPC.protocol.request.GET_PACKAGE_NAME, IPC.protocol.MethodNames.getPackageName);
        mServiceMethodsMap.put(IPC.protocol.request.IS_SYSTEM_APP, IPC.protocol.MethodNames.isSystemApp);
        mServiceMethodsMap.put(IPC.protocol.request.FORCE_CLOSE_APP, IPC.protocol.MethodNames.forceCloseApp);
        mServiceMethodsMap.put(IPC.protocol.request.GET_RUNNING_SERVICES, IPC.protocol.MethodNames.getRunningServices);
        mServiceMethodsMap.put(IPC.protocol.request.GET_APP_ICON, IPC.protocol.MethodNames.getAppIcon);
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.checkServerUpdates, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.installApp, new String[]{IPC.protocol.ParameterNames.appName, IPC.protocol.ParameterNames.appPath});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getInstalledApplications, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getApplicationPath, new String[]{IPC.protocol.ParameterNames.applicationName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getPackageInfo, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.applyChanges, new String[]{IPC.protocol.ParameterNames.packageName, IPC.protocol.ParameterNames.updatePath, IPC.protocol.ParameterNames.deleteList, IPC.protocol.ParameterNames.packageDescriptor});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getDescriptor, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.isAdminEnabled, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.isDeviceSecured, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.deleteApp, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getPackageName, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.isSystemApp, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.forceCloseApp, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getRunningServices, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getAppIcon, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.checkServerUpdates, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.installApp, new Class[]{String.class, String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getInstalledApplications, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getApplicationPath, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getPackageInfo, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.applyChanges, new Class[]{String.class, String.class, JSONArray.class, JSONObject.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getDescriptor, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isAdminEnabled, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isDeviceSecured, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.deleteApp, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getPackageName, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isSystemApp, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.forceCloseApp, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getRunningServices, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getAppIcon, new Class[]{String.class});
    }

    /**
     * The map is created before scanning because scanPackages fills it in place. The scan is
     * synchronous, so the promise resolves with null only after the map is complete. A missing
     * applications folder leaves the map empty.
     */
    @Override
    public Promise internalServiceInitialize() {
        packages = new HashMap<>();
        Promise initializePromise = new Promise();
        APPLICATIONS_FOLDER_DIRECTORY = mContext.getFilesDir().getAbsolutePath() + "/applications";
        scanPackages(APPLICATIONS_FOLDER_DIRECTORY, packages);
        initializePromise.resolve(null);
        return initializePromise;
    }

    /**
     * Returns the host Android app's package name, not the name of any web-app package in the
     * registry.
     */
    public Promise getPackageName() {
        Promise packageNamePromise = new Promise();
        packageNamePromise.resolve(mContext.getPackageName());
        return packageNamePromise;
    }

    /**
     * Updates an installed package in three parts: delete the listed files, download and extract
     * the update zip into the package folder, and overwrite its descriptor. It then re-reads the
     * package and resolves {"result": bool}, true only when all three parts reported true. Any
     * failed part rejects the whole call with null.
     */
    public Promise applyChanges(final String packageName, final String downloadURL, JSONArray files, final JSONObject descriptor) {
        final Promise applyChangesPromise = new Promise();
        // deleting files
        final StringBuilder outputFile = new StringBuilder();
        List<String> filesToDelete = new ArrayList<>();
        // A malformed entry ends the loop early; names collected before it are still deleted.
        try {
            for (int i = 0; i < files.length(); i++) {
                filesToDelete.add(files.getString(i));
            }
        } catch (JSONException e) {
            Logger.error("Exception_1 (applyChanges): " + e, SERVICE_TAG);
        }

        // Deletion runs first, synchronously, against the package's current basePath, before any
        // new files arrive.
        Promise deleteFilesPromise = deletePackageFiles(packageName, filesToDelete);
        final Promise extractFolderPromise = new Promise(); // then unzip it
        // downloadFile waits for its worker thread before returning, so outputFile already holds
        // the path by the time the listeners below read it.
        final Promise downloadFilePromise = downloadFile(downloadURL, APPLICATIONS_FOLDER_DIRECTORY, outputFile); // download the file
        downloadFilePromise.done(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                String zipPath = outputFile.toString();// getting the output zip path
                PackageInfo pkgInfo = packages.get(packageName);
                // An unknown package fails extraction here; deletePackageFiles and
                // updatePackageDescriptor reject for the same lookup too.
                if (pkgInfo == null) {
                    extractFolderPromise.reject(null);
                } else {
                    String outputFolder = pkgInfo.basePath;
                    extractFolder(zipPath, outputFolder).done(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object result) {
                            // The zip is downloaded into the applications root and removed after
                            // extraction. The step's Boolean is the delete result, so a zip that
                            // cannot be removed counts as false even though its files were
                            // extracted. A missing file, as in the empty-path case, counts as
                            // true.
                            File file = new File(outputFile.toString());
                            Boolean extractComplete = false;
                            if (file.exists()) {
                                extractComplete = file.delete();
                            } else {
                                extractComplete = true;
                            }
                            extractFolderPromise.resolve(extractComplete);
                        }
                    }).onFail(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object result) {
                            extractFolderPromise.reject(null);
                        }
                    });
                }
            }
        });
        downloadFilePromise.onFail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                // Rejecting here also lets the combined promise below fail, because extraction is
                // one of its inputs.
                extractFolderPromise.reject(null); // if the download fails the extraction fails too
            }
        });
        // The descriptor is written regardless of the download outcome, so it can change even when
        // extraction later fails.
        Promise updatePromise = updatePackageDescriptor(packageName, descriptor.toString());
        // The order is extraction, deletion, descriptor. The done handler reads the result as an
        // array of three Booleans in that same order.
        Promise combinedPromise = Promise.all(extractFolderPromise, deleteFilesPromise, updatePromise);
        combinedPromise.done(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                JSONObject jsonObject = new JSONObject();
                Object[] boolArray = (Object[]) result;
                Boolean[] boolObjects = new Boolean[boolArray.length];
                for (int i = 0; i < boolObjects.length; i++) {
                    boolObjects[i] = (Boolean) boolArray[i];
                }
                try {
                    // Re-reads package.json and the descriptor so the registry reflects the
                    // updated files before the result is reported.
                    refreshPackageInfo(packageName);
                    // All three must be true; for example true, true, false gives "result": false.
                    jsonObject.put("result", boolObjects[0] && boolObjects[1] && boolObjects[2]);
                } catch (JSONException e) {
                    Logger.error("Exception_2 (applyChanges): " + e, SERVICE_TAG);
                }
                applyChangesPromise.resolve(jsonObject);
            }
        });
        combinedPromise.onFail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                applyChangesPromise.reject(null);
            }
        });

        return applyChangesPromise;
    }

    /**
     * On API 23 and later the answer comes straight from KeyguardManager.isDeviceSecure. Older
     * releases fall back to the lock-pattern setting or, from API 21, isKeyguardSecure. A missing
     * keyguard service always gives false.
     */
    public boolean isDeviceSecured(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && keyguardManager != null) {
            return keyguardManager.isDeviceSecure();
        }
        return keyguardManager != null && (isPatternEnabled(context) || isPassOrPinEnabled(keyguardManager));
    }

    private boolean isPatternEnabled(Context context) {
        // LOCK_PATTERN_ENABLED reads 1 when a pattern is set. A missing setting reads as the
        // default 0, which gives false.
        final int PATTERN = 1;
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCK_PATTERN_ENABLED, 0) == PATTERN;
    }

    /**
     * Below API 21 this always returns false, which leaves the pattern setting as the only signal.
     */
    private boolean isPassOrPinEnabled(KeyguardManager keyguardManager) {
        boolean isPasscodeEnabled = false;
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            isPasscodeEnabled = keyguardManager.isKeyguardSecure();
        }
        return isPasscodeEnabled;
    }

    /**
     * IPC-facing wrapper that evaluates the check against the service's own context and resolves
     * immediately.
     */
    public Promise isDeviceSecured() {
        Promise isDeviceSecuredPromise = new Promise();
        isDeviceSecuredPromise.resolve(isDeviceSecured(mContext));
        return isDeviceSecuredPromise;
    }

    /**
     * Re-reads a registered package from its existing basePath. The result stays under the old key
     * even if package.json now declares a different name. Unknown package names are ignored.
     */
    public void refreshPackageInfo(String packageName) {
        PackageInfo oldPkgInfo = packages.get(packageName);
        if(oldPkgInfo == null){
            return;
        }

        String newPackageBaseFolder = oldPkgInfo.basePath;
        PackageInfo newPkgInfo= readPackageInfo(newPackageBaseFolder);
        if(newPkgInfo==null){
            return;
        }

        packages.put(packageName, newPkgInfo);
    }

    /**
     * Fetches the URL with HttpURLConnection on a new single-thread executor and waits on
     * Future.get, so the calling thread blocks for the whole transfer. The promise resolves true
     * on a completed download and also on a non-200 response, where no file is written. It rejects
     * when any step throws. The saved path is appended to outputFile, so callers pass an empty
     * builder.
     */
    public Promise downloadFile(final String downloadURL, final String saveDir, final StringBuilder outputFile) {
        final Promise downloadFilePromise = new Promise();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> result = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    URL url = new URL(downloadURL);
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    // Reading the response code sends the request; headers and body are read only
                    // after it is checked.
                    int responseCode = httpConn.getResponseCode();

                    // always check HTTP response code first
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String fileName = "";
                        String disposition = httpConn.getHeaderField("Content-Disposition");
                        String contentType = httpConn.getContentType();
                        int contentLength = httpConn.getContentLength();

                        // A ".." anywhere in the header, not just in the filename part, ends the
                        // download as a failure.
                        if ((disposition != null) && (disposition.contains(".."))) {
                            throw new Exception("Illegal filename");
                        }
                        // Without a Content-Disposition header the name is everything after the
                        // last slash of the URL, so ".../pkgs/app.zip?v=2" saves as "app.zip?v=2".
                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("filename=");
                            // The offset 10 skips "filename=" (9 characters) plus an opening
                            // quote, and length-1 drops the closing quote, so attachment;
                            // filename="app.zip" yields app.zip. A header without filename= after
                            // position 0 leaves the name empty.
                            if (index > 0) {
                                fileName = disposition.substring(index + 10,
                                        disposition.length() - 1);
                            }
                        } else {
                            // extracts file name from URL
                            fileName = downloadURL.substring(downloadURL.lastIndexOf("/") + 1,
                                    downloadURL.length());
                        }

                        System.out.println("Content-Type = " + contentType);
                        System.out.println("Content-Disposition = " + disposition);
                        System.out.println("Content-Length = " + contentLength);
                        System.out.println("fileName = " + fileName);

                        // opens input stream from the HTTP connection
                        inputStream = httpConn.getInputStream();
                        // With an empty fileName the path is just saveDir followed by a separator.
                        String saveFilePath = saveDir + File.separator
                                + fileName;

                        // The path is recorded before the containment check, so outputFile keeps
                        // it even when the check throws and the promise rejects.
                        outputFile.append(saveFilePath);
                        File file;
                        try {
                            // checking that the file stays inside saveDir
                            file = new File(FileUtils.validateFilenameInDir(saveFilePath, saveDir));
                        } catch (IOException e) {
                            Logger.log("(downloadFile) Exception, file not in dir: " + e, SERVICE_TAG);
                            throw new Exception(e.getMessage());
                        }
                        // an already existing file is kept as it is
                        if (!file.exists()) {
                            // opens an output stream to save into file
                            fileOutputStream = new FileOutputStream(FileUtils.validateFilenameInDir(saveFilePath, saveDir));
                            // Copies in BUFFER_SIZE chunks. The last partial chunk is written
                            // using the exact count returned by read.
                            int bytesRead;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                            }
                            fileOutputStream.close();
                            // Nulling the stream after closing it stops the finally block from
                            // closing it a second time; the same applies to inputStream below.
                            fileOutputStream = null;
                        }
                        inputStream.close();
                        inputStream = null;

                        Logger.log("File downloaded");
                    } else {
                        // A non-200 reply still reaches the final return true, but with no file
                        // and an empty outputFile.
                        Logger.log("No file to download. Server replied HTTP code: " + responseCode);
                    }
                    httpConn.disconnect();
                } catch (Exception e) {
                    Logger.error("(downloadFile) Exception: " + e, SERVICE_TAG);
                    // Any exception, including the illegal-filename and out-of-directory checks,
                    // turns into false and so into a rejection.
                    return false;
                } finally {
                    // Closes whatever stayed open when an exception skipped the normal close
                    // calls.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception e) {
                            Logger.error("(downloadFile) failed to close outputStream: " + e, SERVICE_TAG);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            Logger.error("(downloadFile) failed to close inputStream: " + e, SERVICE_TAG);
                        }
                    }
                }
                return true;
            }
        });

        try {
            // Future.get blocks until the worker ends. A false result, an interruption or an
            // exception inside the worker all reject with null.
            if (result.get()) {
                downloadFilePromise.resolve(true);
            } else {
                downloadFilePromise.reject(null);
            }
        } catch (Exception e) {
            downloadFilePromise.reject(null);
        }
        // A fresh executor serves each call and is shut down after its single task.
        executor.shutdown();
        return downloadFilePromise;
    }

    /**
     * Unzips zipPath into outputDir on a single-thread executor, blocking on Future.get like
     * downloadFile does. It resolves with zipPath on success and with true for an empty path. It
     * rejects with null on a failed path check or extraction error.
     */
    public Promise extractFolder(final String zipPath, final String outputDir)
    {
        final Promise extractFolderPromise = new Promise();
        // An empty path means the download saved nothing, and this counts as success without
        // touching outputDir.
        if (zipPath.isEmpty()) {
            extractFolderPromise.resolve(true);
            return extractFolderPromise;
        }

        try {
            // The zip path must pass validateFilenameInDir against outputDir; otherwise the
            // promise rejects before any worker starts.
            FileUtils.validateFilenameInDir(zipPath, outputDir);
        } catch (IOException e) {
            Logger.log("Exception (extractFolder): " + e, SERVICE_TAG);
            extractFolderPromise.reject(null);
            return extractFolderPromise;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> result = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception{
                if (zipPath.contains("..")) {
                    throw new Exception("Illegal argument");
                }
                File zipFile = new File(zipPath);
                ZipFile zip = new ZipFile(zipFile);
                String newPath = outputDir;
                // mkdirs creates the whole folder chain when outputDir does not exist yet.
                new File(outputDir).mkdirs();
                Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

                BufferedInputStream is = null;
                FileOutputStream fos = null;
                BufferedOutputStream dest = null;
                try {
                    // Process each entry
                    while (zipFileEntries.hasMoreElements())
                    {
                        ZipEntry entry = zipFileEntries.nextElement();
                        String currentEntry = entry.getName();
                        File destFile;
                        try {
                            // Each entry name is resolved under outputDir and validated. An entry
                            // that fails the check aborts the whole extraction, and entries
                            // already written stay on disk.
                            destFile = new File(FileUtils.validateFilenameInDir(newPath + File.separator + currentEntry, newPath));
                        } catch (IOException e) {
                            Logger.log("(extractFolder) Exception, file not in dir: " + e, SERVICE_TAG);
                            throw new Exception(e.getMessage());
                        }
                        File destinationParent = destFile.getParentFile();

                        // create the parent directory structure if needed
                        if(destinationParent!=null){
                            // Parent folders are created for every entry, including directory
                            // entries, before any file content is written.
                            destinationParent.mkdirs();
                        }

                        if (!entry.isDirectory())
                        {
                            is = new BufferedInputStream(zip.getInputStream(entry));
                            int currentByte;
                            // establish buffer for writing file
                            byte data[] = new byte[2048];

                            // write the current file to disk
                            fos = new FileOutputStream(destFile);
                            // Reads and writes in 2048-byte blocks through a buffered stream
                            // wrapped around fos.
                            dest = new BufferedOutputStream(fos,
                                    2048);

                            // read and write until last byte is encountered
                            while ((currentByte = is.read(data, 0, 2048)) != -1) {
                                dest.write(data, 0, currentByte);
                            }
                            // The buffered stream is flushed and closed before fos, and each
                            // reference is nulled so the finally block skips streams already
                            // closed.
                            dest.flush();
                            dest.close();
                            dest = null;
                            fos.close();
                            fos = null;
                            is.close();
                            is = null;
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.log("(extractFolder) Exception: " + e, SERVICE_TAG);
                    // Rethrowing makes Future.get fail, which rejects the promise.
                    throw e;
                }
                finally {
                    // Closes the streams left open by a failed entry; the ZipFile itself is closed
                    // on every path.
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch (Exception e) {
                            Logger.log("(extractFolder) failed to close fileOutputStream: " + e, SERVICE_TAG);
                        }
                    }
                    if (dest != null) {
                        try {
                            dest.flush();
                            dest.close();
                        }
                        catch (Exception e) {
                            Logger.log("(extractFolder) failed to close bufferedOutputStream: " + e, SERVICE_TAG);
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (Exception e) {
                            Logger.log("(extractFolder) failed to close BufferedInputStream: " + e, SERVICE_TAG);
                        }
                    }
                    try {
                        zip.close();
                    }
                    catch (Exception e) {
                        Logger.log("(extractFolder) failed to close zip: " + e, SERVICE_TAG);
                    }
                }
                // This path becomes the promise's resolved value.
                return zipPath;
            }
        });

        try {
            extractFolderPromise.resolve(result.get());
        } catch (Exception e) {
            extractFolderPromise.reject(null);
        }
        executor.shutdown();

        return extractFolderPromise;
    }

    /**
     * Resolves {"packageInfo": {"entry": ...}}, which carries only the entry file name from
     * package.json's main field. Unknown package names reject.
     */
    public Promise getPackageInfo(String packageName) {
        Promise packageInfoPromise = new Promise();

        PackageInfo packageInfo = packages.get(packageName);
        if(packageInfo == null){
            packageInfoPromise.reject(null);
            return packageInfoPromise;
        }

        JSONObject result = new JSONObject();
        JSONObject packageInfoJson = new JSONObject();
        try {
            packageInfoJson.put("entry", packageInfo.entry);
            result.put("packageInfo", packageInfoJson);
        } catch (JSONException e) {
            Logger.log("Exception (getPackageInfo): " + e, SERVICE_TAG);
        }
        packageInfoPromise.resolve(result);
        return packageInfoPromise;
    }

    /**
     * Downloads appPath into applications/appName/, extracts it there, deletes the zip, then reads
     * package.json and registers the package under its declared name. It resolves true when that
     * name was parsed, and false otherwise, leaving the files on disk. It rejects on a failed path
     * check, download or extraction.
     */
    public Promise installApp(String appName, String appPath) {
        final Promise installAppPromise = new Promise();
        final StringBuilder outputFile = new StringBuilder();
        // The trailing separator matters because readPackageInfo appends "package.json" to this
        // string directly.
        final String appFolder = APPLICATIONS_FOLDER_DIRECTORY + File.separator + appName + File.separator;
        try {
            // The check runs before any folder is created, so a rejected appName leaves nothing
            // behind.
            FileUtils.validateFilenameInDir(appFolder, APPLICATIONS_FOLDER_DIRECTORY);
        } catch (IOException e) {
            Logger.log("Exception (installApp): " + e, SERVICE_TAG);
            installAppPromise.reject(null);
            return installAppPromise;
        }
        // The root is created first because the mkdir below creates only one level.
        createApplicationFolder();
        new File(appFolder).mkdir();
        downloadFile(appPath, appFolder, outputFile).done(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                extractFolder(outputFile.toString(), appFolder).done(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object result) {
                        // When the server replied non-200, outputFile is empty, extraction
                        // resolves true, and this delete does nothing. readPackageInfo then finds
                        // no package.json and the install resolves false.
                        new File(outputFile.toString()).delete();
                        PackageInfo pkgInfo = readPackageInfo(appFolder);
                        if (pkgInfo.name != null) {
                            packages.put(pkgInfo.name, pkgInfo);
                        }
                        installAppPromise.resolve(pkgInfo.name != null);
                    }
                }).onFail(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object result) {
                        installAppPromise.reject(null);
                    }
                });
            }
        }).onFail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                installAppPromise.reject(null);
            }
        });
        return installAppPromise;
    }

    /**
     * Asks the configuration server for updates of the installed web-app packages: syncs their
     * configuration domains, which sends each package's version.
     */
    public Promise checkServerUpdates() {
        JSONArray domains = new JSONArray();
        // One domain per registered package, taken from its package.json name.
        for (PackageInfo pkgInfo : packages.values()) {
            domains.put(pkgInfo.name);
        }
        // Assumes the service registered as "configuration" is a Configuration; its sync promise
        // is returned as this call's result.
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        return configuration.sync(domains, new JSONObject(), new JSONObject());
    }

    /**
     * Creates only the last folder level, which works because filesDir already exists. An existing
     * folder is left as is.
     */
    public void createApplicationFolder() {
        File applicationFolder = new File(APPLICATIONS_FOLDER_DIRECTORY);
        try {
            applicationFolder.mkdir();
        } catch (Exception e) {
            Logger.log("Exception (createApplicationFolder): " + e, SERVICE_TAG);
        }
    }

    /**
     * Resolves {"installedApps": [...]} with each package's toJSON output. The order follows
     * HashMap iteration, not install order.
     */
    public Promise getInstalledApplications() {
        Promise getInstalledAppsPromise = new Promise();
        JSONArray pkgList = new JSONArray();
        for(PackageInfo pkgInfo : packages.values()) {
            pkgList.put(pkgInfo.toJSON());
        }
        JSONObject result = new JSONObject();
        try{
            result.put("installedApps", pkgList);
        } catch (JSONException e){
            Logger.log("Exception (getInstalledApplications): " + e, SERVICE_TAG);
        }
        getInstalledAppsPromise.resolve(result);
        return getInstalledAppsPromise;
    }

    /**
     * Resolves basePath joined with the package's entry file. Unlike the resource lookup below,
     * the file is not checked for existence.
     */
    public Promise getApplicationEntryPath(String packageName) {
        Promise getApplicationPathPromise = new Promise();
        PackageInfo pkgInfo = packages.get(packageName);
        if (pkgInfo == null) {
            getApplicationPathPromise.reject(null);
            return getApplicationPathPromise;
        }
        getApplicationPathPromise.resolve(pkgInfo.entryPath);
        return getApplicationPathPromise;
    }

    /**
     * "/" or an empty name maps to the entry file. Any other name is appended to basePath, so
     * "css/a.css" gives <base>/css/a.css. The absolute path resolves only when that file exists,
     * and otherwise the promise rejects.
     */
    public Promise getApplicationResourcePath(String packageName, String resourceName) {
        Promise getApplicationResourcePath = new Promise();
        PackageInfo pkgInfo = packages.get(packageName);
        if (pkgInfo == null) {
            getApplicationResourcePath.reject(null);
            return getApplicationResourcePath;
        }
        String filePath = pkgInfo.entryPath;
        if (!resourceName.equalsIgnoreCase("/") && !resourceName.isEmpty()) {
            filePath = pkgInfo.basePath + resourceName;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            getApplicationResourcePath.reject(null);
        } else {
            getApplicationResourcePath.resolve(file.getAbsolutePath());
        }
        return getApplicationResourcePath;
    }

    /**
     * Substring match on the serialized JSON text, so a name counts as present when it appears
     * anywhere inside an added package name or label. For example, "com.a" matches an existing
     * "com.ab".
     */
    private boolean isStringExistsInJSONArray(JSONArray jsonArray, String stringToSearch){
        final String jsonString = jsonArray.toString();
        return jsonString.contains(stringToSearch);
    }

    /**
     * Resolves {"descriptor": ...} from the registry's parsed copy, which updatePackageDescriptor
     * does not change until the package is re-read.
     */
    public Promise getDescriptor(String packageName) {
        Promise getDescriptorPromise = new Promise();
        PackageInfo pkgInfo = packages.get(packageName);
        if (pkgInfo == null) {
            getDescriptorPromise.reject(null);
            return getDescriptorPromise;
        }
        JSONObject result = new JSONObject();

        try {
            result.put("descriptor", pkgInfo.pkgDescriptor);
        } catch (JSONException e) {
            Logger.log("Exception (getDescriptor): " + e, SERVICE_TAG);
        }
        getDescriptorPromise.resolve(result);
        return getDescriptorPromise;
    }

    /**
     * Looks up an installed Android app, not a web package, and resolves its icon as a Base64
     * string. An unknown package name rejects with null.
     */
    public Promise getAppIcon(final String packageName) {
        Promise getAppIconPromise = new Promise();
        try {
            android.content.pm.PackageManager pm = mContext.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            Drawable icon = pm.getApplicationIcon(applicationInfo);
            String base64Icon = FileTypeUtils.drawableToBase64String(icon);
            getAppIconPromise.resolve(base64Icon);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.error("[packageManager] (getAppIcon) Exception: " + e);
            getAppIconPromise.reject(null);
        }
        return getAppIconPromise;
    }

    /**
     * Lowercases each active admin's package name and tests whether it contains the argument.
     * "com.example" therefore matches an admin in "com.example.mdm". The argument itself is not
     * lowercased. The promise resolves true on the first match and false when there are no admins
     * or no policy manager.
     */
    public Promise isAdminEnabled(String packageName) {
        Promise isAdminVisibilityPromise = new Promise();
        DevicePolicyManager manager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Boolean adminLockEnabled = false;
        if (manager != null) {
            try {
                List<ComponentName> activeAdmins = manager.getActiveAdmins();
                if (activeAdmins != null && activeAdmins.size() > 0) {
                    for (int i = 0; i < activeAdmins.size(); i++) {
                        String enabledAdmin = activeAdmins.get(i).getPackageName().toLowerCase();
                        if (enabledAdmin.contains(packageName)) {
                            adminLockEnabled = true;
                            isAdminVisibilityPromise.resolve(adminLockEnabled);
                            return isAdminVisibilityPromise;
                        }
                    }
                }
            } catch (Exception e) {
                isAdminVisibilityPromise.reject(null);
                Logger.error("(isAdminLockEnabled) Failed to get current active admins " + e, SERVICE_TAG);
            }
        }
        isAdminVisibilityPromise.resolve(adminLockEnabled);
        return isAdminVisibilityPromise;
    }

    /**
     * An empty list resolves true before any lookup, even for an unknown package. Otherwise each
     * path is taken relative to the package's basePath and validated, and paths outside it are
     * skipped silently. Delete results are ignored, so a known package always resolves true.
     */
    public Promise deletePackageFiles(String packageName, List<String> files) {
        Promise deleteFilesPromise = new Promise();
        if (files.size() == 0) {
            deleteFilesPromise.resolve(true);
            return deleteFilesPromise;
        }
        PackageInfo pkgInfo = packages.get(packageName);
        if (pkgInfo == null) {
           deleteFilesPromise.reject(null);
        } else {
            for (String filePath : files) {
                String basePath = pkgInfo.basePath;
                File file;
                try {
                    file = new File(FileUtils.validateFilenameInDir(basePath + File.separator + filePath, basePath));
                } catch (IOException e) {
                    Logger.log("(deletePackageFiles) Exception, file not in dir: " + e, SERVICE_TAG);
                    continue;
                }
                file.delete();
            }
            deleteFilesPromise.resolve(true);
        }
        return deleteFilesPromise;
    }

    /**
     * Truncates and rewrites the descriptor file in the package's base folder. Only the file
     * changes; the registry's pkgDescriptor stays the same until refreshPackageInfo re-reads it.
     */
    public Promise updatePackageDescriptor(String packageName, String descriptor) {
        Promise updatePromise = new Promise();
        PackageInfo pkgInfo = packages.get(packageName);
        if (pkgInfo == null) {
            updatePromise.reject(null);
            return updatePromise;
        }

        File desc = new File(pkgInfo.basePath + File.separator + MCE_PACKAGE_DESC_FILENAME);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(desc);
            outputStream.write(descriptor.getBytes());
            outputStream.close();
            outputStream = null;
            updatePromise.resolve(true);
        } catch (IOException e) {
            Logger.error("(updatePackageDescriptor) Exception: " + e, SERVICE_TAG);
            updatePromise.reject(null);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.error("(updatePackageDescriptor) failed to close stream, " + e, SERVICE_TAG);
                }
            }
        }
        return updatePromise;
    }

    /**
     * Walks rootPath depth-first. Any file whose name ends with package.json marks its folder as a
     * package, which is read and stored under its declared name. Subfolders of a package folder
     * are still scanned, so nested packages register too. A later package with the same name
     * replaces an earlier one. An unreadable folder is skipped.
     */
    public void scanPackages(String rootPath, HashMap<String, PackageInfo> packages){
        File root = new File(rootPath);
        // For each json found add a entry point to the service
        File files[] = root.listFiles();
        if(files == null) {
            return;
        }
        for (File f : files) {
            if(f.getName().endsWith("package.json")){
                // The separator is appended because readPackageInfo concatenates file names onto
                // basePath directly.
                String basePath =  f.getParent() + File.separator;
                PackageInfo pkgInfo= readPackageInfo(basePath);
                packages.put(pkgInfo.name, pkgInfo);
            }
            // Recursive call
            else if( f.isDirectory()){
                scanPackages(f.getPath(), packages);
            }
        }
    }

    /**
     * Never returns null: read or parse failures are logged and leave fields unset. basePath must
     * end with a separator. package.json is parsed first for main, name and version, and the
     * descriptor second, so a missing descriptor leaves those three set but pkgDescriptor unset.
     */
    public PackageInfo readPackageInfo(String basePath){
        PackageInfo pk = new PackageInfo();

        // From path we take package.json and the package descriptor
        File sideloadedJson = new File(basePath + "package.json");
        File descriptorFile = new File(basePath + MCE_PACKAGE_DESC_FILENAME);

        // Buffers are sized from the file lengths; a missing file has length 0.
        byte[] sideloadedData = new byte[(int)sideloadedJson.length()];
        byte[] descriptorData = new byte[(int)descriptorFile.length()];

        FileInputStream pkgStream = null;
        FileInputStream descriptorStream = null;
        try {
            pkgStream = new FileInputStream(sideloadedJson);
            pkgStream.read(sideloadedData);
            pkgStream.close();
            pkgStream = null;
            // package.json is decoded with the platform default charset, while the descriptor
            // below is decoded as UTF-8.
            String sideloadedJsonString = new String(sideloadedData, Charset.defaultCharset());
            JSONObject sideloaded = new JSONObject(sideloadedJsonString);
            pk.entry = sideloaded.getString("main");
            pk.name = sideloaded.getString("name");
            pk.version = sideloaded.getString("version");

            descriptorStream = new FileInputStream(descriptorFile);
            descriptorStream.read(descriptorData);
            descriptorStream.close();
            descriptorStream = null;
            pk.pkgDescriptor = new JSONObject(new String(descriptorData, "UTF-8"));
        } catch (IOException | JSONException e) {
            Logger.log("(readPackageInfo) Exception: " + e, SERVICE_TAG);
        } finally {
            if (descriptorStream != null) {
                try {
                    descriptorStream.close();
                } catch (Exception e) {
                    Logger.log("(readPackageInfo) failed to close descriptorStream: " + e, SERVICE_TAG);
                }
            }
            if (pkgStream != null) {
                try {
                    pkgStream.close();
                } catch (Exception e) {
                    Logger.log("(readPackageInfo) failed to close pkgStream: " + e, SERVICE_TAG);
                }
            }
        }

        // Paths are filled in even after a failure. A base of ".../applications/app/" with main
        // "index.html" gives entryPath ".../applications/app/index.html".
        pk.basePath = sideloadedJson.getParent() + File.separator;
        pk.entryPath = sideloadedJson.getParent() + File.separator + pk.entry;
        return pk;
    }

    /**
     * True for preinstalled system apps and for system apps updated since. An unknown package is
     * logged and gives false.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM |
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.error("[packageManager] (isSystemApp) NameNotFoundException: " + e);
        }
        return false;
    }

    public Promise isSystemApp(String packageName) {
        Promise isPlatformAppPromise = new Promise();
        isPlatformAppPromise.resolve(isSystemApp(mContext, packageName));
        return isPlatformAppPromise;
    }

    /**
     * Builds an uninstall request for the given package. EXTRA_RETURN_RESULT asks the uninstaller
     * to report a result code back to the caller.
     */
    public static Intent getDeleteAppIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        return intent;
    }

    /**
     * On API 26 and later, the REQUEST_DELETE_PACKAGES permission must be granted; otherwise the
     * promise rejects with "missingPermission" and nothing is launched. The uninstall screen then
     * reports back through ActivityForResult. The promise stays pending until that callback and
     * resolves true only for RESULT_OK.
     */
    public Promise deleteApp(String packageName) {
        final Promise deleteAppPromise = new Promise();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Check if we can delete packages
            if (mContext.checkSelfPermission(Manifest.permission.REQUEST_DELETE_PACKAGES) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                deleteAppPromise.reject("missingPermission");
                return deleteAppPromise;
            }
        }
        ActivityForResult.startActivityForResult(mContext, getDeleteAppIntent(packageName), new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int resultCode, Intent data) {
                deleteAppPromise.resolve(resultCode == Activity.RESULT_OK);
            }
        });
        return deleteAppPromise;
    }

    /**
     * Calls ActivityManager's forceStopPackage through reflection. If that method is missing,
     * inaccessible or throws, it falls back to killBackgroundProcesses. It resolves null either
     * way and rejects only when the fallback also throws.
     */
    public Promise forceCloseApp(String packageName) {
        Promise forceCloseAppPromise = new Promise();
        ActivityManager am = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        try {
            Method forceStopMethod = am.getClass().getDeclaredMethod("forceStopPackage", String.class);
            forceStopMethod.setAccessible(true);
            forceStopMethod.invoke(am, packageName);
            forceCloseAppPromise.resolve(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("[packageManager] (forceCloseApp) failed to access forceStopPackage method, Exception: " + e);
            try {
                am.killBackgroundProcesses(packageName);
                forceCloseAppPromise.resolve(null);
            } catch (Exception kill) {
                Logger.error("[packageManager] (forceCloseApp) failed to access forceStopPackage method, Exception: " + e);
                forceCloseAppPromise.reject(null);
            }
        }
        return forceCloseAppPromise;
    }

    /**
     * Builds an array of app info objects: first one per running process, then one per running
     * task whose base activity's package is not already listed. Packages whose info cannot be
     * built are skipped. Any exception, including a null process list, rejects with null.
     */
    public Promise getRunningServices() {
        Promise getRunningServicesPromise = new Promise();
        ActivityManager manager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        try {
            JSONArray services = new JSONArray();
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> pids;
                pids = manager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo pid : pids) {
                    ActivityManager.RunningAppProcessInfo info = pid;
                    // Only the first package of each process is reported.
                    JSONObject appInfoObject = createAppInfoObject(info.pkgList[0]);
                    if (appInfoObject != null) {
                        services.put(appInfoObject);
                    }
                }
                // Integer.MAX_VALUE requests every task the platform is willing to return.
                List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
                for (ActivityManager.RunningTaskInfo task : tasks) {
                    if (task.baseActivity != null) {
                        // Deduplication uses the substring search over the serialized array, not
                        // an exact package comparison.
                        if (!isStringExistsInJSONArray(services, task.baseActivity.getPackageName())) {
                            JSONObject appInfoObject = createAppInfoObject(task.baseActivity.getPackageName());
                            if (appInfoObject != null) {
                                services.put(appInfoObject);
                            }
                        }
                    }
                }
            }
            getRunningServicesPromise.resolve(services);
        } catch (Exception e) {
            Logger.error("[packageManager] (getRunningServices) Exception: " + e);
            getRunningServicesPromise.reject(null);
        }
        return getRunningServicesPromise;
    }

    /**
     * Returns packageName, appLabel and isSystemApp. It returns null when the package cannot be
     * looked up, and callers skip null results.
     */
    private JSONObject createAppInfoObject(String packageName) {
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("packageName", packageName);
            appInfo.put("appLabel", mContext.getPackageManager().getApplicationLabel(mContext.getPackageManager().getApplicationInfo(packageName, 0)));
            appInfo.put("isSystemApp", isSystemApp(mContext, packageName));
            return appInfo;
        } catch (Exception e) {
            Logger.error("[packageManager] (createAppInfo) Exception: " + e);
            return null;
        }
    }
}
