/*
 * Wraps Android location APIs behind promises. getLocation and getGPSLockStatus both go through
 * getLocationForProvider. That method checks permission and GPS hardware, may switch the system
 * location mode on when a provider is disabled, and then streams "position" events until a timeout
 * or a "stop" notification. When it changed the mode, it then restores the earlier one.
 * listenToLocationState registers a broadcast receiver that emits "locationState" events until
 * "stop", while getLocationState and setLocationState read and write Settings.Secure.LOCATION_MODE
 * directly.
 */
package com.dortatix.framework.services.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dortatix.framework.services.Service;

import androidx.core.content.ContextCompat;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location service implementation
 */
public class Location extends Service {
    /**
     * checks for location permission.
     *
     * @return boolean - if location permission granted returns true
     */
    public static boolean checkLocationPermission(Context context) {
        // On API 23 and newer, both fine and coarse location must be granted at runtime; older
        // versions grant manifest permissions at install, so true is returned without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * checks whether the device has gps sensor.
     *
     * @return boolean
     */
    private boolean hasGpsSensor(Context context) {
        // Checks for GPS hardware; getLocationForProvider rejects without it even when only the
        // network provider is requested.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * checks for the location provider.
     *
     * @return boolean
     */
    private Boolean isProvidersEnabled(String provider, Context context) {
        // Starts false, so a null LocationManager or an SDK older than DONUT reports the provider
        // as disabled.
        Boolean isEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            LocationManager lm = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {
                isEnabled = lm.isProviderEnabled(provider);
            }
        }
        return isEnabled;
    }

    /**
     * Getting gps lock status.
     *
     * @param timeout - specifies a time interval, in milliseconds, after which a
     *                location request should fail (-1 for never fails)
     * @return promise
     */
    @SuppressLint("MissingPermission")
    public Promise getGPSLockStatus(int timeout) {
        // With only the GPS provider in the list, a disabled provider leads getLocationForProvider
        // to request mode 1.
        ArrayList<String> list = new ArrayList<>();
        list.add(LocationManager.GPS_PROVIDER);
        return getLocationForProvider(timeout, list);
    }

    /**
     * requests location readings from the gps and network providers.
     *
     * @param timeoutMS - specifies a time interval, in milliseconds, after which a
     *                  location request should fail (-1 for never fails)
     * @return promise
     */
    public Promise getLocation(int timeoutMS) {
        // With both providers in the list, a disabled provider leads getLocationForProvider to
        // request mode 3.
        ArrayList<String> list = new ArrayList<>();
        list.add(LocationManager.GPS_PROVIDER);
        list.add(LocationManager.NETWORK_PROVIDER);
        return getLocationForProvider(timeoutMS, list);
    }

    /**
     * requests location readings from the given providers until stopped or timed out.
     *
     * @param timeoutMS - specifies a time interval, in milliseconds, after which a
     *                  location will fail (-1 for never fails)
     * @param list      - specifies an array of provider string, in which the
     *                  location request works on
     * @return promise
     */
    public Promise getLocationForProvider(int timeoutMS, ArrayList<String> list) {
        final Promise promise = new Promise();
        // Example: on a device with no GPS sensor and no permission, the rejection reason is
        // "notSupported", because the sensor test takes precedence.
        if (!checkLocationPermission(this.mContext) || !hasGpsSensor(this.mContext)) {
            //Location permissions check
            String rejectMsg = !hasGpsSensor(this.mContext) ? "notSupported" : "missingPermission";
            promise.reject(rejectMsg);
            return promise;
        }
        // Stays false unless a mode write succeeds; the timeout and stop paths use it to decide
        // whether to restore the mode read below.
        boolean isLocationStateChanged = false;
        int locationMode = 0;
        for (String provider : list) {
            if (!isProvidersEnabled(provider, this.mContext)) {
                try {
                    // The current mode is read before it is overwritten so it can be put back
                    // later; 0 is used when the setting is absent.
                    locationMode = Settings.Secure.getInt(this.mContext.getContentResolver(), "location_mode", 0);
                    ContentResolver cr = this.mContext.getContentResolver();
                    int deviceSensorState = 1;
                    // Example: a list of just "gps" writes 1, while ["gps", "network"] or any list
                    // not made only of GPS writes 3, the platform values
                    // LOCATION_MODE_SENSORS_ONLY and LOCATION_MODE_HIGH_ACCURACY.
                    if (list.size() != 1 || !list.get(0).equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                        deviceSensorState = 3;
                    }
                    // putInt returns true on success; any exception, such as one from lacking
                    // permission to write secure settings, is logged and leaves the flag
                    // unchanged.
                    isLocationStateChanged = Settings.Secure.putInt(cr, Settings.Secure.LOCATION_MODE, deviceSensorState);
                } catch (Exception e) {
                    Logger.logError(MessageFormatter.concat("[Location] (getGPSLockStatus) failed to change location state ", e));
                }
                // Rejects before any listener or timer exists, so nothing needs to be undone on
                // this path.
                if (!isLocationStateChanged) {
                    //case of failing to change state
                    promise.reject("sensorStateOff");
                    return promise;
                }
            }
        }

        // Copies into final locals because the anonymous timeout task can only capture effectively
        // final values.
        final boolean finalIsLocationStateChanged = isLocationStateChanged;
        final int finalLocationMode = locationMode;

        // Each fix is emitted as
        // {"name":"position","data":{"longitude","latitude","altitude","accuracy"}} while the
        // promise stays open, so a caller can receive many positions.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {

                // A null fix is skipped; a JSON failure is logged and that fix is dropped.
                if (location != null) {
                    try {
                        JSONObject posObj = new JSONObject();
                        posObj.put("longitude", location.getLongitude());
                        posObj.put("latitude", location.getLatitude());
                        posObj.put("altitude", location.getAltitude());
                        posObj.put("accuracy", location.getAccuracy());
                        promise.emit((new JSONObject())
                                .put("name", "position")
                                .put("data", posObj));

                    } catch (Exception e) {
                        Logger.logError(MessageFormatter.concat("[Location] (onLocationChanged) failed to add location to result ", e));
                    }
                }
            }

            // Status and provider changes are ignored, so a provider switched off mid-request does
            // not end the promise.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // May be null; each later use is guarded.
        final LocationManager locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

        // The executor is created even when there is no timeout; in that case only the stop
        // notification shuts it down.
        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();

        // Only -1 disables the timeout; schedule runs a 0 or other negative delay at once, ending
        // the request almost immediately.
        if (timeoutMS != -1) {
            //Add timeout only if it's not never
            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Updates are removed before resolving so no position is emitted afterwards,
                    // and then the earlier mode is restored only if this call changed it.
                    try {
                        if (locationManager != null && locationListener != null)
                            locationManager.removeUpdates(locationListener);
                        promise.resolve(null);
                        if (finalIsLocationStateChanged) {
                            Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, finalLocationMode);
                        }
                    } catch (Exception e) {
                        Logger.logError(MessageFormatter.concat("[Location] (getGPSLockStatus) failed to report timeout ", e));
                    }
                    // Shuts the executor down after the single run so its thread does not linger.
                    testTimer.shutdown();
                }
            }, timeoutMS, TimeUnit.MILLISECONDS);
        }

        // Re-checks each provider because the mode may have just been changed; providers that are
        // still disabled get no updates, and the promise then ends only by timeout or stop.
        for (String provider : list) {
            if (isProvidersEnabled(provider, this.mContext)) {
                // Asks for fixes at least 1000 ms apart with no minimum distance, delivered on the
                // main looper so the calling thread needs no looper of its own.
                if (locationManager != null)
                    locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        }

        // A second pair of final copies of the same values, captured by the stop handler.
        final boolean checkIsLocationStateChanged = isLocationStateChanged;
        final int checkLocationState = locationMode;
        // Expects {"notification":{"name":"stop"}}; other names are ignored, and a payload without
        // these keys throws JSONException, which is logged.
        promise.addNotificationListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object notifyObj) {
                JSONObject requestObj = (JSONObject) notifyObj;
                try {
                    JSONObject notification = requestObj.getJSONObject("notification");
                    if (notification.getString("name").equals("stop")) {
                        if (locationManager != null) {
                            locationManager.removeUpdates(locationListener);
                        }
                        if (testTimer != null && !testTimer.isShutdown()) {
                            // shutdownNow cancels a pending timeout so it cannot resolve the
                            // promise again or restore the mode a second time.
                            testTimer.shutdownNow();
                        }
                        promise.resolve(null);
                        // Restoring happens after resolving, as on the timeout path, so a failing
                        // putInt here throws out of the handler rather than blocking the
                        // resolution.
                        if (checkIsLocationStateChanged) {
                            Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, checkLocationState);
                        }
                    }
                } catch (JSONException exc) {
                    Logger.logError(MessageFormatter.concat("[Location] (getGPSLockStatus) (onTrigger) Exception ", exc));
                }
            }
        });
        return promise;
    }

    /**
     * Gets the location state.
     *
     * @return promise
     */
    public Promise getLocationState() {
        // Resolves with the integer location mode, or 0 when the setting is absent.
        final Promise promise = new Promise();
        int locationMode = 0;
        try {
            // On failure the promise is rejected with null, and execution still goes on to the
            // resolve call below with locationMode at 0.
            locationMode = Settings.Secure.getInt(this.mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);

        } catch (Exception e) {
            try {
                promise.reject(null);
                Logger.logError("[Location] (getLocationState) Failed to get Location mode " + e);
            } catch (Exception jsonException) {
                Logger.logError(MessageFormatter.concat("[Location] (getLocationState) failed to put result in JSON ", jsonException));
                return promise;
            }
        }
        try {
            promise.resolve(locationMode);
        } catch (Exception e) {
            Logger.logError(MessageFormatter.concat("[Location] (getLocationState) failed to put result in JSON ", e));
        }
        return promise;
    }

    /**
     * Listen to the location state.
     *
     * @return A promise object that emits "locationState" events with an "enabled"
     * flag and resolves when a "stop" notification arrives
     */

    public Promise listenToLocationState() {
        // The promise never resolves by itself; it stays open until a "stop" notification arrives.
        final Promise promise = new Promise();

        // Reports enabled when either GPS or network is on; for example, GPS off with network on
        // emits {"name":"locationState","data":{"enabled":true}}.
        final BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // The filter also admits ACTION_PROVIDER_CHANGED, but only
                // PROVIDERS_CHANGED_ACTION leads to an event.
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        boolean isEnabled = isGpsEnabled || isNetworkEnabled;
                        try {
                            promise.emit((new JSONObject())
                                    .put("name", "locationState")
                                    .put("data", (new JSONObject())
                                            .put("enabled", isEnabled)));
                        } catch (JSONException exc) {
                            Logger.logError(MessageFormatter.concat("[Location] (listenToLocationState) failed to send event ", exc));

                        }
                    }

                }
            }
        };

        // On "stop", the receiver is unregistered; a failure there, such as the receiver already
        // being gone, is logged and the promise still resolves.
        promise.addNotificationListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object notifyObj) {

                JSONObject requestObj = (JSONObject) notifyObj;
                try {
                    JSONObject notification = requestObj.getJSONObject("notification");
                    if (!notification.getString("name").equals("stop")) {

                        // ignore other notifications
                        return;
                    }
                    try {
                        mContext.unregisterReceiver(gpsSwitchStateReceiver);
                    } catch (Exception e) {
                        Logger.logError("[Location] (listenToLocationState) unregisterReceiver in stop event Exception: " + e);
                    }

                    promise.resolve(null);
                } catch (JSONException exc) {
                    Logger.logError(MessageFormatter.concat("[Location] (listenToLocationState) (onTrigger) Exception ", exc));
                }

            }
        });
        // The receiver is registered last, after the stop handler is in place; no initial state is
        // emitted, so the first event comes only on a change.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        this.mContext.registerReceiver(gpsSwitchStateReceiver, filter);
        return promise;
    }

    /**
     * Changes the location state to state given
     *
     * @param state locationMode given by user to change the state
     *              LOCATION_MODE_HIGH_ACCURACY (High accuracy)
     *              LOCATION_MODE_BATTERY_SAVING (Battery saving)
     *              LOCATION_MODE_SENSORS_ONLY (Device only)
     *              LOCATION_MODE_OFF (Off)
     * @return promise success = true if the state is changed to the requested, else false
     */
    public Promise setLocationState(int state) {
        // Resolves with the boolean from putInt, false when the write is refused; an exception
        // instead rejects with null, and execution then still reaches the resolve call with false.
        final Promise promise = new Promise();
        boolean isChanged = false;

        try {
            // The requested state goes to the setting without any range check.
            isChanged = Settings.Secure.putInt(this.mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, state);
        } catch (Exception e) {
            try {
                promise.reject(null);
                Logger.logError("[Location] (changeLocationState) failed to change location status " + e);
            } catch (Exception e2) {
                Logger.logError(MessageFormatter.concat("[Location] (changeLocationState) failed to put result in JSON ", e2));
                return promise;
            }
        }

        try {
            promise.resolve(isChanged);
        } catch (Exception e) {
            Logger.logError(MessageFormatter.concat("[Location] (changeLocationState) failed to put result in JSON ", e));
        }
        return promise;
    }

    /**
     * relative Class Setter
     */
    @Override
    public void setServiceName() {
        mServiceName = "location";
    }

    /**
     * Service specific implementation callback for settings service methods
     * Here service should put its methods into mServiceMethodsMap using
     * the methodName extracted by request constant
     */
    @Override
    public void setServiceMethodsMap() {
        // Registers five requests; getGPSLockStatus and getLocation both take one int named
        // "durationMs", which binds to their timeout parameter, and the name and type arrays must
        // stay aligned by position.
        mServiceMethodsMap.put(IPC.request.GET_LOCATION_STATE, "getLocationState");
        mServiceMethodsMap.put(IPC.request.SET_LOCATION_STATE, "setLocationState");
        mServiceMethodsMap.put(IPC.request.GET_GPS_LOCK_STATUS, "getGPSLockStatus");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_LOCATION_STATE, "listenToLocationState");
        mServiceMethodsMap.put(IPC.request.GET_LOCATION, "getLocation");

        mNativeMethodParamNames.put("getLocationState", new String[]{});
        mNativeMethodParamNames.put("setLocationState", new String[]{"state"});
        mNativeMethodParamNames.put("getGPSLockStatus", new String[]{"durationMs"});
        mNativeMethodParamNames.put("listenToLocationState", new String[]{});
        mNativeMethodParamNames.put("getLocation", new String[]{"durationMs"});

        mNativeMethodParamTypes.put("getLocationState", new Class[]{});
        mNativeMethodParamTypes.put("setLocationState", new Class[]{int.class});
        mNativeMethodParamTypes.put("getGPSLockStatus", new Class[]{int.class});
        mNativeMethodParamTypes.put("listenToLocationState", new Class[]{});
        mNativeMethodParamTypes.put("getLocation", new Class[]{int.class});
    }
}
