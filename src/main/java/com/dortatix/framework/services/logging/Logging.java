package com.dortatix.framework.services.logging;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;

import app.res.ids.promise.Promise;
import app.res.ids.promise.ServiceResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends app events to the event log, a web service at the serviceURL of this service's
 * configuration store.
 */
public class Logging extends Service {
    public final String SERVICE_STORE_NAME = "services_logging";
    public final int mDefaultHttpConnectionTimeout = 10 * 1000;

    /**
     * Posts a batch of events (JSON objects) to serviceURL/events; resolves with the event log's
     * answer, rejects with the reason it failed.
     */
    public Promise writeEvents(final JSONArray events) {
        final Promise promise = new Promise();
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        configuration.getPreferenceStoreStringValue(SERVICE_STORE_NAME, "serviceURL").then(new Promise.TriggerListener() {
            @Override
            public void onTrigger(final Object value) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = (String) ServiceResult.fromJson((JSONObject) value).get();
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json");
                            promise.resolve(HttpUtils.httpPostAndGetResponse(url + "/events", mDefaultHttpConnectionTimeout,
                                    HttpUtils.HttpRequestMethods.POST, headers, events.toString()));
                        } catch (Exception e) {
                            promise.reject("Cannot write events: " + e.getMessage());
                        }
                    }
                }).start();
            }
        });
        return promise;
    }

    @Override
    public void setServiceName() {
        mServiceName = "logging";
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.WRITE_EVENTS, "writeEvents");
        mNativeMethodParamNames.put("writeEvents", new String[]{"events"});
        mNativeMethodParamTypes.put("writeEvents", new Class[]{JSONArray.class});
    }
}
