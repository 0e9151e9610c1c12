/*
 * Exposes device sensor checks as a service named "sensor". It maps each IPC request constant to a
 * method name and records each method's parameter names and types in maps inherited from Service.
 * The sensor methods register a SensorManager listener that emits JSON events through a Promise.
 * Each stream ends when a duration timer fires or a "stop" notification arrives, and it is
 * rejected if no qualifying reading comes within 3 seconds. isFingerprintWorking (Samsung only)
 * may open fingerprint settings and then parses dumpsys output. isPenExists registers a one-shot
 * broadcast receiver for a vendor pen action and resolves from the intent's extras.
 */
package com.dortatix.framework.services.sensor;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import androidx.core.content.ContextCompat;

import com.dortatix.framework.services.Service;
import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.res.ids.promise.Promise;
import app.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each streaming method runs the same steps in order: feature check, listener registration, two
 * single-thread timers, a stop listener, and then shutdown of both executors. Because shutdown()
 * is called last, it stops new tasks but under ScheduledThreadPoolExecutor's default policy still
 * runs the delayed tasks already queued, so the timers still fire.
 */
public class Sensor extends Service {

    @Override
    public void setServiceName() {
        mServiceName = "sensor";
    }

    @Override
    public void setServiceMethodsMap() {
        // Each IPC request is keyed to a method-name string, and the two parameter maps below use
        // the same strings as keys. Adding a method therefore needs an entry in all three maps
        // with identical spelling.
        mServiceMethodsMap.put(IPC.request.IS_PEN_EXISTS, "isPenExists");
        mServiceMethodsMap.put(IPC.request.IS_FINGERPRINT_WORKING, "isFingerprintWorking");
        mServiceMethodsMap.put(IPC.request.GET_BAROMETER_DATA, "getBarometerData");
        mServiceMethodsMap.put(IPC.request.GET_PROXIMITY_DATA, "getProximityData");
        mServiceMethodsMap.put(IPC.request.GET_LIGHT_DATA, "getLightData");
        mServiceMethodsMap.put(IPC.request.GET_MAGNETOMETER_DATA, "getMagnetometerData");
        mServiceMethodsMap.put(IPC.request.GET_HEART_RATE_DATA, "getHeartRateData");
        mServiceMethodsMap.put(IPC.request.GET_ACCELEROMETER_DATA, "getAccelerometerData");
        mServiceMethodsMap.put(IPC.request.GET_GYROSCOPE_DATA, "getGyroscopeData");

        // Parameter names are listed in call order: every sensor stream takes one durationMs, and
        // the two check methods take none.
        mNativeMethodParamNames.put("isPenExists", new String[]{});
        mNativeMethodParamNames.put("isFingerprintWorking", new String[]{});
        mNativeMethodParamNames.put("getBarometerData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getProximityData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getLightData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getMagnetometerData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getHeartRateData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getAccelerometerData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getGyroscopeData", new String[]{"durationMs"});
        
        // Types line up position by position with the names above; int.class matches the primitive
        // int durationMs parameter rather than Integer.
        mNativeMethodParamTypes.put("isPenExists", new Class<?>[]{});
        mNativeMethodParamTypes.put("isFingerprintWorking", new Class<?>[]{});
        mNativeMethodParamTypes.put("getBarometerData", new Class<?>[]{int.class});
        mNativeMethodParamTypes.put("getProximityData", new Class<?>[]{int.class});
        mNativeMethodParamTypes.put("getLightData", new Class<?>[]{int.class});
        mNativeMethodParamTypes.put("getMagnetometerData", new Class<?>[]{int.class});
        mNativeMethodParamTypes.put("getHeartRateData", new Class<?>[]{int.class});
        mNativeMethodParamTypes.put("getAccelerometerData", new Class<?>[]{int.class});
        mNativeMethodParamTypes.put("getGyroscopeData", new Class<?>[]{int.class});
    }

