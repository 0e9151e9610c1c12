package com.dortatix.framework.services.hid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.services.Service;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.text.format.helpers.MessageFormatter;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service Description: <br />
 *   - This service is for fetching details regarding all the physical keys available on application device. <br />
 *   <br />
 *   - It also acquire capability of listening to predefined physical keys. <br />
 */

public class HID extends Service
{
    public enum PhysicalKeys
    {
        Camera,
        Search,
        Back,
        Home,
        Power,
        VolumeUp,
        VolumeDown,
        RecentApps,
        Silent;

        public static final String name = PhysicalKeys.class.getName();

        public static PhysicalKeys detachFrom(Intent intent)
        {
            if (!intent.hasExtra(name))
            {
                throw new IllegalStateException();
            }
            return PhysicalKeys.values()[intent.getIntExtra(name, -1)];
        }

        public void attachTo(Intent intent)
        {
            intent.putExtra(name, ordinal());
        }
    }

    /**
     * Detects devices where the usable display is smaller than the real display,
     * e.g. because part of the screen is taken by on-screen navigation buttons.
     */
    public static boolean hasImmersive(final Context context)
    {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null)
        {
            final Display d = windowManager.getDefaultDisplay();

            final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            final int realHeight = realDisplayMetrics.heightPixels;
            final int realWidth = realDisplayMetrics.widthPixels;

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            final int displayHeight = displayMetrics.heightPixels;
            final int displayWidth = displayMetrics.widthPixels;

            return (realWidth > displayWidth) || (realHeight > displayHeight);
        }
        return false;
    }

    @Override
    public void setServiceName()
    {
        mServiceName = "hid";
    }

    @Override
    public void setServiceMethodsMap()
    {
        mServiceMethodsMap.put(IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, "getAvailablePhysicalKeys");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_KEY_PRESS, "listenToKeyPress");

        mNativeMethodParamNames.put("getAvailablePhysicalKeys", new String[]{});
        mNativeMethodParamNames.put("listenToKeyPress", new String[]{ "physicalKeys", "durationMs" });

        mNativeMethodParamTypes.put("getAvailablePhysicalKeys", new Class[]{});
        mNativeMethodParamTypes.put("listenToKeyPress", new Class[]{ JSONArray.class, Integer.TYPE });
    }

    @Override
    public Promise internalServiceInitialize()
    {
        Promise promise = new Promise();

        promise.resolve(null);

        return promise;
    }

    public Promise getAvailablePhysicalKeys()
    {
        Promise promise = new Promise();
        boolean hasKeyCamera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean hasKeySearch = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
        boolean hasKeyBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasKeyRecentAndHomeApps = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean hasKeyHomeButton = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        JSONArray jsonArray = new JSONArray();

        jsonArray.put(PhysicalKeys.Power.ordinal());
        jsonArray.put(PhysicalKeys.VolumeDown.ordinal());
        jsonArray.put(PhysicalKeys.VolumeUp.ordinal());

        if (hasKeyCamera)
        {
            jsonArray.put(PhysicalKeys.Camera.ordinal());
        }

        if (hasKeySearch)
        {
            jsonArray.put(PhysicalKeys.Search.ordinal());
        }

        // if hasImmersive we check for three keys that they are set to true
        if (!hasImmersive(mContext) || (hasKeyBack && hasKeyHomeButton && hasKeyRecentAndHomeApps))
        {
            jsonArray.put(PhysicalKeys.RecentApps.ordinal());
            jsonArray.put(PhysicalKeys.Back.ordinal());
            jsonArray.put(PhysicalKeys.Home.ordinal());
        }

        promise.resolve(jsonArray);
        return promise;
    }

    public Promise listenToKeyPress(final JSONArray physicalKeys, final int durationMs)
    {
        final Promise promise = new Promise();

        final JSONArray[] availableKeys = new JSONArray[1];
        String errorCode = null;
        final ArrayList<PhysicalKeys> listenToKeysArr = new ArrayList<>();

        if(physicalKeys != null && physicalKeys.length() != 0)
        {
            final CountDownLatch latch = new CountDownLatch(1);

            getAvailablePhysicalKeys().addListener(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object values) {
                    availableKeys[0] = (JSONArray) values;
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (final InterruptedException e) {
                Logger.warn("[HID] (listenToKeyPress) failed to wait for getAvailablePhysicalKeys " + e);
            }

            final ArrayList<PhysicalKeys> availableKeysArr = new ArrayList<>();

            // Include Available keys
            for (int i = 0; i < availableKeys[0].length(); i++) {
                try {
                    availableKeysArr.add(PhysicalKeys.values()[(int) availableKeys[0].get(i)]);
                } catch (JSONException e) {
                    Logger.warn(MessageFormatter.format("[HID] (listenToKeyPress) Failed to add key to ArrayList: ", e));
                }
            }

            for (int i = 0; i < physicalKeys.length(); i++) {
                try {
                    // Required Keys
                    listenToKeysArr.add(PhysicalKeys.values()[(int) physicalKeys.get(i)]);
                } catch (JSONException e) {
                    Logger.warn(MessageFormatter.format("[HID] (listenToKeyPress) Failed to add key to ArrayList: ", e));
                }
            }

            // check weather required key is available or not
            for (int index = 0; index < listenToKeysArr.size(); index++) {
                PhysicalKeys checkKey = listenToKeysArr.get(index);
                if (!availableKeysArr.contains(checkKey)) {
                    errorCode = "notSupported";
                    promise.reject(errorCode);
                    return promise;
                }
            }
        } else {
            promise.reject(errorCode);
            return promise;
        }

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        final BroadcastReceiver physicalKeysReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PhysicalKeys receivedKey = PhysicalKeys.detachFrom(intent);

                if (listenToKeysArr.contains(receivedKey)) {
                    try {
                        promise.trigger(new JSONObject()
                            .put("name", "keyPressed")
                            .put("data", new JSONObject()
                                .put("keyName", receivedKey.name())));
                    } catch (JSONException e) {
                        Logger.warn(MessageFormatter.format("[HID] (listenToKeyPress) failed to put values in JSON ", e));
                    }
                }
            }
        };

        localBroadcastManager.registerReceiver(physicalKeysReceiver, new IntentFilter("action.hid.service.keyPressed"));

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();

        if (durationMs > -1) {
            testTimer.schedule(new Runnable() {
                                   @Override
                                   public void run() {
                                       try {
                                           promise.resolve(null);

                                           // closing the activity after finished with listening
                                           localBroadcastManager.sendBroadcast(new Intent("action.hid.service.finishActivity"));
                                           localBroadcastManager.unregisterReceiver(physicalKeysReceiver);
                                       } catch (Exception e) {
                                           Logger.warn(MessageFormatter.format("[HID] (listenToKeyPress) failed to report timeout ", e));
                                       }
                                   }
                               }
                    , durationMs, TimeUnit.MILLISECONDS);
            // The timeout task still runs; the thread ends after it.
            testTimer.shutdown();
        }

        // resolve with 'notification: stop'
        promise.addNotificationListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object values) {
                String event;
                JSONObject jResponse = (JSONObject) values;

                try {
                    event = jResponse.optString("name");

                    if (event.isEmpty()) {
                        event = jResponse.getJSONObject("notification").getString("name");
                    }

                    if (!event.equals("stop")) {
                        return;
                    }

                    if (durationMs > -1 && testTimer != null) {
                        testTimer.shutdownNow();
                    }
                } catch (JSONException e) {
                    Logger.warn(MessageFormatter.format("[HID] (listenToKeyPress) (onTrigger) Exception: ", e));
                    return;
                }

                try {
                    promise.resolve(null);

                    // closing the activity after finished with listening
                    localBroadcastManager.sendBroadcast(new Intent("action.hid.service.finishActivity"));
                    localBroadcastManager.unregisterReceiver(physicalKeysReceiver);
                } catch (Exception e) {
                    Logger.warn("[HID] (listenToKeyPress) unregisterReceiver in stop event Exception: " + e);
                }
            }
        });

        try {
            mContext.startActivity(new Intent(mContext, KeyPressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("keysToListen", physicalKeys.toString()));
        } catch (Exception e) {
            Logger.warn(MessageFormatter.format("[HID] (listenToKeyPress) failed to start KeyPressActivity, Exception: ", e));
        }

        return promise;
    }
}
