package com.dortatix.framework.services.cloudstorage;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import app.res.ids.promise.Promise;
import app.res.ids.promise.ServiceResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Uploads files to cloud storage buckets, at the serviceURL of this service's configuration
 * store.
 */
public class CloudStorage extends Service {
    public final String SERVICE_STORE_NAME = "services_cloudstorage";
    public final int BUFFER_SIZE = 4096;

    /**
     * Uploads the file to serviceURL/bucket/key, under the file's own name when key is empty.
     * Resolves with {"name": "transferred", "bucket", "key"}; rejects with the reason it failed.
     */
    public Promise sendFile(final String path, final String bucket, final String key, final String fileType) {
        final Promise promise = new Promise();
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        configuration.getPreferenceStoreStringValue(SERVICE_STORE_NAME, "serviceURL").then(new Promise.TriggerListener() {
            @Override
            public void onTrigger(final Object value) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection connection = null;
                        try {
                            File file = new File(path);
                            String name = key.isEmpty() ? file.getName() : key;
                            String url = ServiceResult.fromJson((JSONObject) value).get() + "/" + bucket + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
                            connection = (HttpURLConnection) new URL(url).openConnection();
                            connection.setRequestMethod("PUT");
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", fileType.isEmpty() ? "application/octet-stream" : fileType);
                            connection.setFixedLengthStreamingMode(file.length());
                            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                                byte[] buffer = new byte[BUFFER_SIZE];
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                            }
                            int code = connection.getResponseCode();
                            if (code / 100 != 2) {
                                throw new IOException("the bucket answered HTTP " + code);
                            }
                            promise.resolve(new JSONObject().put("name", "transferred").put("bucket", bucket).put("key", name));
                        } catch (Exception e) {
                            promise.reject("Cannot send file: " + e);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                }).start();
            }
        });
        return promise;
    }

    @Override
    public void setServiceName() {
        mServiceName = "cloudStorage";
    }

    @Override
    public void setServiceMethodsMap() {
    }
}
