/*
 * Stores per-name JSON preference stores as files under the app's files directory and syncs
 * configuration packs from a remote service. Reads go through getPreferenceStore, which parses a
 * whole store file. Writes go through addPreferenceStoreValue, which rewrites the whole file.
 * Syncing first waits for two promises, which a monitor listener set in internalServiceInitialize
 * resolves once the Host and Auth services report started. It then gets an auth token and host
 * identifiers, posts the domains and their stored checksums to get a download link, downloads a
 * zip into the configuration directory, extracts it there and deletes it. The typed getters
 * resolve with an error code instead of rejecting, while the sync chain rejects on failure.
 */
package com.dortatix.framework.services.configuration;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.device.Types;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;

import app.res.ids.promise.Promise;
import app.res.ids.promise.ServiceResult;

import app.common.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under the service name "configuration" (see setServiceName). Callers reach its public
 * methods directly or through the IPC mapping built in setServiceMethodsMap.
 */
public class Configuration extends Service {
    // configuration specific vars
    public final String CONFIGURATION_SERVICE_STORE_NAME = "services_configuration";
    /**
     * Key under which the polling interval sits in the services_configuration store;
     * internalServiceInitialize copies it into mTimerInterval.
     */
    public final String CONFIGURATION_FILE_PREF_INTERVAL_KEY = "intervalTime";
    /**
     * Chunk size, in bytes, for copying the HTTP response body to disk in downloadFile.
     */
    public final int BUFFER_SIZE = 4096;

    // default connection timeout for web service calls - used to define when a call to a web service is not responding
    public final int mDefaultHttpConnectionTimeout = 10 * 1000;
    /**
     * Read from the "serviceURL" key of the services_configuration store during initialization;
     * checkAvailableUpdates posts to this value followed by "/v2/sync/".
     */
    public String mConfigurationServiceURL;
    /**
     * Resolved by the monitor listener when the Host service is reported STARTED; sync waits on
     * this and syncInitialization2 together before doing anything.
     */
    public Promise syncInitialization = new Promise();
    /**
     * Counterpart of syncInitialization for the Auth service, resolved when Auth is reported
     * STARTED.
     */
    public Promise syncInitialization2 = new Promise();

    /**
     * Default of 3600 stays in place unless the store holds an intervalTime that reads as an int
     * other than -1.
     */
    public long mTimerInterval = 3600;

