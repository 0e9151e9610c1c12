/*
 * Supplies host details over IPC: the framework name, the app version and a persistent framework
 * id, plus stored identifiers, the device locale and a system-log writer.
 * internalServiceInitialize fills the shared frameworkInfo object. It sets version and name at
 * once, and sets the id once generateFrameworkId settles, resolving its own promise only then. The
 * id is read from the Configuration service's framework_id store, or is a new random UUID that
 * setFrameworkIDPref writes back. setServiceMethodsMap lists the four callable methods with their
 * parameter names and types.
 */
package com.dortatix.framework.services.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host service implementation
 */
public class Host extends Service {
    /**
     * Shared between initialization, which fills it, and getFrameworkInfo, which serializes it;
     * its fields stay null until internalServiceInitialize runs, and frameworkId stays null until
     * the id promise settles.
     */
    public FrameworkInfo frameworkInfo;

    //Configuration service store name
    public final String HOST_SERVICE_STORE_NAME = "services_host";

    /**
     * Tag for the Android debug log line written when initialization starts.
     */
    public static final String TAG = "Host";

    /**
     * Created empty up front so getFrameworkInfo can serialize it even before initialization has
     * run.
     */
    public Host() {
        frameworkInfo = new FrameworkInfo();
    }

    /**
     * Reads the framework id from Configuration service, generating and storing
     * a new one if none is stored
     *
     * @return Promise resolved with the framework id
     */
    private Promise generateFrameworkId() {
        // A new UUID is made on every call, but it is used and stored only when no non-empty id is
        // already stored.
        final Promise frameworkIDPromise = new Promise();
        final String guid = UUID.randomUUID().toString().toLowerCase();
        Configuration configurationService = (Configuration) ServiceManager.getService("configuration");
        if (configurationService != null) {
            // A stored value arrives as a JSON object holding the id under "value"; a null result
            // means nothing has been stored yet, so the new UUID is persisted and returned.
            configurationService.getPreferenceStoreValue("framework_id", "framework_id").addListener(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object value) {
                    if (value == null) {
                        setFrameworkIDPref(guid);
                        frameworkIDPromise.resolve(guid);
                    } else {
                        try {
                            // An object without a "value" string makes getString throw
                            // JSONException, which goes to the catch below and is only logged.
                            String guidValue = ((JSONObject) value).getString("value");
                            // An empty stored id is treated like a missing one, so it is replaced
                            // by the new UUID and that UUID is stored.
                            if (guidValue == null || guidValue.length() <= 0) {
                                setFrameworkIDPref(guid);
                                frameworkIDPromise.resolve(guid);
                                return;
                            }
                            frameworkIDPromise.resolve(guidValue);
                        } catch (JSONException ex) {
                            Logger.logError(MessageFormatter.concat("[Host] (generateFrameworkId) Exception: ", ex));
                        }
                    }
                }
            });
        } else {
            // Without a Configuration service, setFrameworkIDPref stores nothing, so each call
            // yields a fresh UUID.
            setFrameworkIDPref(guid);
            frameworkIDPromise.resolve(guid);
        }

        return frameworkIDPromise;
    }

    /**
     * Gets framework version from application
     *
     * @return (String) The applications' version name.
     */
    private String getFrameworkVersion() {
        // Falls back to "1.0.0" when the package manager cannot find this app's own package name.
        PackageManager pm = mContext.getPackageManager();
        String versionName = "1.0.0";

        try {
            String packageName = mContext.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("[Host] (getFrameworkVersion) Exception: " + e);
        }
        return versionName;
    }

    /**
     * Returns information about the host. (version, name, id...)
     *
     * @return request Promise.resolve with JSON object with properties:
     * version: (String) framework version
     * name: (String) framework name
     * frameworkId: (String) id of the framework
     */
    public Promise getFrameworkInfo() {
        // Resolved at once with a snapshot of the current fields; before initialization finishes,
        // frameworkId may still be null in the output.
        return new Promise().resolve(this.frameworkInfo.toJSON());
    }

    /**
     * Provides the stored identifiers together with device information
     *
     * @return Promise
     */
    public Promise getIdentifiers() {
        // Resolves with the object stored under "identifiers" in the services_host store, with
        // device details appended; rejects with null when the Configuration service is missing or
        // its result is not a JSON object.
        final Promise getIdentifiersPromise = new Promise();
        Configuration configurationService = (Configuration) ServiceManager.getService("configuration");
        if (configurationService != null) {
            configurationService.getPreferenceStoreValue(HOST_SERVICE_STORE_NAME, "identifiers")
                    .addListener(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object value) {
                            // A null value also fails the instanceof test, so both cases lead to
                            // rejection.
                            if (value != null && value instanceof JSONObject) {
                                if (((JSONObject) value).has("value")) {
                                    try {
                                        JSONObject identifiers = ((JSONObject) value).getJSONObject("value");
                                        // Example: a stored device array ["android"] becomes
                                        // ["android", manufacturer, model] in place; with no
                                        // device array, a new one holding those same three entries
                                        // is added.
                                        JSONArray device = identifiers.optJSONArray("device");
                                        if (device == null) {
                                            identifiers.put("device", new JSONArray()
                                                    .put("android")
                                                    .put(Build.MANUFACTURER)
                                                    .put(Build.MODEL));
                                        } else {
                                            device.put(Build.MANUFACTURER)
                                                    .put(Build.MODEL);
                                        }
                                        getIdentifiersPromise.resolve(identifiers);
                                    } catch (JSONException ex) {
                                        Logger.logError(MessageFormatter.concat("[Host] (getIdentifiers) Configuration service: sync: getIdentifiers.onDone: value field in identifiers does not exist: ", ex));
                                        getIdentifiersPromise.reject(null);
                                    }
                                }
                            } else {
                                getIdentifiersPromise.reject(null);
                            }
                        }
                    });
        } else {
            getIdentifiersPromise.reject(null);
        }
        return getIdentifiersPromise;
    }

    /**
     * Provides locale parameters of the current device
     *
     * @return Promise
     * - resolved info
     */
    public Promise getLocale() {
        // Example: a default locale of English (United States) gives region "US" and language
        // "en"; a locale with no country gives an empty region.
        JSONObject localeInfo = new JSONObject();
        Locale locale = Locale.getDefault();
        try {
            localeInfo.put("region", locale.getCountry());
            localeInfo.put("language", locale.getLanguage());
        } catch (JSONException e) {
            Logger.logError(MessageFormatter.concat("[Host] (getLocale) Exception building regionalInfo json: ", e));
        }
        return Promise.resolved(localeInfo);
    }

    /**
     * Implementation of service initialization
     * used by ServiceManager
     *
     * @return Promise resolved once the framework id is set
     */
    @Override
    public Promise internalServiceInitialize() {
        // Resolved only after the framework id is known, so anything waiting on initialization
        // sees version, name and id all set.
        final Promise promise = new Promise();
        Log.d(TAG, "internalServiceInitialize: ");
        //Setting framework version
        this.frameworkInfo.version = getFrameworkVersion();

        //Setting framework name
        this.frameworkInfo.name = "android";

        //Generating Framework Id
        generateFrameworkId().addListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object value) {
                // Every path in generateFrameworkId that resolves its promise passes a String, so
                // this cast holds.
                frameworkInfo.frameworkId = (String) value;
                promise.resolve(null);
            }
        });
        return promise;
    }

    /**
     * Sets the frameworkID in Configuration service
     */
    public void setFrameworkIDPref(String guid) {
        // Looks up the Configuration service again and does nothing when it is absent; the id is
        // written to the framework_id store under the framework_id key.
        Configuration configurationService = (Configuration) ServiceManager.getService("configuration");
        if (configurationService != null) {
            configurationService.setPreferenceStoreValue("framework_id", "framework_id", guid, true);
        }
    }

    /**
     * Service specific implementation callback for settings service methods
     * Here service should put its methods into mServiceMethodsMap using
     * appropriate method name constants
     */
    @Override
    public void setServiceMethodsMap() {
        // Each IPC request constant maps to a method name, and the two tables keyed by that name
        // list parameter names and types in matching order; writeSystemLog takes its single "msg"
        // parameter as a String.
        mServiceMethodsMap.put(IPC.protocol.request.GET_FRAMEWORK_INFO, "getFrameworkInfo");
        mServiceMethodsMap.put(IPC.protocol.request.GET_IDENTIFIERS, "getIdentifiers");
        mServiceMethodsMap.put(IPC.protocol.request.GET_LOCALE, "getLocale");
        mServiceMethodsMap.put(IPC.protocol.request.GET_WRITE_TO_SYSTEM_LOG, "writeSystemLog");

        mNativeMethodParamNames.put("getFrameworkInfo", new String[]{});
        mNativeMethodParamNames.put("getIdentifiers", new String[]{});
        mNativeMethodParamNames.put("getLocale", new String[]{});
        mNativeMethodParamNames.put("writeSystemLog", new String[]{"msg"});

        mNativeMethodParamTypes.put("getFrameworkInfo", new Class[]{});
        mNativeMethodParamTypes.put("getIdentifiers", new Class[]{});
        mNativeMethodParamTypes.put("getLocale", new Class[]{});
        mNativeMethodParamTypes.put("writeSystemLog", new Class[]{String.class});
    }

    /**
     * Service specific name setter
     */
    @Override
    public void setServiceName() {
        mServiceName = "host";
    }

    /**
     * Writes the message to the app logger and resolves with null at once; the shown code never
     * rejects this promise.
     */
    public Promise writeSystemLog(String message) {
        Promise result = new Promise();
        Logger.log(message);
        result.resolve(null);
        return result;
    }
}
