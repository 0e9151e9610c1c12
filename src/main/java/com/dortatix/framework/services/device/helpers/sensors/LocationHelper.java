package com.dortatix.framework.services.device.helpers.sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.common.util.log.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class LocationHelper {


    public boolean gps_enabled = false, network_enabled = false, passive_enabled = false;
    public Context context;

    public LocationManager lm;

    public static JSONObject AddressValuesObj;
    public final Object object;

    public Handler handler;

    public boolean isLowerThenMarshmellow = false;
    public boolean hasPermission = false;
    public int SDKVersion = Build.VERSION.SDK_INT;
    public boolean isListenersWorking = false;
    public boolean isCalledFromCallback = false;
    public boolean isTimeout = false;
    private volatile boolean hasLocationResult = false;

    public HandlerThread handlerThread;

    //Default timeout value
    public int timeoutValue = 10000;

    /**
     * Creates a helper to detect user's location.
     *
     * @param context     An Android Context
     * @param object      The object everyone should be waiting on and listening to.
     * @param timeoutValue The value how long should we wait for result
     */
    public LocationHelper(Context context, Object object, int timeoutValue) {
        this.context = context;
        this.object = object;
        this.timeoutValue = timeoutValue;

        // On Android 6 and above the location permissions are checked at runtime, below that they are granted at install time.
        if (SDKVersion >= 23) {
            // Both fine and coarse permissions must be granted; holding only one leaves
            // hasPermission false and no listener is registered.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                hasPermission = true;
            } else {
                checkProvidersStatus();
                //Send empty attributes
                handleResult(null, true, false);
                Logger.log("[LocationHelper] Permission Not Granted");
            }
        } else {
            isLowerThenMarshmellow = true;
        }
        // The timer is started before listeners are registered so a result is always produced
        // within timeoutValue milliseconds, even when no provider ever reports.
        setTimer();
        // Provider flags must be read before requestLocationUpdates, whose posted task only
        // registers listeners if at least one flag is true.
        checkProvidersStatus();
        requestLocationUpdates();
    }


    /**
     * Compares the timestamp of three locations and returns the most recent one.
     * The location object accepted can be null.
     *
     * @param location1 The first location.
     * @param location2 The second location.
     * @param location3 The third location.
     * @return The Location object with the most up to date timestamp or if a location object is null,
     * the most up to date location object that isn't null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Location checkMostRecentLocation(Location location1, Location location2, Location location3) {

        //Finds the newest location using location timestamps
        long time1 = 0;
        long time2 = 0;
        long time3 = 0;
        Location toReturn = null;

        if (location1 != null) {
            // Elapsed realtime nanos are monotonic since boot, so comparisons are unaffected by
            // wall clock changes.
            time1 = location1.getElapsedRealtimeNanos();
            toReturn = location1;
        }
        if (location2 != null) {
            time2 = location2.getElapsedRealtimeNanos();
            toReturn = location2;
        }
        if (location3 != null) {
            time3 = location3.getElapsedRealtimeNanos();
            toReturn = location3;
        }

        //Compare and return the most up to date object
        long mostRecent = Math.max(Math.max(time1, time2), time3);

        if (mostRecent == time1) {
            return location1;
        } else if (mostRecent == time2) {
            return location2;
        } else if (mostRecent == time3) {
            return location3;
        }

        // Reached only if no branch matched, which cannot happen since mostRecent always equals
        // one of the three times; kept as a fallback value.
        return toReturn;
    }


    /**
     * Reads whether the gps, network and passive providers are enabled.
     */
    private void checkProvidersStatus() {
        //Gets the status of the gps, network and passive providers
        gps_enabled = getProviderStatus(LocationManager.GPS_PROVIDER);
        network_enabled = getProviderStatus(LocationManager.NETWORK_PROVIDER);
        passive_enabled = getProviderStatus(LocationManager.PASSIVE_PROVIDER);

        Logger.log("[checkProvidersStatus] gps_enabled: " + gps_enabled + " network_enabled: " + network_enabled + " passive_enabled: " + passive_enabled);
    }


    /**
     * Called when the location detection must end.
     * <p>
     * If the listeners are running, removes the location updates, deletes all pending tasks
     * and quits the thread used by the helper.
     */
    private void cleanupListeners() {
        //Check if the listeners are still running
        if (isListenersWorking) {
            // Cleared first so a second caller (timer and a listener racing, or two listeners)
            // skips the removal and thread shutdown.
            isListenersWorking = false;

            //Stop the listeners
            if (lm == null)
                lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            try {
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);
                lm.removeUpdates(locationListenerPassive);
            } catch (Exception e) {
                Logger.log("[LocationHelper] failed to cleanupListeners " + e);
            }

            //Exit handler
            if (handler != null) {
                try {
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    Logger.log("[LocationHelper] Failed to remove callbacks " + e.getClass());
                }
            }
            //Exit handlerThread
            if (handlerThread != null) {
                try {
                    // quit drops any messages still queued on the looper; the thread cannot be
                    // restarted, so a new one is created on each request.
                    handlerThread.quit();
                } catch (Exception e) {
                    Logger.log("[LocationHelper] Failed to quit handler " + e.getClass());
                }
            }
        }
    }

    /**
     * Looks up the address of the given coordinates.
     *
     * @param location_lat  The latitude of the location
     * @param location_long The longitude of the location
     * @returns A string array containing the country code and the region (admin area or locality).
     */
    private String[] getLocationInfo(double location_lat, double location_long) {
        Geocoder gcd = new Geocoder(context, Locale.ENGLISH);
        String[] adressDetails = new String[]{"", ""};
        String Region = "";
        String Country = "";
        try {
            List<Address> addresses = gcd.getFromLocation(location_lat, location_long, 1);
            // An empty list leaves both entries as empty strings.
            if (!addresses.isEmpty()) {
                Address address = addresses.get(0);
                Country = address.getCountryCode();
                Region = address.getAdminArea();
                adressDetails[0] = Country;
                adressDetails[1] = Region;
            }
            //If the admin area is unavailable
            if (!addresses.isEmpty() && (Region == null || Region.equalsIgnoreCase("") || Region.equals("null"))) {
                //Use Locality as a fullback
                Region = addresses.get(0).getLocality();
                //In worst case return empty string, otherwise string null will be returned
                if (Region == null) Region = "";
                adressDetails[1] = Region;
            }
        } catch (IOException e) {
            Logger.log("[LocationHelper] Exception getDistrict " + e);
        }

        return adressDetails;
    }


    /**
     * Returns the status of a provider.
     *
     * @param provider The name of the provider we're curious about.
     */
    @SuppressLint("NewApi")
    private Boolean getProviderStatus(String provider) {
        //Checks if device is using an earlier android version, then use an older API to check location status
        if (SDKVersion < Build.VERSION_CODES.KITKAT) {
            // Below KitKat the secure settings API is used; from KitKat on the LocationManager is
            // asked directly, and any exception there counts as disabled.
            return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), provider);
        } else {
            try {
                LocationManager angle = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return angle != null && angle.isProviderEnabled(provider);
            } catch (Exception e) {
                Logger.log("[LocationHelper] Exception (getProviderStatus): " + e);
            }
        }
        return false;
    }


    /**
     * Sends the information of the location to the result handler
     * with the appropriate detection status based on the inputs.
     *
     * @param location    The details about the location
     * @param isForbidden A boolean value indicating is location access is forbidden or not
     * @param isTimeout   A boolean value indicating whether the detection timed out
     */
    private JSONObject handleResult(Location location, boolean isForbidden, boolean isTimeout) {
        if (location != null) hasLocationResult = true;
        try {
            //At this stage, do not bother anymore, answer to the user that no providers preset
            if (!gps_enabled && !network_enabled && location == null) {
                return setJSONParams(false, "", "", "providersDisabled");
            }

            //check has location succeeded
            if (location != null) {
                //check has location succeeded and if internet is on
                if (networkConnectivity()) {
                    String arr[] = getLocationInfo(location.getLatitude(), location.getLongitude());
                    //Success
                    return setJSONParams(true, arr[0], arr[1], "success");
                } else {
                    //Location details are present but there is no Wifi or Data connection
                    //No Wifi or DATA active connectivity
                    return setJSONParams(false, "", "", "noInternetConnection");
                }
            } else {
                //Check if has timeout appeared, we only want to return one value
                if (isTimeout) {
                    return setJSONParams(false, "", "", "timeout");
                }
            }
        } catch (Exception e) {
            Logger.log("[LocationHelper] failed to handle result " + e);
        }

        //In any other case return that user has denied the permission
        if (isForbidden)
            return setJSONParams(false, "", "", "missingPermission");
        return setJSONParams(false, "", "", "error");
    }


    /**
     * Checks if the user currently has an active network connection.
     */
    private boolean networkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;

        if (cm != null)
            networkInfo = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Starts a background thread that requests the location manager from the system
     * and registers a listener for every enabled provider, if location permission is
     * granted or the device runs below Android 6.
     */
    private void requestLocationUpdates() {
        if (!isListenersWorking) {
            handlerThread = new HandlerThread("requestLocationUpdates");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null) {
                        //Should proceed only if has valid providers
                        if ((gps_enabled || network_enabled || passive_enabled)) {
                            // Provider status is read again on the background thread, since it may
                            // have changed since checkProvidersStatus ran.
                            if (getProviderStatus(LocationManager.GPS_PROVIDER) && (hasPermission || isLowerThenMarshmellow)) {
                                // Minimum time and distance of 0 request every update; the first
                                // one ends detection through cleanupListeners.
                                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                            }
                            if (getProviderStatus(LocationManager.NETWORK_PROVIDER) && (hasPermission || isLowerThenMarshmellow)) {
                                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                            }
                            if (getProviderStatus(LocationManager.PASSIVE_PROVIDER) && (hasPermission || isLowerThenMarshmellow)) {
                                lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListenerPassive);
                            }
                            //We must declare that listeners are working to perform any clean up on destroy
                            isListenersWorking = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns data of location detection to any object who calls it
     *
     * @return JSONObject with detection result
     */
    public static JSONObject returnResult() {
        // Static, so it holds the result of the most recent helper across instances and is null
        // until some helper produces a result.
        return AddressValuesObj;
    }

    /**
     * Notifies the concurrency control that it can exit from waiting state.
     */
    private void sendOutResult() {
        //Notify the waiting list that we have already retrieved a value so
        //they can resume their execution.
        synchronized (object) {
            object.notify();
        }
    }


    /**
     * Called by the location listeners when an update is received
     */
    public LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location locationListener) {
            Logger.log("[LocationHelper] onLocationChanged-GPS");
            // Marks the result as coming from a real update so setJSONParams notifies the waiting
            // object.
            isCalledFromCallback = true;
            handleResult(locationListener, false, false);
            // Cleanup follows the result so the later timer call still runs but cleanupListeners
            // does nothing the second time.
            cleanupListeners();

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Called by the location listeners when an update is received
     */
    public LocationListener locationListenerPassive = new LocationListener() {
        public void onLocationChanged(Location locationListener) {
            Logger.log("[LocationHelper] onLocationChanged-Passive");
            isCalledFromCallback = true;
            handleResult(locationListener, false, false);
            cleanupListeners();
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Called by the location listeners when an update is received
     */
    public LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location locationListener) {
            Logger.log("[LocationHelper] onLocationChanged-Network");
            isCalledFromCallback = true;
            handleResult(locationListener, false, false);
            cleanupListeners();
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Sets a defined json structure about location detection
     *
     * @param status_param A boolean that determines status of location detection proccess
     * @param location_A3  String containing the country code
     * @param location_abb String containing the detected region
     * @param status       String with the reason of the detection status
     * @returns JSONObject with data
     */
    private JSONObject setJSONParams(boolean status_param, String location_A3, String location_abb, String status) {
        // A new object replaces the shared one on every call.
        AddressValuesObj = new JSONObject();
        try {
            AddressValuesObj.put("status", status_param);
            AddressValuesObj.put("country", location_A3);
            AddressValuesObj.put("region", location_abb);
            AddressValuesObj.put("reason", status);
        } catch (JSONException e) {
            Logger.log("[LocationHelper] failed to set JSONObject params " + e);
        }
        //Return value only if is not asking for permissions after first denial
        if (isCalledFromCallback || !hasPermission || isTimeout) {
            // Reset so a later call not coming from a callback does not notify again for this
            // reason.
            isCalledFromCallback = false;
            sendOutResult();
        }
        return AddressValuesObj;
    }

    /**
     * Starts a countdown of timeoutValue milliseconds on the main thread; when it ends a timeout result is reported.
     */
    private void setTimer() {
        // CountDownTimer needs a looper, so it is created on the main thread regardless of the
        // caller's thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The tick interval of 1000 ms is unused; only onFinish matters, after
                // timeoutValue ms, 10000 by default.
                new CountDownTimer(timeoutValue, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Set before handleResult so setJSONParams sees it and notifies the
                        // waiting object.
                        isTimeout = true;
                        // Skipped when a listener already delivered a location result. Without
                        // permission the constructor's missingPermission result is given again,
                        // since the caller only waits once the constructor has returned.
                        if (!hasPermission && !isLowerThenMarshmellow) handleResult(null, true, false);
                        else if (!hasLocationResult) handleResult(null, false, true);
                        cleanupListeners();
                    }
                }.start();
            }
        });
    }

    /**
     * Gets the last known location from each provider and returns the most recent Location instance.
     */
    @SuppressWarnings({"MissingPermission"})
    public Location getLastKnownLocation() {
        //Checks against any possible null pointers
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        Location locations[] = {null, null, null};

        // The flags come from the constructor's check, so a provider enabled later is not
        // consulted here.
        if (gps_enabled)
            locations[0] = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (network_enabled)
            locations[1] = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (passive_enabled)
            locations[2] = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        return checkMostRecentLocation(locations[0], locations[1], locations[2]);
    }
}
