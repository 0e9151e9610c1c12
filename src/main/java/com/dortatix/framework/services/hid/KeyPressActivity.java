package com.dortatix.framework.services.hid;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.util.log.Logger;
import app.text.format.helpers.MessageFormatter;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class KeyPressActivity extends Activity
{
    public static boolean isDismissKeyguardActivated = false;

    public ArrayList<HID.PhysicalKeys> keysToListen;
    public Context mContext;
    public Activity mActivity;
    public LocalBroadcastManager localBroadcastManager;
    public Intent buttonPressedIntent;

    public boolean isHomeOrRecentAppsAvailable = false;
    public boolean isPowerAvailable = false;

    public BroadcastReceiver finishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                if (isPowerAvailable) {
                    unregisterReceiver(powerButtonReceiver);
                }
                if (isHomeOrRecentAppsAvailable) {
                    unregisterReceiver(homeRecentAppsReceiver);
                }
            } catch (Exception e) {
                Logger.warn(MessageFormatter.format("[KeyPressActivity] (finishActivity) failed to unregister receiver ", e));
            }

            if (localBroadcastManager != null) {
                localBroadcastManager.unregisterReceiver(finishActivity);
            }

            finish();
        }
    };


    public static ArrayList<HID.PhysicalKeys> getEnumsFromJsonArray(JSONArray physicalKeys)
    {
        ArrayList<HID.PhysicalKeys> arrayList = new ArrayList<>();

        if (physicalKeys == null) {
            return arrayList;
        }

        for (int dex = 0; dex < physicalKeys.length(); dex++) {
            try {
                arrayList.add(HID.PhysicalKeys.values()[(int) physicalKeys.get(dex)]);
            } catch (Exception e) {
                Logger.warn(MessageFormatter.format("[KeyPressActivity] (getEnumsFromJsonArray) Failed to add key to List: ", e));

                try {
                    arrayList.add(HID.PhysicalKeys.valueOf((String) physicalKeys.get(dex)));
                } catch (Exception ex) {
                    Logger.warn(MessageFormatter.format("[KeyPressActivity] (getEnumsFromJsonArray) Failed to add key to List: ", ex));
                }
            }
        }

        return arrayList;
    }

    public static void openScreenLock(final Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = null;
        try {
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mce:openScreenLock");
                wakeLock.acquire(60000L);
            }
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM != null) {
                KeyguardManager.KeyguardLock keyguardLock = myKM.newKeyguardLock("mce:openScreenLock");
                keyguardLock.disableKeyguard();
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[KeyPressActivity] (openScreenLock) Exception: ", e));
        }
    }

    public static void openScreenLockAndroidOreo(final Context context, final Activity activity)
    {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager pM2 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(activity, null);
                isDismissKeyguardActivated = true;
            }

            if (pM2 != null && !pM2.isInteractive()) {
                PowerManager.WakeLock wakeLock = pM2.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "mce:openScreenLockAndroidOreo");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(60000L);
                }
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[KeyPressActivity] (openScreenLockAndroidOreo) failed to requestDismissKeyguard ", e));
        }
    }

    public static void reEnableScreenLock(final Context context, final Activity activity)
    {
        if (isDismissKeyguardActivated) {
            try {
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM != null) {
                    KeyguardManager.KeyguardLock keyguardLock = myKM.newKeyguardLock("reEnableScreenLock");
                    keyguardLock.reenableKeyguard();
                    isDismissKeyguardActivated = false;
                }
            } catch (Exception e) {
                Logger.error(MessageFormatter.format("[KeyPressActivity] (reEnableScreenLock) Exception ", e));
            }
        }
    }

    private void relaunchActivity(Context context, String keysToListen)
    {
        Intent restart = new Intent(context, KeyPressActivity.class);
        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        restart.putExtra("keysToListen", keysToListen);

        context.startActivity(restart);
    }

    public BroadcastReceiver homeRecentAppsReceiver = new BroadcastReceiver() {
        public final String SYSTEM_DIALOG_REASON_KEY = "reason";
        public final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        public final String SYSTEM_DIALOG_REASON_RECENT_APPS_KEY = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                        HID.PhysicalKeys.Home.attachTo(buttonPressedIntent);
                        localBroadcastManager.sendBroadcast(buttonPressedIntent);

                        relaunchActivity(mContext, keysToListen.toString());
                    } else  if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS_KEY)) {
                        buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                        HID.PhysicalKeys.RecentApps.attachTo(buttonPressedIntent);
                        localBroadcastManager.sendBroadcast(buttonPressedIntent);

                        relaunchActivity(mContext, keysToListen.toString());
                    }
                }
            }
        }
    };

    public BroadcastReceiver powerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && Objects.equals(intent.getAction(), android.content.Intent.ACTION_SCREEN_OFF)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openScreenLockAndroidOreo(context, mActivity);
                } else {
                    openScreenLock(mContext);
                }
                unlockScreen();

                buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                HID.PhysicalKeys.Power.attachTo(buttonPressedIntent);
                localBroadcastManager.sendBroadcast(buttonPressedIntent);
            } else if (intent != null && Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                 relaunchActivity(context, keysToListen.toString());
            }
        }
    };

    private void unlockScreen()
    {
        Window window = this.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        // let touches pass through the window while keeping the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        mActivity = this;
        mContext = this;

        String keys = getIntent().getStringExtra("keysToListen");

        try {
            keysToListen = getEnumsFromJsonArray(new JSONArray(keys));
        } catch (JSONException e) {
            Logger.warn(MessageFormatter.format("[KeyPressActivity] (onCreate) failed to handle enum keys ", e));
        }

        if (keysToListen.contains(HID.PhysicalKeys.Power)) {
            this.isPowerAvailable = true;

            // set filter to receive power button intent
            IntentFilter powerIntentFilter = new IntentFilter();
            powerIntentFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
            powerIntentFilter.addAction(Intent.ACTION_USER_PRESENT);

            registerReceiver(powerButtonReceiver, powerIntentFilter);
        }

        if (keysToListen.contains(HID.PhysicalKeys.Home) || keysToListen.contains(HID.PhysicalKeys.RecentApps)) {
            this.isHomeOrRecentAppsAvailable = true;

            // set filter to receive home button and recent apps button intent
            IntentFilter homeIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

            registerReceiver(homeRecentAppsReceiver, homeIntentFilter);
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        buttonPressedIntent = new Intent("action.hid.service.keyPressed");

        localBroadcastManager.registerReceiver(finishActivity, new IntentFilter("action.hid.service.finishActivity"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            if (this.isPowerAvailable) {
                unregisterReceiver(powerButtonReceiver);
            }

            if (this.isHomeOrRecentAppsAvailable) {
                unregisterReceiver(homeRecentAppsReceiver);
            }
        } catch (Exception e) {
            Logger.warn(MessageFormatter.format("[KeyPressActivity] (finishActivity) failed to unregister receiver ", e));
        }
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(finishActivity);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        HID.PhysicalKeys keyPressed = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                keyPressed = HID.PhysicalKeys.VolumeUp;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                keyPressed = HID.PhysicalKeys.VolumeDown;
                break;

            case KeyEvent.KEYCODE_BACK:
                keyPressed = HID.PhysicalKeys.Back;
                break;
        }

        if (keyPressed != null && keysToListen.contains(keyPressed)) {
            keyPressed.attachTo(buttonPressedIntent);
            localBroadcastManager.sendBroadcast(buttonPressedIntent);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
