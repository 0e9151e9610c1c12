/*
 * Runs a timed battery-drain test that switches on chosen power consumers and switches them back
 * off at the end: maximum screen brightness, a busy CPU thread, the rear torch, a repeating
 * vibration, GPS listeners on each enabled provider, and Bluetooth with discovery. The constructor
 * reads which consumers to use from the "drainingElements" entry of the parameter array, schedules
 * a one-shot timer for the test length, and then starts each chosen consumer. The test ends when
 * the timer fires, when a power-connected broadcast arrives, or at once when no "drainingElements"
 * entry is found. Each of these paths runs closeResources and then the finish callback. Flags such
 * as bIsTestFinish, isLocationListenersWorking and mShouldToggleFlash carry state from the start
 * steps to closeResources.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.SurfaceView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryDrainer {

    /**
     * Set only on the camera2 path after the torch call, so closeResources knows to switch the
     * torch off again.
     */
    public boolean mShouldToggleFlash;
    /**
     * Set by closeResources; volatile because the CPU-load thread polls it from its own thread to
     * know when to stop looping.
     */
    public volatile boolean bIsTestFinish;
    /**
     * Milliseconds; the constructor sets it to the given duration, or to 60000 when that duration
     * is zero or negative.
     */
    public int mTestDuration = 0;
    /**
     * Each of these flags defaults to true and is overwritten from the JSON, where a missing key
     * gives false; closeResources reads them to decide what to undo.
     */
    public boolean mScreenBrightness = true;
    public boolean mRearFlash = true;
    public boolean mVibration = true;
    public boolean mGPS = true;
    public boolean mBluetooth = true;
    public boolean isLocationListenersWorking = false;
    /**
     * Brightness mode and level saved before the test, written back by closeResources.
     */
    public int currentBrightnessMode;
    public int currentBrightnessValue;
    /**
     * Registered for power-connected broadcasts before anything else and unregistered in
     * closeResources.
     */
    public BroadcastReceiver mConnectedReceiverFromUsb = null;
    public Vibrator mVibrator;
    public Camera mCamera;
    public LocationManager locationManager = null;
    /**
     * One listener per enabled provider, kept so closeResources can remove them.
     */
    public List<LocationListener> locationLiseners = null;
    public ScheduledExecutorService testTimer;

    public Runnable mOnFinish = null;

    /**
     * mOnFinish and the receiver are set up first, because the no-config branch below calls
     * abortBatteryDrainer, which unregisters the receiver and runs the callback before the
     * constructor returns.
     */
    public BatteryDrainer(Context i_context, int duration, JSONArray initializationParams, Runnable onFinish) {
        mOnFinish = onFinish;
        initPowerConnectionListener(i_context);

        JSONObject drainingElementsJSON = null;
        // Scans every entry and keeps going after a match, so the last "drainingElements" entry
        // wins; an entry that is not an object or lacks "key" is logged and skipped.
        for (int i = 0; initializationParams != null && i < initializationParams.length(); i++) {
            try {
                if (initializationParams.getJSONObject(i).getString("key").equals("drainingElements")) {
                    drainingElementsJSON = initializationParams.getJSONObject(i).getJSONObject("value");
                }
            } catch (Exception e) {
                Logger.error(MessageFormatter.format("[BatteryDrainer] failed to get drainingElements ", e));
            }
        }
        if (drainingElementsJSON != null) {
            // Kept local because nothing needs undoing for it; the CPU thread stops by itself once
            // bIsTestFinish is set.
            boolean cpuExhaustion = getSpecificValueForKeyFromJSON(drainingElementsJSON, "cpuExhaustion");
            mScreenBrightness = getSpecificValueForKeyFromJSON(drainingElementsJSON, "screenBrightness");
            mRearFlash = getSpecificValueForKeyFromJSON(drainingElementsJSON, "rearFlash");
            mVibration = getSpecificValueForKeyFromJSON(drainingElementsJSON, "vibration");
            mGPS = getSpecificValueForKeyFromJSON(drainingElementsJSON, "gps");
            mBluetooth = getSpecificValueForKeyFromJSON(drainingElementsJSON, "bluetooth");

            // For example, a duration of 0 gives 60000 ms, a one-minute test.
            mTestDuration = duration > 0 ? duration : 60000;
            // The timer starts before any consumer, so the test length is counted from here.
            initTestTimer(i_context);
            //init brightness value
            if (mScreenBrightness) {
                // Saves the current brightness settings before raising them, so they can be
                // restored.
                initCurrBrightness(i_context);
            }
            if (cpuExhaustion) {
                overloadCpu();
            }
            if (mRearFlash) {
                activateFlash(i_context);
            }
            if (mVibration) {
                activateVibrator(i_context);
            }
            if (mGPS) {
                // Returns null when location permission is missing, which keeps closeResources
                // from touching location updates.
                locationManager = activateGPS(i_context, locationManager);
            }
            if (mBluetooth) {
                activateBluetooth(true);
            }
        } else {
            // Neither setting was changed, so clearing these flags keeps closeResources from
            // writing brightness or disabling Bluetooth.
            mScreenBrightness = false;
            mBluetooth = false;
            abortBatteryDrainer(i_context);
        }
    }

    /**
     * Runs closeResources and then notifyFinish on a single background thread, once, after
     * mTestDuration milliseconds.
     */
    private void initTestTimer(final Context i_context) {
        testTimer = Executors.newSingleThreadScheduledExecutor();
        testTimer.schedule(new Runnable() {
            @Override
            public void run() {
                closeResources(i_context);
                notifyFinish();
            }
        }, mTestDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * On API 26 and above both 500 ms segments use amplitude 255, the maximum, so the motor runs
     * with no pause. The older call treats the first 500 as an off delay, giving 500 ms off and
     * 500 ms on. Repeat index 0 loops the pattern until closeResources calls cancel().
     */
    private void activateVibrator(Context i_context) {
        long[] mVibratePattern = new long[]{500, 500};
        int[] mAmplitudes = new int[]{255, 255};
        int mRepeat = 0;
        mVibrator = (Vibrator) i_context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mVibrator.vibrate(VibrationEffect.createWaveform(mVibratePattern, mAmplitudes, mRepeat));
            } else {
                mVibrator.vibrate(mVibratePattern, mRepeat);
            }
        }
    }

    /**
     * With true, turns the adapter on if it is off and then starts discovery; with false, cancels
     * discovery and disables the adapter whatever its state was before the test. Does nothing on a
     * device with no adapter.
     */
    private void activateBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (enable) {
                //turn on bluetooth and start discovery of devices(if not active already)
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
                bluetoothAdapter.startDiscovery();
            } else {
                //stop discovery and turn off bluetooth
                bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.disable();
            }
        }
    }

    /**
     * On API 23 and above the camera2 torch is used, and mShouldToggleFlash is set even if the
     * torch call failed, since that call logs its own errors. Older versions open the legacy
     * camera; if opening fails, mCamera stays null and closeResources skips the release.
     */
    private void activateFlash(Context i_context) {
        // for android versions 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashAboveMarshmallow(true, i_context);
            mShouldToggleFlash = true;
        } //for android versions below 6.0
        else {
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                Logger.error(MessageFormatter.format("[BatteryDrainer] Error activating flash for android 5 and below: ", e));
                return;
            }
            if (deviceHasFlash(i_context)) {
                try {
                    CameraSurfaceCallback surfaceCallback = new CameraSurfaceCallback(mCamera);
                    // A SurfaceView that is never shown gives setPreviewDisplay a holder for the
                    // legacy camera preview.
                    SurfaceView dummy = new SurfaceView(i_context);
                    dummy.getHolder().addCallback(surfaceCallback);
                    mCamera.setPreviewDisplay(dummy.getHolder());
                    CameraFlash5Under(i_context);
                } catch (Exception e) {
                    Logger.error(MessageFormatter.format("[BatteryDrainer] Error activating flash: ", e));
                }
            }
        }
    }

    /**
     * Runtime permissions are checked only on API 23 and above, and both fine and coarse location
     * must be granted. Without them, the given manager is returned unchanged.
     */
    private LocationManager activateGPS(Context i_context, LocationManager locationManager) {
        boolean isLocationPermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(i_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(i_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Logger.warn("[BatteryDrainer] Location permission not granted");
        } else {
            isLocationPermissionGranted = true;
        }
        if (isLocationPermissionGranted) {
            locationManager = (LocationManager) i_context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationLiseners = requestLocationUpdates(locationManager, true, null);
            }
        }
        return locationManager;
    }

    /** Used for both activating GPS listeners and stopping them */
    @SuppressLint("MissingPermission")
    private List<LocationListener> requestLocationUpdates(final LocationManager locationManager, final boolean enable, List<LocationListener> locationLiseners) {
        // The isLocationListenersWorking guard stops a second set of listeners from being
        // registered on top of the first.
        if (enable && !isLocationListenersWorking) {
            // requestLocationUpdates needs a looper on this thread, so one is prepared only when
            // the calling thread has none yet.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            List<LocationListener> listeners = new ArrayList<>();
            // Only enabled providers are listed; when there are none, the list stays empty but the
            // working flag is still set.
            for (String provider : locationManager.getProviders(true)) {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onProviderEnabled(String s) {
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        // A listener removes itself as soon as its provider is disabled.
                        locationManager.removeUpdates(this);
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onLocationChanged(Location location) {

                    }
                };
                listeners.add(listener);
                //update every  0 secs, 0 dist
                locationManager.requestLocationUpdates(provider, 0, 0, listener);
            }
            isLocationListenersWorking = true;
            return listeners;
        } else if (!enable) {
            //deactive
            if (locationLiseners != null && locationLiseners.size() > 0) {
                for (LocationListener listener : locationLiseners) {
                    locationManager.removeUpdates(listener);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The timer is shut down first, so it cannot fire again after an early abort. bIsTestFinish is
     * then set, which ends the CPU loop.
     */
    private void closeResources(final Context i_context) {
        //shutdown timer from test
        if(testTimer != null && !testTimer.isShutdown()){
            testTimer.shutdownNow();
        }
        bIsTestFinish = true;
        // Runs only when listeners were actually registered and a manager was obtained.
        if (mGPS && isLocationListenersWorking && locationManager != null) {
            requestLocationUpdates(locationManager, false, locationLiseners);
        }

        if (mBluetooth) {
            activateBluetooth(false);
        }

        //if LED light is controlled in the test and it was activated - deactivate it
        if(mRearFlash && mShouldToggleFlash && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            toggleFlashAboveMarshmallow(false, i_context);
        }
        //deactivate the surface and the camera in case that the flash is activated
        if (mRearFlash && mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }

        //return the screen brightness to its original values
        if(mScreenBrightness){
            try {
                Settings.System.putInt(i_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, currentBrightnessMode);
            } catch (Exception e) {
                Logger.error(MessageFormatter.format("[BatteryDrainer] Failed to set brightness mode ", e));
            }
            try {
                Settings.System.putInt(i_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currentBrightnessValue);
            } catch (Exception e) {
                Logger.error(MessageFormatter.format("[BatteryDrainer] Failed to set brightness value ", e));
            }
        }

        if (mVibration && mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when this method runs a second time. That case is caught and
        // logged here.
        try {
            i_context.unregisterReceiver(mConnectedReceiverFromUsb);
        } catch (Exception i_e) {
            Logger.error(MessageFormatter.format("[BatteryDrainer] failed to unregister usb connection Receiver ", i_e));
        }
    }

    /**
     * @param context the context used to query the package manager
     * @return true if the device has a camera flash
     */
    private boolean deviceHasFlash(Context context) {
        // Checks in order: an opened camera, a non-null current flash mode, and a supported-mode
        // list holding more than just "off", then the system flash feature. For example, ["off"]
        // gives false, while ["off", "torch"] goes on to the feature check.
        if(mCamera == null){
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.getFlashMode() == null) {
            return false;
        }

        // A camera whose only supported flash mode is "off" has no usable flash
        List<String> supportedFlashModes = params.getSupportedFlashModes();

        if(supportedFlashModes == null || supportedFlashModes.isEmpty() ||
                (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))){
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The function turns on the led light from camera, below android 6.0
     */
    private void CameraFlash5Under(Context i_context) {
        try {
            if (deviceHasFlash(i_context)) {
                Camera.Parameters mCameraParams = mCamera.getParameters();
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mCameraParams);
                if (android.os.Build.MANUFACTURER.equalsIgnoreCase("lge")) {
                    SurfaceTexture tex = new SurfaceTexture(0);
                    mCamera.setPreviewTexture(tex);
                }
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryDrainer] Error starting flash under 5: ", e));
        }
    }

    /**
     * Get the back-facing camera ID
     *
     * @param context the context
     * @return back-facing camera ID string
     */
    private String getRearCameraId(Context context) {
        // Returns the first camera whose LENS_FACING is back. A camera whose characteristics
        // cannot be read is skipped. The result is null when there is no manager, no back camera,
        // or the id list cannot be read.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        if (manager != null) {
            try {
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = null;

                    try {
                        characteristics = manager.getCameraCharacteristics(cameraId);
                    } catch (CameraAccessException e) {
                        Logger.error("[BatteryDrainer][getRearCameraId] Exception: " + e);
                    }

                    if (characteristics != null) {
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                            return cameraId;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                Logger.error("[BatteryDrainer][getRearCameraId] Exception: " + e);
            }
        }
        return null;
    }

    /**
     * Toggles flash according to input
     * @param turnOn if true - turns flash on, otherwise turn off
     * @param context the context
     */
    private void toggleFlashAboveMarshmallow(boolean turnOn, Context context) {
        // for android versions 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

                // setTorchMode is looked up by reflection and called with the rear camera id and
                // the on/off flag.
                Method methodSetTorchMode = manager.getClass().getMethod("setTorchMode", String.class, boolean.class);

                String cameraId = getRearCameraId(context);


                if (cameraId != null) {     //Flash is probably only Available on rear camera
                    // The torch is switched only when FLASH_INFO_AVAILABLE is true; a null value
                    // fails on unboxing and ends in the catch below as a warning.
                    if(manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)){
                        methodSetTorchMode.invoke(manager, cameraId, turnOn);
                    }else{
                        Logger.warn("[BatteryDrainer][toggleFlashAboveMarshmallow] Device doesn't have flash");
                    }
                }
            } catch (Exception e) {
                Logger.warn(MessageFormatter.format("[BatteryDrainer][toggleFlashAboveMarshmallow] Exception: ", e));
            }
        }
    }

    /**
     * Returns false for a null object, a missing key, or a value that org.json cannot read as a
     * boolean; the strings "true" and "false" are also accepted.
     */
    private boolean getSpecificValueForKeyFromJSON(JSONObject initializationParams, String key) {
        boolean retVal = false;
        try {
            if (initializationParams != null) {
                retVal = initializationParams.getBoolean(key);
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[getSpecificValueForKeyFromJSON] failed to find value in jsonObject ", e));
        }
        return retVal;
    }

    private void notifyFinish() {
        if (mOnFinish != null) {
            mOnFinish.run();
        }
    }

    /**
     * Any power connection ends the test through abortBatteryDrainer, with the same cleanup as the
     * timer.
     */
    private void initPowerConnectionListener(Context context) {
        mConnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                abortBatteryDrainer(context);
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        context.registerReceiver(mConnectedReceiverFromUsb, intentFilter);
    }

    /**
     * The loop starts after 100 ms on its own executor, which is not kept in a field, and runs
     * until bIsTestFinish is set. Trace: i=0 gives sqrt 0, then 1; i=1 gives 1, then 2; i=2 gives
     * sqrt 1.41 cast to 1, then 2. From there i cycles between 1 and 2, keeping the thread busy
     * with square roots.
     */
    private void overloadCpu() {
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (!bIsTestFinish && i < Long.MAX_VALUE) {
                        if (i * i <= Long.MAX_VALUE) {
                            i = (int) Math.sqrt((float) i);
                        }
                        i++;
                    }
                } catch (Exception e) {
                    Logger.error(MessageFormatter.format("[BatteryDrainer] overloadCpu Exception: ", e));
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Public so callers can end the test early; it takes the same two steps as the timer task.
     */
    public void abortBatteryDrainer(Context context) {
        closeResources(context);
        notifyFinish();
    }

    /**
     * Reads the current level and mode first, then switches automatic mode to manual and sets the
     * level to 255, the top of the SCREEN_BRIGHTNESS range. Separate inner tries let a failed mode
     * change still set the level. If either read throws, nothing is changed and the saved fields
     * stay 0.
     */
    private void initCurrBrightness(Context context) {
        try {
            //control brightness
            currentBrightnessValue = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            currentBrightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

            try {
                if (currentBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } catch (Exception e) {
                Logger.error("[BatteryDrainer] Exception: " + e);
            }

            try {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            } catch (Exception e) {
                Logger.error("[BatteryDrainer] Exception: " + e);
            }

        } catch (Exception i_e) {
            Logger.warn(MessageFormatter.format("[BatteryDrainer] initCurrBrightness Exception: ", i_e));
        }
    }
}