    /**
     * Streams accelerometer x/y/z readings as "accelerometerData" events. The stream ends on a
     * "stop" trigger or after durationMs. It is rejected if no reading arrives within 3
     * seconds.
     */
    public Promise getAccelerometerData(final int durationMs) {
        // The promise goes back to the caller before any reading arrives; events, resolution and
        // rejection happen later from the listener callback and the timer threads.
        final Promise promise = new Promise();
        // A device that does not declare the accelerometer feature is rejected with "notSupported"
        // at once, and no listener or timers are created.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            promise.reject("notSupported");
            return promise;
        }
        // If the system returns no SensorManager, the else branch at the end rejects with a null
        // reason.
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Set once the sensor reports a value; checked after 3 seconds
            final boolean[] sensorIsNotResponding = {false};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Any event carrying at least one value marks the sensor as responding.
                    if (!sensorIsNotResponding[0] && event.values.length > 0) {
                        sensorIsNotResponding[0] = true;
                    }
                    try {
                        // values[0..2] are copied as doubles into x, y and z; an exception while
                        // building or emitting is only logged, and the next event is handled
                        // normally.
                        JSONObject data = new JSONObject().put("x", (double) event.values[0]).put("y", (double) event.values[1]).put("z", (double) event.values[2]);
                        // Every event is wrapped as {name, data} so a receiver can tell streams
                        // apart, e.g.
                        // {"name":"accelerometerData","data":{"x":0.1,"y":9.8,"z":0.2}}.
                        promise.emit(new JSONObject().put("name", "accelerometerData").put("data", data));
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getAccelerometerData) failed to report event " + exception);
                    }
                }};
            // No Handler is passed, so callbacks arrive on the main looper at the normal delivery
            // rate.
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            // Two separate schedulers: testTimer ends the stream after durationMs, and
            // resolveTimer checks responsiveness after 3000 ms. Keeping them apart lets the stop
            // handler cancel the duration task alone with shutdownNow.
            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            // A negative durationMs such as -1 schedules no end task, so the stream runs until a
            // "stop" notification arrives or the 3-second check rejects it. A durationMs of 0 ends
            // it almost at once.
            if (durationMs > -1) testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Resolving with null ends the stream for the caller, and the listener is
                        // removed right after so no further emit follows.
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getAccelerometerData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // The flag becomes true once any reading with a value has arrived. If it is
                    // still false at 3000 ms, the promise is rejected and the listener removed;
                    // otherwise this task does nothing.
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            // A notification listener lets the caller send commands to the stream. Only a JSON
            // command whose "notification" object has the name "stop" ends the
            // stream. Any other name is ignored.
            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        // The command is cast to JSONObject and must contain a "notification"
                        // object with a "name" string. A missing key throws JSONException, which
                        // is logged, and the stream continues.
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            // Cancelling the pending duration task first means it cannot resolve
                            // again later. resolveTimer is left alone because its task only acts
                            // when no reading ever came.
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getAccelerometerData) (onTrigger) Exception " + exception);
                    }
                }});
            // Both executors are shut down right after scheduling; their threads end once the
            // queued delayed task has run.
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Streams air pressure as "barometerData" events with the same timer and stop flow as
     * getAccelerometerData. Here the end timer is scheduled for every durationMs, and schedule
     * treats a negative delay as no delay, so -1 resolves right away.
     */
    public Promise getBarometerData(final int durationMs) {
        final Promise promise = new Promise();
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
            promise.reject("notSupported");
            return promise;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final boolean[] sensorIsNotResponding = {false};
            // Holds the latest pressure reading in a one-element array so the anonymous listener
            // can write it.
            final float[] millibarsOfPressure = {0f};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE);
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only a positive pressure reading marks the sensor as responding. A stream of
                    // zero readings still emits events but is rejected at the 3-second check.
                    if (!sensorIsNotResponding[0] && event.values[0] > 0.0) {
                        sensorIsNotResponding[0] = true;
                    }
                    try {
                        millibarsOfPressure[0] = event.values[0];
                        // The reading is passed through as hPa (millibars); for example, 1013.25f
                        // becomes {"millibarsOfPressure":1013.25}.
                        JSONObject data = new JSONObject().put("millibarsOfPressure", (double) millibarsOfPressure[0]);
                        promise.emit(new JSONObject().put("name", "barometerData").put("data", data));
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getBarometerData) failed to report event " + exception);
                    }
                }};
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getBarometerData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            // Rejects with "sensorIsNotResponding" if no positive reading arrived in the first
            // 3000 ms, even when events were emitted.
            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        // Same stop contract as the other streams: only a notification named
                        // "stop" cancels the end timer, unregisters the listener and resolves.
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getBarometerData) (onTrigger) Exception " + exception);
                    }
                }});
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Streams rotation rates around the x, y and z axes as "gyroscopeData" events. Like the
     * accelerometer stream, it skips the end timer when durationMs is negative.
     */
    public Promise getGyroscopeData(final int durationMs) {
        final Promise promise = new Promise();
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            promise.reject("notSupported");
            return promise;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final boolean[] sensorIsNotResponding = {false};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE);
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // A device at rest reports x near zero or negative. Any event carrying a
                    // value counts as a response within the 3-second window.
                    if (!sensorIsNotResponding[0] && event.values.length > 0) {
                        sensorIsNotResponding[0] = true;
                    }
                    try {
                        // Gyroscope values are angular speeds in rad/s, copied as doubles from
                        // values[0..2].
                        JSONObject data = new JSONObject().put("x", (double) event.values[0]).put("y", (double) event.values[1]).put("z", (double) event.values[2]);
                        promise.emit(new JSONObject().put("name", "gyroscopeData").put("data", data));
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getGyroscopeData) failed to report event " + exception);
                    }
                }};
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            // With durationMs of -1, only "stop" or the 3-second rejection can end this stream.
            if (durationMs > -1) testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getGyroscopeData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getGyroscopeData) (onTrigger) Exception " + exception);
                    }
                }});
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Streams beats-per-minute readings as "heartRateData" events and ends them like the other
     * streams.
     */
    public Promise getHeartRateData(final int durationMs) {
        final Promise promise = new Promise();
        // On API 23 and up the BODY_SENSORS permission is checked first. A device without the
        // permission therefore gets "missingPermission" even if it also lacks heart-rate hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn("[Sensor] (getHeartRateData) Permission Not Granted");
                promise.reject("missingPermission");
                return promise;
            }
        }
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE)) {
            promise.reject("notSupported");
            return promise;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final boolean[] sensorIsNotResponding = {false};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE);
            // A null default sensor is rejected as "notSupported" before any listener or timer is
            // created.
            if (sensor == null) {
                promise.reject("notSupported");
                return promise;
            }
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Any event with a value counts as a response, including a reading of 0.
                    if (!sensorIsNotResponding[0] && event.values.length > 0) {
                        sensorIsNotResponding[0] = true;
                    }
                    // Only heart-rate events with at least one value are emitted; for example,
                    // 72.0f becomes {"heartRate":72.0}.
                    if (event.sensor.getType() == android.hardware.Sensor.TYPE_HEART_RATE && event.values.length > 0) {
                        try {
                            JSONObject data = new JSONObject().put("heartRate", (double) event.values[0]);
                            promise.emit(new JSONObject().put("name", "heartRateData").put("data", data));
                        } catch (Exception exception) {
                            Logger.error("[Sensor] (getHeartRateData) failed to report event " + exception);
                        }
                    }
                }};
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getHeartRateData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getHeartRateData) (onTrigger) Exception " + exception);
                    }
                }});
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Emits a binary "isIlluminated" flag as "lightData" events. The flag flips on large relative
     * jumps between successive readings rather than at a fixed lux threshold.
     */
    public Promise getLightData(final int durationMs) {
        final Promise promise = new Promise();
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            promise.reject("notSupported");
            return promise;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final boolean[] sensorIsNotResponding = {false};
            // Keeps the flag between events; it starts false, so the first qualifying jump upward
            // turns it on.
            final boolean[] isIlluminated = {false};
            final float[] illuminance = {0f};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT);
            // The sensor's maximum range scales each lux reading to a percentage of that range.
            final float maxRange = sensor.getMaximumRange();
            // lastPercent starts at 0.0 and holds the previous event's percentage.
            final double[] lastPercent = new double[1];
            final double[] currentPercent = new double[1];
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only a positive lux reading marks the sensor as responding within the
                    // 3-second window.
                    if (!sensorIsNotResponding[0] && event.values[0] > 0.0) {
                        sensorIsNotResponding[0] = true;
                    }
                    try {
                        illuminance[0] = event.values[0];
                        // With a maxRange of 10000, a reading of 500 lux gives 500 * 100 / 10000 =
                        // 5.0 percent.
                        currentPercent[0] = (double) (illuminance[0] * 100 / maxRange);
                        // Toggle the state when the reading changes by more than 50% relative to the previous one
                        double percent = (double)((currentPercent[0]-lastPercent[0])*100/currentPercent[0]);
                        // The change is divided by the current percentage. First event: (5 - 0) *
                        // 100 / 5 = 100, so the flag is set true. Next, 2%: (2 - 5) * 100 / 2 =
                        // -150, so it is set false. Next, 2.2%: about 9.1, so it is unchanged. A
                        // 0% reading after 5% gives -Infinity and turns the flag off; after 0% it
                        // gives NaN, which matches neither branch.
                        if(percent < -50.0) {
                            if(isIlluminated[0])
                                isIlluminated[0] = false;
                        } else if(percent > 50.0) {
                            if(!isIlluminated[0])
                                isIlluminated[0] = true;
                        }
                        JSONObject data = new JSONObject().put("isIlluminated", isIlluminated[0]);
                        promise.emit(new JSONObject().put("name", "lightData").put("data", data));
                        // The baseline moves only after a successful emit; if emit throws, the
                        // next event compares against the older percentage.
                        lastPercent[0] = currentPercent[0];
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getLightSensorData) failed to report event " + exception);
                    }
                }};
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getLightSensorData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getLightSensorData) (onTrigger) Exception " + exception);
                    }
                }});
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Turns the magnetic field's x and y components into an integer heading from 0 to 359, emitted
     * as "magnetometerData".
     */
    public Promise getMagnetometerData(final int durationMs) {
        final Promise promise = new Promise();
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            promise.reject("notSupported");
            return promise;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final boolean[] sensorIsNotResponding = {false};
            final int[] azimuth = {0};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Any nonzero x component, negative included, counts as a response.
                    if (!sensorIsNotResponding[0] && event.values[0] != 0.0) {
                        sensorIsNotResponding[0] = true;
                    }
                    try {
                        // atan2(y, x) gives -180..180 degrees, and adding 360 then taking % 360
                        // folds it into 0..359. For example, y=20, x=20 gives 45; y=-20, x=20
                        // gives 315; y=0, x=-20 gives 180. The int cast truncates, so 359.7
                        // becomes 359, and values[2] is not used.
                        azimuth[0] = (int) ((Math.toDegrees(Math.atan2(event.values[1], event.values[0])) + 360) % 360);
                        JSONObject data = new JSONObject().put("azimuth", azimuth[0]);
                        promise.emit(new JSONObject().put("name", "magnetometerData").put("data", data));
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getMagnetometerData) failed to report event " + exception);
                    }
                }};
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getMagnetometerData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getMagnetometerData) (onTrigger) Exception " + exception);
                    }
                }});
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Emits whether the proximity sensor is covered, as "proximityData" events, with the same
     * timer and stop flow as the other streams.
     */
    public Promise getProximityData(final int durationMs) {
        final Promise promise = new Promise();
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
            promise.reject("notSupported");
            return promise;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final boolean[] sensorIsNotResponding = {false};
            // Holds the latest proximity reading for the event handler.
            final float[] illuminance = {0f};
            android.hardware.Sensor sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
            final SensorEventListener sensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only a positive reading marks the sensor as responding. A sensor held
                    // covered (reading 0) for the first 3 seconds is rejected with
                    // "sensorIsNotResponding" even though it emitted events.
                    if (!sensorIsNotResponding[0] && event.values[0] > 0.0) {
                        sensorIsNotResponding[0] = true;
                    }
                    try {
                        illuminance[0] = event.values[0];
                        // Only an exact 0 counts as covered; for example, 0.0 gives true and 5.0
                        // gives false.
                        JSONObject data = new JSONObject().put("isSensorCovered", (illuminance[0] == 0)? true: false);
                        promise.emit(new JSONObject().put("name", "proximityData").put("data", data));
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getProximityData) failed to report event " + exception);
                    }
                }};
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
            final ScheduledExecutorService resolveTimer = Executors.newSingleThreadScheduledExecutor();

            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        promise.resolve(null);
                        sensorManager.unregisterListener(sensorEventListener);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (getProximityData) failed to report timeout " + exception);
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);

            resolveTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!sensorIsNotResponding[0])  {
                        promise.reject("sensorIsNotResponding");
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                }
            }, 3000, TimeUnit.MILLISECONDS);

            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object command) {
                    JSONObject notification;
                    try {
                        notification = ((JSONObject) command).getJSONObject("notification");
                        if (notification.getString("name").equals("stop")) {
                            if (testTimer != null && !testTimer.isTerminated()) testTimer.shutdownNow();
                            sensorManager.unregisterListener(sensorEventListener);
                            promise.resolve(null);
                        }
                    } catch (JSONException exception) {
                        Logger.error("[Sensor] (getProximityData) (onTrigger) Exception " + exception);
                    }
                }});
            resolveTimer.shutdown();
            testTimer.shutdown();
        } else {
            promise.reject(null);
        }

        return promise;
    }

    /**
     * Runs on the calling thread and settles the promise before returning. It can block for 2
     * seconds while settings is open, plus the time dumpsys takes. Results are true or false from
     * the status code, or a rejection: "notSupported", "missingPermission",
     * "fingerprintNotInitializedAndroid10", "sensorStateOff", or null.
     */
    public Promise isFingerprintWorking() {
        final Promise promise = new Promise();
        try {
            // The manufacturer check comes first, so non-Samsung devices never reach the
            // permission check, the settings screen or dumpsys.
            final boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
            if (!isSamsung) {
                promise.reject("notSupported");
                return promise;
            }

            // The DUMP permission is checked only on API 23 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                promise.reject("missingPermission");
                return promise;
            }

            boolean openSettingsForFinger = false;
            // These defaults are used on API 24 and up; the branch below replaces them on API 23
            // and older.
            String dumpsysCMD = "dumpsys fingerprint";
            // Captures an optional minus sign and the digits after "status", so "status : -1"
            // yields "-1". An empty digit group makes parseInt throw, which is handled as a null
            // rejection.
            String dumpsysRegEx = "status\\s*:\\s*(-{0,1}\\d*)";

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Three version bands. API 29+ checks the keyguard and opens the enrol screen. API 23
            // and below opens nothing and uses another dumpsys service. API 24–28 opens the
            // Settings fingerprint activity by explicit component.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                openSettingsForFinger = true;
                KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    // Without a secure lock screen the check stops before any screen opens. A null
                    // KeyguardManager skips this test.
                    if (!keyguardManager.isDeviceSecure()) {
                        promise.reject("fingerprintNotInitializedAndroid10");
                        return promise;
                    }
                }
                intent.setAction("android.settings.FINGERPRINT_ENROLL");
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                dumpsysCMD = "dumpsys fingerprint_service";
                dumpsysRegEx = "Sensor Status : (.*)";
            } else {
                openSettingsForFinger = true;
                intent.setAction(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.fingerprint.FingerprintEntry"));
            }

            // The lock is local and nothing in the method notifies it, so the wait below always
            // runs its full 2000 ms unless the thread is interrupted.
            final Object lock = new Object();

            // Open the fingerprint settings, wait briefly, then bring the host app back to the front
            if (openSettingsForFinger) {
                try {
                    // If the helper reports that the intent cannot be used, the method rejects
                    // with null and never runs dumpsys.
                    if (!ActivityForResult.isIntentWorks(mContext, intent)) {
                        Logger.warn("[Sensor] (isFingerprintWorking) intent is not valid");
                        promise.reject(null);
                        return promise;
                    }

                    mContext.startActivity(intent);

                    synchronized (lock) {
                        // An interrupt during the wait throws InterruptedException, which the
                        // outer catch turns into a null rejection.
                        lock.wait(2000);
                        // The host is brought back through an activity PendingIntent for the class
                        // of FrameworkHostService.hostActivity. CLEAR_TOP|SINGLE_TOP reuse an
                        // existing instance.
                        Intent bringAppIntent = new Intent(mContext, FrameworkHostService.hostActivity.getClass());
                        bringAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with FLAG_IMMUTABLE; Android 12 and later require a
                        // mutability flag on PendingIntents.
                        PendingIntent pendingIntent =
                                PendingIntent.getActivity(mContext, 0, bringAppIntent, PendingIntent.FLAG_IMMUTABLE);
                        try {
                            // A cancelled PendingIntent is only logged, and the method still goes
                            // on to run dumpsys.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException exception) {
                            Logger.error("[Sensor] (isFingerprintWorking) failed to bring app to front Exception: " + exception);
                        }
                    }
                } catch (Exception exception) {
                    Logger.error("[Sensor] (isFingerprintWorking) failed to build intent: " + exception);
                    promise.reject(null);
                    return promise;
                }
            }

            // Output lines are appended with no separators, so the text searched below is a single
            // line.
            Process process = Runtime.getRuntime().exec(dumpsysCMD);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String dumpsysString = stringBuilder.toString();

            // dumpsys prints "Can't find service" when the named service is absent; that result
            // maps to "notSupported".
            if (dumpsysString.length() > 0 && dumpsysString.contains("Can't find service")) {
                promise.reject("notSupported");
                return promise;
            }

            // On API 23 and below the result is a plain substring test for either OK marker,
            // resolved as true or false without using the pattern.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                promise.resolve((dumpsysString.contains("VCS_SENSOR_STATUS_OK") || dumpsysString.contains("SENSOR_OK")));
                return promise;
            }

            try {
                // Only the first match is used. Status 1 or more resolves true, 0 rejects
                // "sensorStateOff", and a negative value resolves false. For example, "status : 2"
                // gives true and "status : -1" gives false.
                Matcher matcher = Pattern.compile(dumpsysRegEx, Pattern.MULTILINE).matcher(dumpsysString);
                if (matcher.find() && matcher.groupCount() > 0) {
                    int sensorStateCode = Integer.parseInt(matcher.group(1));
                    if (sensorStateCode >= 1) {
                        promise.resolve(true);
                        return promise;
                    } else if (sensorStateCode == 0){
                        promise.reject("sensorStateOff");
                        return promise;
                    } else {
                        promise.resolve(false);
                        return promise;
                    }
                } else {
                    // Output with no status field rejects with null.
                    promise.reject(null);
                    return promise;
                }
            } catch (Exception exception) {
                Logger.error("[Sensor] (isFingerprintWorking) Exception while try to get dumpsys " + exception);
                promise.reject(null);
                return promise;
            }
        } catch (IOException exception) {
            // An IOException from starting dumpsys or reading its output rejects with null.
            promise.reject(null);
            Logger.error("[Sensor] (isFingerprintWorking) Exception: " + exception);
        }

        return promise;
    }

    /**
     * Lower-cases each installed package name and returns true on the first one containing
     * "com.lge.penprime". On API 30 and up, package visibility limits which packages the list
     * contains.
     */
    public static boolean isLGPenSupported(Context context) {
        List<PackageInfo> packages = context.getApplicationContext().getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if (p.packageName.toLowerCase().contains("com.lge.penprime")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any input device name contains "pen" in any letter case; for example, "Pen
     * Digitizer" matches. Before Jelly Bean it always returns false.
     */
    public static boolean isSamsungPenSupported(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            InputManager mIm = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
            if (mIm != null) {
                int[] ids = mIm.getInputDeviceIds();
                for(int id: ids){
                    InputDevice dev = mIm.getInputDevice(id);
                    String name = dev.getName();
                    if (name.toLowerCase().contains("pen")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Chooses the vendor from the manufacturer, LG before Samsung, and requires that vendor's pen
     * check to pass; otherwise it rejects with "notSupported". No timeout is set, so the promise
     * settles only when a matching broadcast arrives.
     */
    public Promise isPenExists() {
        final boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        // LG devices may report their manufacturer as either "lg" or "lge", and both are accepted.
        final boolean isLG = Build.MANUFACTURER.equalsIgnoreCase("lg") || Build.MANUFACTURER.equalsIgnoreCase("lge");

        String action = "";
        final IntentFilter filter = new IntentFilter();
        final Promise promise = new Promise();
        if (isLG && isLGPenSupported(mContext)) {
            action = "com.lge.android.intent.action.ACCESSORY_PEN_EVENT";
        } else if (isSamsung && isSamsungPenSupported(mContext)) {
            action = "com.samsung.pen.INSERT";
        } else {
            promise.reject("notSupported");
            return promise;
        }
        filter.addAction(action);
        // The same lock wraps both registration and the receiver body, so onReceive cannot run its
        // body until registerReceiver has returned.
        final Object lock = new Object();
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    try {
                        boolean isPenExists = false;
                        if (intent != null) {
                            if (isLG) {
                                // For LG, a state extra of 1 means the pen is present, and any
                                // other value or a missing extra means absent. For Samsung, the
                                // "penInsert" boolean defaults to false. A null intent resolves
                                // false.
                                isPenExists = (intent.getIntExtra("com.lge.intent.extra.ACCESSORY_PEN_STATE", 0) == 1);
                            } else if (isSamsung) {
                                isPenExists = intent.getBooleanExtra("penInsert", false);
                            }
                        }
                        promise.resolve(isPenExists);
                        // The receiver unregisters itself, so at most one broadcast is handled per
                        // call.
                        mContext.unregisterReceiver(this);
                    } catch (Exception exception) {
                        Logger.error("[Sensor] (PenExistence) Exception in pen BroadcastReceiver " + exception);
                    }
                    // notify runs even if resolving threw.
                    lock.notify();
                }
            }
        };
        // The promise is returned at once and resolved when the pen broadcast is received.
        synchronized (lock) {
            // The pen actions come from vendor apps, so the receiver must be exported on API 33+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                // Before API 33 the two-argument form registers the receiver without an export
                // flag.
                mContext.registerReceiver(broadcastReceiver, filter);
            }
        }

        return promise;
    }
}