    /**
     * adds/updates a new preference store for the given value associated with the given key
     * if the preference store is not yet created will create a new one and store it in the preference store directory
     */
    private Promise addPreferenceStoreValue(String configurationStoreName, String configurationStoreKey, Object configurationStoreValue, boolean updateWebService) {
        Promise promise = new Promise();
        ServiceResult storeValue = new ServiceResult();
        // Read-modify-write: the whole store is loaded, one key is set and the whole file is
        // rewritten. A missing, unreadable or unparsable store all come back as null, so writing
        // then starts from an empty object and replaces whatever the file held.
        JSONObject preferenceStore = getPreferenceStore(configurationStoreName);
        if (preferenceStore == null) {
            preferenceStore = new JSONObject();
        }
        FileOutputStream output = null;

        try {
            // store the key and value pair in configuration
            preferenceStore.put(configurationStoreKey, configurationStoreValue);

            // store the configuration settings in file
            File file = getPreferenceStoreFile("configuration", configurationStoreName);
            // FileOutputStream truncates an existing file but does not create the configuration
            // directory; internalServiceInitialize creates it through createConfigDirectory before
            // any write is expected.
            output = new FileOutputStream(file);
            output.write(preferenceStore.toString().getBytes());
            // Resolves in both outcomes, never rejects, so callers must read the wrapped flag and
            // error code. Putting a key that already exists replaces its value.
            return promise.resolve(storeValue.wrap(true, Types.ErrorCode.success.ordinal()));
        } catch (Exception e) {
            // Path validation in getPreferenceStoreFile, JSON errors and write failures all end
            // here as false with generalError.
            return promise.resolve(storeValue.wrap(false, Types.ErrorCode.generalError.ordinal()));
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // failed to close the store file output stream
                }
            }
        }
    }

    /**
     * decompresses, moves it to intended directory and deletes the configuration pack
     */
    final Promise applyConfigurations() {
        // Packs are looked for in the same configuration directory that downloadConfigurations
        // writes into, so a downloaded zip is picked up here.
        final File[] configurationPacks = new File(mContext.getFilesDir() + "/configuration").listFiles();
        final int count = configurationPacks.length;
        final Promise promise = new Promise();
        boolean packFound = false;

        for (int i = 0; i < count; i++) {
            // Only names ending in ".zip" count as packs; extracted files and .json stores in the
            // same directory are skipped.
            if (configurationPacks[i].getName().endsWith(".zip") == true) {
                packFound = true;
                // Extracting into the pack's own directory puts the pack's contents next to the
                // preference store files. extractFolder waits for its worker, so this promise is
                // settled before the listeners are attached.
                Promise extraction = extractFolder(configurationPacks[i].getPath(), (mContext.getFilesDir() + "/configuration"));
                extraction.then(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        // extractFolder resolves with the zip path it was given, which is what the
                        // listener deletes below.
                        if (o == null) {
                            promise.reject(null);
                        }
                        final String zipPath = (String) o;
                        //delete zip path
                        File fileToDelete = new File(zipPath);
                        // Deleting the pack after a good extraction keeps the next
                        // applyConfigurations call from extracting it again.
                        if (fileToDelete.exists()) {
                            fileToDelete.delete();
                        }
                        promise.resolve(null);
                    }
                });
                // A failed extraction rejects the shared promise; with several packs, each one
                // resolves or rejects that same promise.
                extraction.catchError(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        promise.reject(null);
                    }
                });
            }
        }
        // With no pack present, the promise resolves at once with null and nothing is touched.
        if (!packFound) {
            promise.resolve(null);
        }
        return promise;
    }

    /**
     * checks if there are any updates available to download
     */
    final Promise checkAvailableUpdates(final JSONArray domains, final JSONObject identifiers, final JSONObject domainsVersions, final JSONObject authResults) {
        final Promise promise = new Promise();
        // Runs on a new thread so the caller gets a pending promise at once; getDownloadLink below
        // returns the HTTP reply directly and so holds its thread until the call ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // variable of the domain checksums
                Promise checkSums[];
                // One promise per domain, at the same index as the domain, so result i can later
                // be paired with domains.getString(i).
                checkSums = new Promise[domains.length()];
                for (int counter = 0;
                     counter < domains.length(); counter++) {
                    try {
                        // Each domain's checksum is read from the preference store named after
                        // that domain, under the key "__checksum".
                        checkSums[counter] = getPreferenceStoreStringValue(domains.getString(counter), "__checksum");
                    } catch (JSONException e) {
                        Logger.error("Configuration service: checkAvailableUpdate: ", e);
                    }
                }
                // Promise.all hands the listener the resolved values as an Object[]; the request
                // is only built after every checksum lookup has settled.
                Promise.all(checkSums).then(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        // json with domains and their checksums
                        JSONObject checksums = new JSONObject();

                        // the data json we will be sending with the sync call
                        JSONObject data = new JSONObject();

                        // fill in the checksums json
                        Object[] data_array = (Object[]) o;
                        // Loops over the results by position, so data_array[counter] belongs to
                        // domains.getString(counter).
                        for (int counter = 0; counter < data_array.length; counter++) {
                            try {
                                JSONObject domainValues = (JSONObject) data_array[counter];
                                String checkSum = null;
                                // Only a result shaped {"values":[{"value":...}]} yields a
                                // checksum, taken from the first entry. Any other shape leaves
                                // that domain out of the checksums object.
                                if (domainValues.has("values")) {
                                    JSONArray values = domainValues.getJSONArray("values");
                                    if (values.length() > 0) {
                                        JSONObject firstValue = values.getJSONObject(0);
                                        if (firstValue.has("value")) {
                                            checkSum = firstValue.getString("value");
                                        }
                                    }
                                }
                                // Domains without a stored checksum are left out of "checksums"
                                // rather than sent with an empty value.
                                if (checkSum != null) {
                                    checksums.put(domains.getString(counter), checkSum);
                                }
                            } catch (JSONException e) {
                                Logger.error("Configuration: checkAvailableUpdates: ", e);
                            }
                        }

                        // fill in the data
                        try {
                            // "domains" is always sent. The other three keys are added only when
                            // present, so with one domain "ui" and one checksum "c1" and nothing
                            // else the body is {"domains":["ui"],"checksums":{"ui":"c1"}}.
                            data.put("domains", domains);

                            if (identifiers != null) {
                                data.put("identifiers", identifiers);
                            }

                            // A null or empty domainsVersions object is not sent at all.
                            if (domainsVersions != null && domainsVersions.length() > 0) {
                                data.put("domainsVersions", domainsVersions);
                            }

                            // An empty checksums object is omitted, which is the case on a first
                            // sync when no domain store holds "__checksum".
                            if (checksums.length() > 0) {
                                data.put("checksums", checksums);
                            }
                        } catch (JSONException e) {
                            Logger.error("Configuration: checkAvailableUpdates: ", e);
                        }

                        // get the downloadLink
                        String downloadLink = getDownloadLink(mConfigurationServiceURL + "/v2/sync/", data.toString(), authResults, mDefaultHttpConnectionTimeout);
                        // getDownloadLink returns "" for no data, a failed call or a reply without
                        // data.link; all of these resolve null, which sync treats as nothing to
                        // download.
                        if (downloadLink.isEmpty()) {
                            promise.resolve(null);
                        } else {
                            promise.resolve(downloadLink);
                        }
                    }
                });
            }
        }).start();

        return promise;
    }

    /**
     * resolves the preference store file inside the given directory of the app files
     */
    private File getPreferenceStoreFile(String directoryName, String configurationStoreName) throws IOException {
        // Example: directoryName "configuration" and store "services_configuration" give
        // <files>/configuration/services_configuration.json.
        String directory = mContext.getFilesDir() + "/" + directoryName;
        // validateFilenameInDir receives the joined path and the directory it must stay in; its
        // IOException goes to the caller, which turns it into a failed result or null.
        return new File(FileUtils.validateFilenameInDir(directory + "/" + configurationStoreName + ".json", directory));
    }

    /**
     * Called first in internalServiceInitialize, since writes to the configuration directory
     * through FileOutputStream need the directory to exist.
     */
    private void createConfigDirectory() {
        // create the config directory if it does not exist
        File configDir = new File(mContext.getFilesDir() + "/configuration");
        try {
            // mkdir creates only the last level and returns false when the directory already
            // exists; the result is not checked.
            configDir.mkdir();
        } catch (Exception e) {
            // if any error occured
        }
    }

    /**
     * creates a new, empty preference store file
     */
    private Promise createNewPreferenceStore(String configurationStoreName) {
        Promise promise = new Promise();
        ServiceResult createStoreResult = new ServiceResult();

        try {
            // Uses the "config" directory, while getPreferenceStore and addPreferenceStoreValue
            // use "configuration".
            File configurationStore = getPreferenceStoreFile("config", configurationStoreName);
            // createNewFile returns false when the file already exists, and that false is still
            // wrapped with the success code.
            promise.resolve(createStoreResult.wrap(configurationStore.createNewFile(), Types.ErrorCode.success.ordinal()));
        } catch (IOException e) {
            promise.resolve(createStoreResult.wrap(false, Types.ErrorCode.generalError.ordinal()));
        }
        return promise;
    }

    /**
     * downloads the configuration pack from the given url
     * this method uses downloadFile method
     */
    final Promise downloadConfigurations(final String url) {
        final Promise promise = new Promise();

        // A null url skips the download, is logged and falls through to the rejection at the end.
        if (url != null) {
            try {
                StringBuilder outputFile = new StringBuilder();
                // downloadFile waits for its worker before returning, so its promise is already
                // settled here. The StringBuilder receives the target path but is not read
                // afterwards.
                Promise download = downloadFile(url, mContext.getFilesDir() + "/configuration", outputFile);

                // downloadFile resolves even when the server answered with a status other than 200
                // or the file already existed, so this resolution does not guarantee a new file.
                download.then(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        // downloadFile resolves only when the transfer did not fail inside its
                        // worker.
                        promise.resolve(null);
                    }
                });
                // Rejection with no value; sync maps it to its own rejection.
                download.catchError(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        promise.reject(null);
                        Logger.error("Configuration: downloadConfigurations: onFail called from downloadFile ");
                    }
                });
                return promise;
            } catch (Exception e) {
                Logger.error("Configuration: downloadConfigurations: ", e);
            }
        } else {
            Logger.error("Configuration: downloadConfigurations: url is NULL");
        }
        // Reached only for a null url or an exception while setting up the download; the caller
        // sees a rejection with no value.
        promise.reject(null);
        return promise;
    }

    /**
     * gets the preference store file and converts it to a json object
     */
    private JSONObject getPreferenceStore(String configurationStoreName) {
        File file;
        try {
            // An invalid path returns null just as a missing or unparsable file does, so callers
            // cannot tell these cases apart.
            file = getPreferenceStoreFile("configuration", configurationStoreName);
        } catch (IOException e) {
            return null;
        }
        if (file.exists() == true) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are rejoined with '\n', so only a zero-length file produces the empty
                    // string tested below.
                    stringBuilder.append(line).append('\n');
                }
                // A zero-length file counts as an empty store, not a missing one, so getters on it
                // fail per key instead of per store.
                if (stringBuilder.toString().equals("")) {
                    return new JSONObject();
                } else {
                    JSONObject jO = new JSONObject(stringBuilder.toString());
                    return jO;
                }
            } catch (Exception e) {
                // Read and parse errors return null; addPreferenceStoreValue then starts from an
                // empty object and overwrites the file.
                return null;
            } finally {
                try {
                    if (bufferedReader != null) bufferedReader.close();
                    if (fileReader != null) fileReader.close();
                } catch (IOException e) {
                    Logger.log("[Configuration] failed to close readers " + e);
                }
            }
        }
        return null;
    }

    /**
     * downloads a file from the given URL into the given directory
     */
    public Promise downloadFile(final String fileURL, final String toDirectory, final StringBuilder outputFile) {
        // Resolved when the Callable result is true; rejected when it reports a caught failure
        // or when future.get itself throws.
        final Promise promise = new Promise();


        // A new single-thread executor is made for each call and shut down after the result is
        // taken.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            public Boolean call() {
                String saveFilePath = null;
                HttpURLConnection httpConn = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;

                try {
                    URL url = new URL(fileURL);
                    httpConn = (HttpURLConnection) url.openConnection();
                    int responseCode = httpConn.getResponseCode();

                    // Any status other than 200 is only logged, and the call still returns true,
                    // so the promise resolves without a file.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String fileName = "";
                        String disposition = httpConn.getHeaderField("Content-Disposition");
                        // A Content-Disposition header containing ".." is refused before any
                        // filename is taken from it, which ends the call as false.
                        if(disposition != null && disposition.contains("..")) {
                            throw new Exception("Illegal filename");
                        }
                        String contentType = httpConn.getContentType();
                        int contentLength = httpConn.getContentLength();

                        // Example: for attachment; filename="pack.zip", index points at
                        // "filename="; index + 10 skips those 9 characters plus the opening quote,
                        // and length - 1 drops the closing quote, giving pack.zip. The name is
                        // taken only when "filename=" is not at position 0. Without the header,
                        // the text after the last '/' of the URL is used, so a URL ending
                        // "/packs/a.zip" gives a.zip.
                        if (disposition != null) {
                            // extracts file name from header field
                            String field = "filename=";
                            int index = disposition.indexOf(field);
                            if (index > 0) {
                                fileName = disposition.substring(index + 10, disposition.length() - 1);
                            }
                        } else {
                            // extracts file name from URL
                            fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1, fileURL.length());
                        }

                        // opens input stream from the HTTP connection
                        inputStream = httpConn.getInputStream();
                        // An empty fileName, for instance a URL ending in '/', makes this path the
                        // directory followed by the separator.
                        saveFilePath = toDirectory + File.separator + fileName;
                        // The path is appended before validation, so the caller's builder holds it
                        // even when the download then fails.
                        outputFile.append(saveFilePath);
                        File saveFile = null;
                        try {
                            // validateFilenameInDir checks the full save path against toDirectory;
                            // its IOException is rethrown so the catch below returns false.
                            saveFile = new File(FileUtils.validateFilenameInDir(saveFilePath, toDirectory));
                        } catch (IOException ex) {
                            Logger.log("[Configuration] Exception (downloadFile): " + ex);
                            throw new Exception(ex.getMessage());
                        }
                        // An existing file is left untouched and nothing is read; the call still
                        // logs a download and returns true.
                        if (!saveFile.exists()) {
                            // opens an output stream to save into file
                            outputStream = new FileOutputStream(saveFilePath);

                            int bytesRead = -1;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            // Copies in BUFFER_SIZE chunks until read returns -1 at end of stream.
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }

                        Logger.log("File downloaded");
                    } else {
                        Logger.log("No file to download. Server replied HTTP code: " + responseCode);
                    }
                    // Disconnect runs only on the normal path; an exception skips it and goes to
                    // the catch.
                    httpConn.disconnect();
                } catch (Exception ex) {
                    // Returning false here makes the caller reject the promise; the finally block
                    // still closes both streams.
                    Logger.error("[Configuration] (downloadFile) Exception: " + ex);
                    // Failures are logged and reported as false.
                    return false; // catch and trace exception
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            Logger.error("[Configuration] (downloadFile) failed to close inputStream " + ex);
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ex) {
                            Logger.error("[Configuration] (downloadFile) failed to close outputStream " + ex);
                        }
                    }
                }

                return true;
            }
        });

        try {
            // future.get blocks the calling thread until the transfer ends, so the promise is
            // settled before downloadFile returns.
            if (future.get()) { // get the boolean value
                promise.resolve(true);
            } else {
                promise.reject(null);
            }
        } catch (Exception e) {
            promise.reject(null); // reject if Callable's call() throws an exception
        }
        // Shutdown after get lets the executor's single thread end, since no further tasks are
        // submitted.
        executor.shutdown();


        return promise;
    }

    /**
     * extracts the given zip file into the given directory in the background
     */
    public Promise extractFolder(final String zipFile, final String extractFolder) {

        final Promise promise = new Promise();

        // An empty path resolves with true, not with a path, and touches no files.
        if (zipFile.isEmpty() == true) {
            promise.resolve(true);
            return promise;
        }

        try {
            // The zip itself must pass validateFilenameInDir against the extraction directory; a
            // rejection here rejects the promise without starting the worker.
            FileUtils.validateFilenameInDir(zipFile, extractFolder);
        } catch (IOException ex) {
            Logger.log("[Configuration] Exception (extractFolder): " + ex);
            promise.reject(null);
            return promise;
        }

        // Like downloadFile, extraction runs on a per-call executor but the caller waits for it
        // below.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                int BUFFER = 2048;
                File file = new File(zipFile);
                // A file that cannot be opened as a zip throws from call(), which turns into a
                // rejection at future.get.
                ZipFile zip = new ZipFile(file);
                String newPath = extractFolder;

                // create the output directory
                new File(newPath).mkdirs();
                Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

                // Process each entry in zip file
                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry entry = zipFileEntries.nextElement();
                    String currentEntry = entry.getName();
                    File destFile = null;
                    try {
                        // Each entry name is joined to the target and validated. The first
                        // rejected entry closes the zip and aborts the whole extraction, leaving
                        // entries written before it on disk.
                        destFile = new File(FileUtils.validateFilenameInDir(newPath + File.separator + currentEntry, extractFolder));
                    } catch (IOException fnameExp) {
                        Logger.log("[Configuration] (extractFolder) Exception, file not in dir: " + fnameExp);
                        zip.close();
                        throw new Exception(fnameExp.getMessage());
                    }
                    // Parent folders are created for every entry. Directory entries write no file,
                    // so their folders appear only as parents of the files inside them.
                    destFile.getParentFile().mkdirs();

                    // if the entry is a file, extract it
                    if (!entry.isDirectory()) {
                        BufferedInputStream is = null;
                        BufferedOutputStream dest = null;
                        FileOutputStream fos = null;
                        // A failure while copying one entry is logged and the loop goes on with
                        // the next, so extraction can succeed with a partial or missing file.
                        try {
                            // create input and output streams
                            is = new BufferedInputStream(zip.getInputStream(entry));
                            int currentByte;

                            // establish buffer for writing file
                            byte data[] = new byte[BUFFER];

                            // write the current file to disk
                            fos = new FileOutputStream(destFile);
                            dest = new BufferedOutputStream(fos, BUFFER);

                            // read and write until last byte is encountered
                            while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, currentByte);
                            }
                        } catch (Exception e) {
                            // log and go on with the next entry
                            Logger.log("[Configuration] (extractFolder) Exception: " + e);
                        } finally {
                            try {
                                // flush before close pushes the BufferedOutputStream's remaining
                                // bytes to the FileOutputStream; fos is closed separately
                                // afterwards.
                                if (dest != null) dest.flush();
                                if (dest != null) dest.close();
                            } catch (Exception e) {
                                Logger.log("[Configuration] (extractFolder) failed to close bufferedOutputStream: " + e);
                            }
                            try {
                                if (is != null) is.close();
                            } catch (Exception e) {
                                Logger.log("[Configuration] (extractFolder) failed to close bufferedInputStream: " + e);
                            }
                            try {
                                if (fos != null) fos.close();
                            } catch (Exception e) {
                                Logger.log("[Configuration] (extractFolder) failed to close fileOutputStream: " + e);
                            }
                        }
                    }
                }
                try {
                    zip.close();
                } catch (Exception e) {
                    Logger.log("[Configuration] (extractFolder) failed to close fileOutputStream: " + e);
                }
                // Returning the zip path lets applyConfigurations delete the pack after a good
                // extraction.
                return zipFile;
            }
        });

        try {
            // future.get blocks until the worker ends; any exception from call(), wrapped by the
            // executor, becomes a rejection with no value.
            promise.resolve(future.get()); // get the extracted zip file path
        } catch (Exception e) {
            promise.reject(null); // reject if Callable's call() throws an exception
        }

        executor.shutdown();

        return promise;
    }

    /**
     * makes an http call to get the download link
     */
    public String getDownloadLink(String url, String data, JSONObject authResults, int timeout) {
        // Null or empty request data skips the HTTP call and returns "".
        if (data != null && !data.isEmpty()) {
            try {
                Map<String, String> headers = Collections.synchronizedMap(new HashMap<String, String>());
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // authResults must carry a "token" string; a null authResults or a missing token
                // throws and ends in the catch below.
                headers.put("Authorization", "Bearer " + authResults.getString("token"));
                JSONObject response = HttpUtils.httpPostAndGetResponse(url, timeout, HttpUtils.HttpRequestMethods.POST, headers, data);
                // The reply must have the shape {"data":{"link":...}}; any other shape throws and
                // gives "".
                return response.getJSONObject("data").getString("link");
            } catch (Exception e) {
                // Every failure, HTTP or JSON, collapses to "", which checkAvailableUpdates turns
                // into a null result.
                return "";
            }
        }
        return "";
    }

    /**
     * public method getPreferenceStoreBoolValue in Configuration service
     * gets the preference store for a specific service and generic type
     */
    public Promise getPreferenceStoreBoolValue(String configurationStoreName, String configurationStoreKey) {
        Promise promise = new Promise();
        ServiceResult value = new ServiceResult();
        JSONObject preferenceStore = getPreferenceStore(configurationStoreName);
        if (preferenceStore != null) {
            try {
                // getBoolean throws JSONException for a missing key or a value it cannot read as a
                // boolean.
                boolean boolValue = preferenceStore.getBoolean(configurationStoreKey);
                return promise.resolve(value.wrap(boolValue, Types.ErrorCode.success.ordinal()));
            } catch (JSONException e) {
                // A missing key and a non-boolean value both give false with generalError, so
                // false with success means a stored false.
                return promise.resolve(value.wrap(false, Types.ErrorCode.generalError.ordinal()));
            }
        }
        // Reached when the store file is missing, has an invalid path or cannot be parsed.
        return promise.resolve(value.wrap(false, Types.ErrorCode.generalError.ordinal()));
    }

    /**
     * public method getPreferenceStoreIPC in Configuration service
     * returns configuration store
     * returns it as a JSONObject
     */
    public Promise getPreferenceStoreIPC(final String configurationStoreName) {
        final Promise promise = new Promise();
        JSONObject store = new JSONObject();

        try {
            // When the store is missing, getPreferenceStore gives null and org.json's put with a
            // null value removes the key, so the result is an empty object.
            store.put("store", getPreferenceStore(configurationStoreName));
        } catch (JSONException e) {

        }
        // Always resolves; a missing store can only be told apart by the absent "store" key.
        promise.resolve(store);
        return promise;
    }

    /**
     * public method getPreferenceStoreIntValue in Configuration service
     * gets the preference store for a specific service and generic type
     */
    public Promise getPreferenceStoreIntValue(String configurationStoreName, String configurationStoreKey) {
        Promise promise = new Promise();
        ServiceResult value = new ServiceResult();
        JSONObject preferenceStore = getPreferenceStore(configurationStoreName);
        if (preferenceStore != null) {
            try {
                // getInt throws JSONException for a missing key or a value that cannot be read as
                // an int.
                int intValue = preferenceStore.getInt(configurationStoreKey);
                return promise.resolve(value.wrap(intValue, Types.ErrorCode.success.ordinal()));
            } catch (JSONException e) {
                // -1 is the failure value here, so a stored -1 is indistinguishable from a missing
                // key once the error code is ignored; internalServiceInitialize relies on -1 as
                // "not set".
                return promise.resolve(value.wrap(-1, Types.ErrorCode.generalError.ordinal()));

            }
        }
        return promise.resolve(value.wrap(-1, Types.ErrorCode.generalError.ordinal()));
    }

    /**
     * public method getPreferenceStoreStringValue in Configuration service
     * gets the preference store for a specific service and generic type
     */
    public Promise getPreferenceStoreStringValue(String configurationStoreName, String configurationStoreKey) {
        Promise promise = new Promise();
        ServiceResult value = new ServiceResult();
        JSONObject preferenceStore = getPreferenceStore(configurationStoreName);
        if (preferenceStore != null) {
            try {
                // getString throws JSONException when the key is missing.
                String stringValue = preferenceStore.getString(configurationStoreKey);
                return promise.resolve(value.wrap(stringValue, Types.ErrorCode.success.ordinal()));
            } catch (JSONException e) {
                // Failures give an empty string with generalError; checkAvailableUpdates reads
                // this result for each domain's "__checksum".
                return promise.resolve(value.wrap(new String(), Types.ErrorCode.generalError.ordinal()));
            }
        }
        return promise.resolve(value.wrap(new String(), Types.ErrorCode.generalError.ordinal()));
    }

    /**
     * public method getPreferenceStoreValue in Configuration service
     * gets the preference store for a specific service and generic type
     */
    public Promise getPreferenceStoreValue(String configurationStoreName, String configurationStoreKey) {
        Promise promise = new Promise();
        JSONObject value = null;

        JSONObject preferenceStore = getPreferenceStore(configurationStoreName);
        if (preferenceStore != null) {
            try {
                // The raw stored value is wrapped as {"value": v}; get throws JSONException for a
                // missing key, leaving value null.
                value = new JSONObject().put("value", preferenceStore.get(configurationStoreKey));
            } catch (JSONException e) {

            }
        }
        // Resolves with null, never rejects, when the store or the key is missing.
        return promise.resolve(value);
    }

    /**
     * initializes the Configuration service
     */

    @Override
    public Promise internalServiceInitialize() {
        // Runs before anything else so later writes through addPreferenceStoreValue find the
        // configuration directory.
        createConfigDirectory(); // create the config directory if it does not exist

        // set a callback on service status changes
        ServiceManager.getInstance().monitor().onUpdate(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object o) {
                // Listener for service status events from the ServiceManager monitor. Its only
                // effect is resolving the two promises that sync waits on.
                JSONObject data = new JSONObject();
                try {
                    // A payload that is not a JSONObject leaves data empty; optString then gives
                    // "" and the listener returns at the final else.
                    data = (JSONObject) o;
                } catch (Exception e) {
                    // data remains empty JSON Object
                }
                // Two event kinds are handled: "initial", carrying a map of all statuses, and
                // "change", carrying one service and its new status.
                String name = data.optString("name");
                boolean hostStarted = false; // 'Host service started' flag
                boolean authStarted = false; // 'Auth service started' flag
                // The initial event's "status" is a map from service name to
                // ServiceManager.ServiceStatus and may already report Host and Auth as started.
                if (name == "initial") {
                    Object status = data.opt("status");
                    if (status == null) {
                        return; // invalid callback call
                    }
                    // Initial callback
                    HashMap<String, ServiceManager.ServiceStatus> statuses = (HashMap<String, ServiceManager.ServiceStatus>) status;
                    // A flag is set only when the map holds an entry for the service and that
                    // entry equals STARTED.
                    hostStarted = (statuses.get("Host") != null && statuses.get("Host") == ServiceManager.ServiceStatus.STARTED);
                    authStarted = (statuses.get("Auth") != null && statuses.get("Auth") == ServiceManager.ServiceStatus.STARTED);
                } else if (name == "change") {
                    // Service changed callback
                    String service = data.optString("service");
                    // Change events for services other than Host and Auth are ignored.
                    if (service != "Host" && service != "Auth") {
                        return; // Service name doesn't match
                    }
                    Object status = data.opt("changedTo");
                    if (status == null) {
                        return; // invalid callback call
                    }
                    // Only a change to STARTED sets a flag, and only for the service named in the
                    // event; other transitions leave both flags false.
                    if ((ServiceManager.ServiceStatus) status == ServiceManager.ServiceStatus.STARTED) {
                        hostStarted = service == "Host";
                        authStarted = service == "Auth";
                    }
                } else {return;}

                // Host and Auth have separate promises, so sync proceeds only after both services
                // have been seen as started, in either order.
                if (hostStarted) { syncInitialization.resolve(null); }
                if (authStarted) { syncInitialization2.resolve(null); }
            }
        });

        // get service configurationStore properties
        // serviceURL
        getPreferenceStoreStringValue(CONFIGURATION_SERVICE_STORE_NAME, "serviceURL").then(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object o) {
                try {
                    // The result is rebuilt from JSON as a ServiceResult; any failure leaves
                    // mConfigurationServiceURL unchanged.
                    ServiceResult result = ServiceResult.fromJson((JSONObject) o);

                    // An empty string here means the key was missing or the store unreadable,
                    // since the string getter wraps "" on failure.
                    mConfigurationServiceURL = (String) result.get();
                } catch (Exception e) {

                }
            }
        });

        // intervalTime
        try {
            // Loads the interval from the same store; this read does not delay the resolution
            // returned at the end.
            getPreferenceStoreIntValue(CONFIGURATION_SERVICE_STORE_NAME, CONFIGURATION_FILE_PREF_INTERVAL_KEY).then(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object o) {
                    int value = -1;
                    try {
                        // Any cast or parse failure keeps value at -1, which leaves the default
                        // interval in place.
                        value = (int) ServiceResult.fromJson((JSONObject) o).get();
                    } catch (Exception e) {

                    }
                    // -1 is the int getter's failure value, so only a successfully read interval
                    // other than -1 replaces mTimerInterval.
                    if (value != -1) {
                        mTimerInterval = value;
                    }
                }
            });
        } catch (Exception e) {
        }

        // Initialization reports success at once, without waiting for the preference reads or for
        // the Host and Auth status events.
        return Promise.resolved(true);
    }

    /**
     * public method for adding/updating an preference store value
     */
    public Promise setPreferenceStoreValue(String configurationStoreName, String configurationStoreKey, Object configurationStoreValue, boolean updateWebService) {
        // Pass-through kept as the name registered for SET_VALUE in setServiceMethodsMap; the
        // result is exactly addPreferenceStoreValue's.
        return (addPreferenceStoreValue(configurationStoreName, configurationStoreKey, configurationStoreValue, updateWebService));
    }

    /**
     * sets methods names from configuration service that is going to be used on execution
     */
    @Override
    public void setServiceMethodsMap() {
        // Maps each IPC request to the method name called for it; names must match the public
        // methods below exactly.
        mServiceMethodsMap.put(IPC.protocol.request.GET_VALUE, "getPreferenceStoreValue");
        mServiceMethodsMap.put(IPC.protocol.request.SET_VALUE, "setPreferenceStoreValue");
        mServiceMethodsMap.put(IPC.protocol.request.SYNC, "sync");
        mServiceMethodsMap.put(IPC.protocol.request.GET_STORE, "getPreferenceStoreIPC");

        // Parameter names are listed in declaration order; they pair position by position with the
        // types below.
        mNativeMethodParamNames.put("getPreferenceStoreValue", new String[]{"configurationStoreName", "configurationStoreKey"});
        mNativeMethodParamNames.put("setPreferenceStoreValue", new String[]{"configurationStoreName", "configurationStoreKey", "configurationStoreValue", "updateWebService"});
        // The IPC "sync" entry uses the three-argument overload, so IPC callers must supply
        // domains, identifiers and domainsVersions.
        mNativeMethodParamNames.put("sync", new String[]{"domains", "identifiers", "domainsVersions"});
        mNativeMethodParamNames.put("getPreferenceStoreIPC", new String[]{"configurationStoreName"});

        mNativeMethodParamTypes.put("getPreferenceStoreValue", new Class[]{String.class, String.class});
        // Boolean.TYPE stands for the primitive boolean, matching the declared updateWebService
        // parameter.
        mNativeMethodParamTypes.put("setPreferenceStoreValue", new Class[]{String.class, String.class, Object.class, Boolean.TYPE});
        mNativeMethodParamTypes.put("sync", new Class[]{JSONArray.class, JSONObject.class, JSONObject.class});
        mNativeMethodParamTypes.put("getPreferenceStoreIPC", new Class[]{String.class});
    }

    /**
     * sets service name
     */
    @Override
    public void setServiceName() {
        // This name sets how the service is identified; sync looks up its peers the same way, with
        // "auth" and "host".
        mServiceName = "configuration";
    }


    /**
     * public method for synchronizing configuration for a specific set of domains
     */

    public Promise sync(String domain) {
        // Wraps one domain in an array and sends empty identifiers and versions; the host
        // identifiers are still merged in by the full sync.
        JSONArray domains = new JSONArray();
        domains.put(domain);
        return sync(domains, new JSONObject(), new JSONObject());
    }

    /**
     * public method for synchronizing configuration for a specific set of domains
     */
    public Promise sync(final JSONArray domains, final JSONObject identifiers, JSONObject domainsVersions) {
        final Promise promise = new Promise();
        // Domain versions are computed at call time, before waiting for Host and Auth, and
        // captured for the later request.
        final JSONObject domainVersionsProcessed = ConfigurationUtils.ProcessDomainVersions(domains, domainsVersions, mContext);

        // Nothing runs until both syncInitialization promises have resolved, that is, until Host
        // and Auth have been reported STARTED.
        Promise.all(syncInitialization, syncInitialization2).then(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object o) {

                // When no Auth service is registered, nothing further runs and the returned
                // promise stays pending.
                Auth auth = (Auth) ServiceManager.getService("auth");
                if (auth != null) {

                    // The token result is passed on as authResults; getDownloadLink later reads
                    // its "token" string.
                    Promise getAuthToken = auth.getAuthToken();
                    getAuthToken.then(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object o) {
                            // get identifiers
                            final JSONObject authResults = (JSONObject) o;
                            Host host = (Host) ServiceManager.getService("host");
                            // When the Host service is missing, the case is only logged and the
                            // returned promise stays pending.
                            if (host != null) {
                                final Promise getIdentifiers = host.getIdentifiers();
                                getIdentifiers.then(new Promise.TriggerListener() {
                                    @Override
                                    public void onTrigger(Object o) {
                                        // setup a JSONObject to store the hostIdentifiers
                                        JSONObject hostIdentifiers = null;
                                        // A result that is null or not a JSONObject leaves
                                        // hostIdentifiers null, which becomes an empty object
                                        // below.
                                        if (o != null && o instanceof JSONObject) {
                                            hostIdentifiers = (JSONObject) o;
                                            // getIdentifiers returns either a ServiceResult with value or just the JSONObject with hostIdentifiers
                                            if (hostIdentifiers.has("value")) {
                                                try {
                                                    // A ServiceResult-style reply is unwrapped to its
                                                    // "value" object; when "value" is not an object, the
                                                    // outer object is kept and the error logged.
                                                    hostIdentifiers = hostIdentifiers.getJSONObject("value");
                                                } catch (JSONException e) {
                                                    Logger.error("Configuration service: sync: getIdentifiers.onDone: value field in identifiers does not exist: ", e);
                                                }
                                            }
                                        }
                                        // Guarantees a non-null object for the merge loop.
                                        if (hostIdentifiers == null) {
                                            hostIdentifiers = new JSONObject();
                                        }

                                        // merge host identifiers with the identifiers sent as string
                                        final JSONObject identifiersFinal = new JSONObject();
                                        // Host identifiers are copied first and the caller's
                                        // second, so a caller key overrides a host key of the same
                                        // name; for example host {"id":"h"} and caller {"id":"c"}
                                        // give {"id":"c"}.
                                        for (JSONObject identifiersJson : new JSONObject[]{hostIdentifiers, identifiers}) {
                                            Iterator<String> keys = identifiersJson.keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                try {
                                                    identifiersFinal.put(key, identifiersJson.get(key));
                                                } catch (JSONException e) {
                                                    Logger.error("Configuration service: sync: error merging identifiers");
                                                    // A merge error rejects the whole sync and stops
                                                    // before checkAvailableUpdates runs.
                                                    promise.reject(null);
                                                    return;
                                                }
                                            }
                                        }

                                        // check if there is an update for this sync request
                                        checkAvailableUpdates(domains, identifiersFinal, domainVersionsProcessed, authResults).then(new Promise.TriggerListener() {
                                            @Override
                                            public void onTrigger(final Object o) {
                                                // start a new thread to execute long task
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // Runs in its own thread because
                                                        // downloadConfigurations and applyConfigurations
                                                        // reach downloadFile and extractFolder, which block
                                                        // until their workers finish.
                                                        String downloadLink = null;
                                                        if (o != null) {

                                                            try {
                                                                downloadLink = (String) o;
                                                            } catch (Exception e) {
                                                                // not a string, no download link
                                                            }
                                                        }
                                                        // A null result from checkAvailableUpdates means no
                                                        // update, and the sync resolves below without
                                                        // downloading.
                                                        if (downloadLink != null) {
                                                            // Signals progress to the caller, an update with no
                                                            // value, before the download starts.
                                                            promise.update(null);
                                                            // update the configurationStore
                                                            final Promise download = downloadConfigurations(downloadLink);
                                                            // Download, extraction and deletion run in order; a
                                                            // failure at any step rejects the sync promise with
                                                            // no value.
                                                            download.then(new Promise.TriggerListener() {
                                                                @Override
                                                                public void onTrigger(Object o) {
                                                                    // Extraction runs once downloadConfigurations has
                                                                    // resolved; a failed download rejects instead.
                                                                    Promise apply = applyConfigurations();
                                                                    apply.then(new Promise.TriggerListener() {
                                                                        @Override
                                                                        public void onTrigger(Object o) {
                                                                            promise.resolve(null);
                                                                        }
                                                                    });
                                                                    apply.catchError(new Promise.TriggerListener() {
                                                                        @Override
                                                                        public void onTrigger(Object o) {
                                                                            promise.reject(null);
                                                                        }
                                                                    });

                                                                }
                                                            });
                                                            // A failed download skips extraction entirely, so
                                                            // packs already on disk are left as they are.
                                                            download.catchError(new Promise.TriggerListener() {
                                                                @Override
                                                                public void onTrigger(Object o) {
                                                                    promise.reject(null);
                                                                }
                                                            });
                                                        } else {
                                                            // Resolves with null without touching any files when
                                                            // the server has no link for this request.
                                                            promise.resolve(null);
                                                        }

                                                    }
                                                }).start();
                                            }
                                        });
                                    }
                                });
                                // A failed identifiers lookup rejects the sync; no update check is
                                // made.
                                getIdentifiers.catchError(new Promise.TriggerListener() {
                                    @Override
                                    public void onTrigger(Object o) {
                                        Logger.error("Configuration service: sync: getIdentifiers promise called onFail");
                                        promise.reject(null);
                                    }
                                });

                            } else {
                                // handle null
                                Logger.error("Configuration service: sync: Host service is NULL");
                            }

                        }
                    });
                    // A failed token lookup rejects the sync before the Host service is consulted.
                    getAuthToken.catchError(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object o) {
                            Logger.error("Configuration service: sync: getAuthToken promise called onFail");
                            promise.reject(null);
                        }
                    });
                }
            }
        });
        // Returned at once; it settles later on the listener chain above, or stays pending when
        // Auth or Host is missing.
        return promise;
    }
}
