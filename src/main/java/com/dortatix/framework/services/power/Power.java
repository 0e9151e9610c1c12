/*
 * Exposes battery and power-saver queries and control as a service, with each operation returning
 * a Promise. Charging state is read from the sticky battery broadcast, and power-save state is
 * read from PowerManager or streamed as events through a broadcast receiver until a "stop"
 * notification resolves the promise. Saver mode is set by writing the global "low_power" setting,
 * and only when the secure-settings permission is held. setServiceMethodsMap registers each
 * operation by IPC request together with its parameter names and types, and setServiceName fixes
 * the name "power".
 */
package com.dortatix.framework.services.power;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.PermissionManager;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import org.json.JSONException;
import org.json.JSONObject;

public class Power extends Service {

    /**
     * Resolves with {isCharging, pluggedSource}. Rejects with null when the context is null, when
     * no battery intent is returned, or when any exception is caught.
     */
    public Promise getChargingState() {
        Promise promise = new Promise();

        try {
            if (mContext != null) {
                // Passing a null receiver subscribes to nothing and only returns the last sticky
                // ACTION_BATTERY_CHANGED intent, or null if there is none.
                Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryStatus != null ) {
                    // The -1 defaults mark a missing extra and match no status or plug constant,
                    // so the result falls back to isCharging false and "unknown".
                    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A full battery also counts as charging, so status FULL gives isCharging
                    // true.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;

                    String pluggedSource = "unknown";
                    if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
                        pluggedSource = "usb";
                    } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
                        pluggedSource = "ac";
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                            pluggedSource = "wireless";
                        }
                    }

                    JSONObject state = new JSONObject();
                    state.put("isCharging", isCharging);
                    state.put("pluggedSource", pluggedSource);

                    promise.resolve(state);
                    return promise;
                }
            }
        } catch (Exception e) {
            Logger.error("[Power] (getChargingState) Exception " + e);
        }

        // Reached by every failure path, including after a caught exception is logged.
        promise.reject(null);
        return promise;
    }

    /**
     * Always resolves with a boolean, which is false below API 21 or when PowerManager is
     * unavailable.
     */
    public Promise isPowerSaveModeEnabled() {
        Promise promise = new Promise();

        PowerManager pm = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enabled = pm != null && pm.isPowerSaveMode();
        }

        promise.resolve(enabled);
        return promise;
    }

    /**
     * Returns a promise that stays pending and emits one event per power-save change. It resolves
     * with null once a trigger carrying the notification name "stop" arrives.
     */
    public Promise listenToPowerSaveModeState() {
        final Promise promise = new Promise();

        final BroadcastReceiver powerSaverChangeReceiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_POWER_SAVE_MODE_CHANGED is filtered, but a null action is still
                // guarded before it is compared.
                if (intent.getAction() != null && intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
                    try {
                        // Each change is pushed as an event of the form {name:
                        // "powerSaveMode", data: {enabled}} while the promise stays pending.
                        promise.emitEvent((new JSONObject()).
                                put("name", "powerSaveMode").
                                put("data", (new JSONObject()).
                                        put("enabled", pm != null && pm.isPowerSaveMode())));
                    } catch (JSONException e) {
                        Logger.error("[Power] (listenToPowerSaveModeState) failed to send event " + e);
                    }
                }
            }
        };

        promise.setTriggerListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object obj) {
                // The trigger payload must have the shape {notification: {name}}. Any other name
                // is ignored, so listening continues, and a malformed payload is only logged.
                JSONObject data = (JSONObject) obj;
                try {
                    String action = data.getJSONObject("notification").getString("name");
                    if (action.equals("stop")) {
                        try {
                            // Unregistering a receiver that is not registered throws, so the error
                            // is logged and the promise still resolves.
                            mContext.unregisterReceiver(powerSaverChangeReceiver);
                        } catch (Exception e) {
                            Logger.error("[Power] (listenToPowerSaveModeState) unregisterReceiver in stop event Exception: " + e);
                        }
                        promise.resolve(null);
                    }
                } catch (JSONException e) {
                    Logger.error("[Power] (listenToPowerSaveModeState) (onTrigger) Exception: " + e);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Registration comes after the trigger listener is attached, so a stop trigger always has
        // a handler that can unregister this receiver.
        mContext.registerReceiver(powerSaverChangeReceiver, filter);

        return promise;
    }

    /**
     * Rejects with "missingPermission" when WRITE_SECURE_SETTINGS is not granted. Otherwise it
     * resolves with the boolean from putInt, or false if the write threw.
     */
    public Promise setBatterySaveModeState(boolean enable) {
        Promise promise = new Promise();
        if (!PermissionManager.isWriteSecureSettingsGranted(mContext)) {
            promise.reject("missingPermission");
            return promise;
        }

        boolean result = false;
        try {
            // enable true writes 1 and false writes 0 to the global "low_power" key.
            result = android.provider.Settings.Global.putInt(mContext.getContentResolver(),
                    "low_power", enable ? 1 : 0);
        } catch (Exception e) {
            Logger.error("[Power] (setBatterySaveModeState) failed to set state to powerSaveMode, Exception: " + e);
        }
        promise.resolve(result);
        return promise;
    }

    @Override
    public void setServiceMethodsMap() {
        // Each operation is registered under its IPC request, and its method name keys the
        // parameter names and types in matching order. For example, setBatterySaveModeState pairs
        // "enable" with boolean.class, while the other three take no parameters.
        mServiceMethodsMap.put(IPC.request.GET_CHARGING_STATE, "getChargingState");
        mServiceMethodsMap.put(IPC.request.IS_POWER_SAVE_MODE_ENABLED, "isPowerSaveModeEnabled");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_POWER_SAVE_MODE_STATE, "listenToPowerSaveModeState");
        mServiceMethodsMap.put(IPC.request.SET_BATTERY_SAVE_MODE_STATE, "setBatterySaveModeState");

        mNativeMethodParamNames.put("getChargingState", new String[]{});
        mNativeMethodParamNames.put("isPowerSaveModeEnabled", new String[]{});
        mNativeMethodParamNames.put("listenToPowerSaveModeState", new String[]{});
        mNativeMethodParamNames.put("setBatterySaveModeState", new String[]{"enable"});

        mNativeMethodParamTypes.put("getChargingState", new Class[]{});
        mNativeMethodParamTypes.put("isPowerSaveModeEnabled", new Class[]{});
        mNativeMethodParamTypes.put("listenToPowerSaveModeState", new Class[]{});
        mNativeMethodParamTypes.put("setBatterySaveModeState", new Class[]{boolean.class});
    }

    @Override
    public void setServiceName() {
        // The service is identified as "power".
        mServiceName = "power";
    }

}
