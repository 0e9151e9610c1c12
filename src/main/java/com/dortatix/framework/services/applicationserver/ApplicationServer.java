package com.dortatix.framework.services.applicationserver;

import android.app.Activity;
import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.packagemanager.PackageManager;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.res.ids.promise.ValueHolder;

import java.io.File;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that maps URLs to application resource files through the package manager service.
 */
public class ApplicationServer extends Service {
    public final String defaultAppPath = "";

    /**
     * Parses the app name and the resource path from a given URL and resolves them to a File using the package
     * manager service
     * @param context The resolving is only done when this is an {@link Activity}
     * @param url The requested URL. Its host is the application name and its path is the resource path.
     * @return A File pointing to the resolved resource, or null
     */
    public File getApplicationResourceByURL(Context context, String url) {
        // Filled from the onDone listener; stays null when the context is not an Activity, the
        // service is absent or the lookup does not resolve.
        final ValueHolder<File> appEntryPath = new ValueHolder<>();

        // Only resolved for activities
        if (context instanceof Activity) {
            try {
                // An invalid URL throws URISyntaxException and returns null through the catch.
                URI uri = new URI(url);

                // Get a name of an application from the uri and get the resource path
                String appName = getAppNameFromURL(uri);
                String requestedResource = getResourcePathFromURL(uri);

                // Using the package manager service, get the location of the requested resource
                PackageManager packageManager = (PackageManager) ServiceManager.getService("packageManager");
                if (packageManager != null) {
                    Promise getApplicationResourcePath = packageManager.getApplicationResourcePath(appName, requestedResource);
                    getApplicationResourcePath.onDone(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object data) {
                            // Only the value set by the time execute() returns is seen; a
                            // resolution after that is lost.
                            appEntryPath.value = new File(((String) data));
                        }
                    });
                    getApplicationResourcePath.execute();
                }
            } catch (Exception e) {
                Logger.logError("[ApplicationServer] Exception (getApplicationResourceByURL): " + e);
                return null;
            }
        }

        return appEntryPath.value;
    }

    public String getAppNameFromURL(URI uri) {
        return uri.getHost();
    }

    public String getResourcePathFromURL(URI uri) {
        return uri.getPath();
    }

    public Promise getBasePath() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("basePath", "mce://");
        } catch (JSONException exception) {
            Logger.logError("[ApplicationServer] Exception (getBasePath): " + exception.getClass().getSimpleName());
        }

        return Promise.resolved(jsonObject);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setServiceMethodsMap() {
        // Takes no arguments, so both the names and types arrays are empty.
        mServiceMethodsMap.put(IPC.protocol.request.GET_BASE_PATH, "getBasePath");
        mNativeMethodParamNames.put("getBasePath", new String[]{});
        mNativeMethodParamTypes.put("getBasePath", new Class[]{});
    }

    @Override
    public void setServiceName() {
        mServiceName = "applicationServer";
    }
}
