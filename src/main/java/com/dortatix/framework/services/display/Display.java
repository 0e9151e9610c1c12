/*
 * Exposes the device's display settings as a request-driven service. setServiceMethodsMap ties
 * each request id to a method name and records that method's parameter names and types. Each
 * method returns a Promise that is resolved with the result, or rejected with null on failure. The
 * listen methods keep their Promise open, emitting a JSON notification on every change until a
 * trigger whose notification name is "stop" unregisters the observer or receiver and resolves it.
 * registerFullscreenBackgroundHandler stores a Promise that changeFullscreenBackgroundState later
 * emits into, so it must be called first or the change is rejected.
 */
package com.dortatix.framework.services.display;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.DisplayCutout;

import com.dortatix.framework.services.Service;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.res.ids.promise.Promise;
import app.common.util.log.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Overview:
 *
 * The "Display" Service is responsible for sending and receiving Display Requests to native
 * to manage the device's display settings.
 */
public class Display extends Service {

    /**
     * Null until registerFullscreenBackgroundHandler runs; each registration replaces the previous
     * Promise, which then gets no more emissions.
     */
    public Promise fullscreenBackgroundHandler;

    @Override
    public void setServiceName() {
        mServiceName = "display";
    }

    @Override
    public void setServiceMethodsMap() {
        // Values must match the public method names below exactly, since those names also key the
        // two parameter maps filled next.
        mServiceMethodsMap.put(IPC.request.RESET_LIVE_WALLPAPER,"resetLiveWallpaper");
        mServiceMethodsMap.put(IPC.request.IS_LIVE_WALLPAPER_EXISTS,"isLiveWallpaperExists");
        mServiceMethodsMap.put(IPC.request.SET_TOUCH_FEEDBACK_STATE,"setTouchFeedbackState");
        mServiceMethodsMap.put(IPC.request.IS_TOUCH_FEEDBACK_ENABLED,"isTouchFeedbackEnabled");
        mServiceMethodsMap.put(IPC.request.SET_AUTO_BRIGHTNESS_STATE,"setAutoBrightnessState");
        mServiceMethodsMap.put(IPC.request.GET_AUTO_BRIGHTNESS_STATE,"getAutoBrightnessState");
        mServiceMethodsMap.put(IPC.request.SET_SCREEN_TIMEOUT,"setScreenTimeout");
        mServiceMethodsMap.put(IPC.request.GET_SCREEN_TIMEOUT,"getScreenTimeout");
        mServiceMethodsMap.put(IPC.request.SET_BRIGHTNESS_LEVEL,"setBrightnessLevel");
        mServiceMethodsMap.put(IPC.request.GET_BRIGHTNESS_LEVEL,"getBrightnessLevel");
        mServiceMethodsMap.put(IPC.request.GET_DISPLAY_CUTOUT_HEIGHT,"getDisplayCutoutHeight");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_TOUCH_FEEDBACK_STATE,"listenToTouchFeedbackState");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_AUTO_BRIGHTNESS_STATE,"listenToAutoBrightnessState");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE,"listenToBrightnessLevelChange");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_SCREEN_TIMEOUT_CHANGE,"listenToScreenTimeoutChange");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_WALLPAPER_CHANGE,"listenToWallpaperChange");
        mServiceMethodsMap.put(IPC.request.REGISTER_FULLSCREEN_BACKGROUND_HANDLER,"registerFullscreenBackgroundHandler");
        mServiceMethodsMap.put(IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE,"changeFullscreenBackgroundState");

        // Each name array lists the arguments in call order, for example "action" then
        // "backgroundData" for changeFullscreenBackgroundState.
        mNativeMethodParamNames.put("resetLiveWallpaper" , new String[] {});
        mNativeMethodParamNames.put("isLiveWallpaperExists" , new String[] {});
        mNativeMethodParamNames.put("setTouchFeedbackState" , new String[] {"turnOn"});
        mNativeMethodParamNames.put("isTouchFeedbackEnabled" , new String[] {});
        mNativeMethodParamNames.put("setAutoBrightnessState" , new String[] {"enable"});
        mNativeMethodParamNames.put("getAutoBrightnessState" , new String[] {});
        mNativeMethodParamNames.put("setScreenTimeout" , new String[] {"timeout"});
        mNativeMethodParamNames.put("getScreenTimeout" , new String[] {});
        mNativeMethodParamNames.put("setBrightnessLevel" , new String[] {"level"});
        mNativeMethodParamNames.put("getBrightnessLevel" , new String[] {});
        mNativeMethodParamNames.put("getDisplayCutoutHeight" , new String[] {});
        mNativeMethodParamNames.put("listenToTouchFeedbackState" , new String[] {});
        mNativeMethodParamNames.put("listenToAutoBrightnessState" , new String[] {});
        mNativeMethodParamNames.put("listenToBrightnessLevelChange" , new String[] {});
        mNativeMethodParamNames.put("listenToScreenTimeoutChange" , new String[] {});
        mNativeMethodParamNames.put("listenToWallpaperChange" , new String[] {});
        mNativeMethodParamNames.put("registerFullscreenBackgroundHandler" , new String[] {});
        mNativeMethodParamNames.put("changeFullscreenBackgroundState" , new String[] {"action", "backgroundData"});

        // Type arrays line up index by index with the name arrays; Boolean.TYPE and Integer.TYPE
        // are the primitive boolean and int classes, matching parameters such as
        // setTouchFeedbackState(boolean) and setScreenTimeout(int).
        mNativeMethodParamTypes.put("resetLiveWallpaper" , new Class[] {});
        mNativeMethodParamTypes.put("isLiveWallpaperExists" , new Class[] {});
        mNativeMethodParamTypes.put("setTouchFeedbackState" , new Class[] {Boolean.TYPE});
        mNativeMethodParamTypes.put("isTouchFeedbackEnabled" , new Class[] {});
        mNativeMethodParamTypes.put("setAutoBrightnessState" , new Class[] {Boolean.TYPE});
        mNativeMethodParamTypes.put("getAutoBrightnessState" , new Class[] {});
        mNativeMethodParamTypes.put("setScreenTimeout" , new Class[] {Integer.TYPE});
        mNativeMethodParamTypes.put("getScreenTimeout" , new Class[] {});
        mNativeMethodParamTypes.put("setBrightnessLevel" , new Class[] {Integer.TYPE});
        mNativeMethodParamTypes.put("getBrightnessLevel" , new Class[] {});
        mNativeMethodParamTypes.put("getDisplayCutoutHeight" , new Class[] {});
        mNativeMethodParamTypes.put("listenToTouchFeedbackState" , new Class[] {});
        mNativeMethodParamTypes.put("listenToAutoBrightnessState" , new Class[] {});
        mNativeMethodParamTypes.put("listenToBrightnessLevelChange" , new Class[] {});
        mNativeMethodParamTypes.put("listenToScreenTimeoutChange" , new Class[] {});
        mNativeMethodParamTypes.put("listenToWallpaperChange" , new Class[] {});
        mNativeMethodParamTypes.put("registerFullscreenBackgroundHandler" , new Class[] {});
        mNativeMethodParamTypes.put("changeFullscreenBackgroundState" , new Class[] {Integer.TYPE, JSONObject.class});
    }

    /*
     ******************************************
     ***********Implement Methods:*************
     *****************************************
     */

    public Promise resetLiveWallpaper() {
        Promise p = new Promise();
        WallpaperManager wm = WallpaperManager.getInstance(mContext);
        try {
            // clear() resets the wallpaper to the system default, which also removes a live
            // wallpaper.
            wm.clear();
        } catch (IOException e) {
            Logger.error("[Display] (resetLiveWallpaper) Exception: " + e);
            // Returning here keeps the later resolve from running after a rejection.
            p.reject(null);
            return p;
        }
        p.resolve(null);
        return p;
    }

    public Promise isLiveWallpaperExists() {
        Promise p = new Promise();
        try {
            WallpaperManager wm = WallpaperManager.getInstance(mContext);
            WallpaperInfo wi = wm.getWallpaperInfo();
            // getWallpaperInfo is null for a static image wallpaper, so this resolves true only
            // while a live wallpaper is set.
            p.resolve(wi != null);
        } catch (Exception e) {
            // On an exception the promise is rejected.
            Logger.error("[Display] (isLiveWallpaperExists) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise setTouchFeedbackState(boolean turnOn) {
        Promise p = new Promise();

        // From API 23 on, writing system settings needs the grant that canWrite checks; without it
        // the promise is rejected before any write is tried, while older versions go straight to
        // the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(mContext)){
                p.reject(null);
                return p;
            }
        }

        try {
            if(turnOn) {
                // putInt returns whether the value was stored, so the promise resolves to that
                // success flag and not to the new state.
                p.resolve(Settings.System.putInt( mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1));
            } else {
                p.resolve(Settings.System.putInt( mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0));
            }
        } catch (Exception e) {
            Logger.error("[Display] (setTouchFeedbackState) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise isTouchFeedbackEnabled() {
        Promise p = new Promise();
        try {
            // A missing setting defaults to 0 and reads as disabled; only exactly 1 counts as
            // enabled.
            p.resolve(Settings.System.getInt( mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1);
        } catch (Exception e) {
            Logger.error("[Display] (isTouchFeedbackEnabled) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise setAutoBrightnessState(boolean enable) {
        Promise p = new Promise();
        try {
            if(enable) {
                // 1 selects automatic brightness and 0 manual; as above, the resolved value is
                // putInt's success flag.
                p.resolve(Settings.System.putInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1));
            } else {
                p.resolve(Settings.System.putInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
            }
        } catch (Exception e) {
            Logger.error("[Display] (setAutoBrightnessState) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise getAutoBrightnessState() {
        Promise p = new Promise();
        try {
            // The -1 default matches neither mode, so a missing setting resolves false.
            p.resolve(Settings.System.getInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (Exception e) {
            Logger.error("[Display] (getAutoBrightnessState) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise setScreenTimeout(int timeoutMilliseconds) {
        Promise p = new Promise();
        try {
            // The value is stored as given, in milliseconds, with no range check; for example
            // 30000 sets a 30-second timeout.
            p.resolve(Settings.System.putInt( mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeoutMilliseconds));
        } catch (Exception e) {
            Logger.error("[Display] (setScreenTimeout) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise getScreenTimeout() {
        Promise p = new Promise();
        try {
            // -1 comes back when the setting is absent, which no real timeout uses.
            p.resolve(Settings.System.getInt( mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        } catch (Exception e) {
            Logger.error("[Display] (getScreenTimeout) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise setBrightnessLevel(int brightness) {
        Promise p = new Promise();
        try {
            // The level is written without a range check; the platform's usual brightness range is
            // 0 to 255.
            p.resolve(Settings.System.putInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness));
        } catch (Exception e) {
            Logger.error("[Display] (setBrightnessLevel) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise getBrightnessLevel() {
        Promise p = new Promise();
        try {
            // This getInt overload has no default and throws SettingNotFoundException when the
            // setting is absent, which lands in the catch and rejects.
            p.resolve(Settings.System.getInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        } catch (Exception e) {
            Logger.error("[Display] (getBrightnessLevel) Exception: " + e);
            p.reject(null);
        }
        return p;
    }

    public Promise getDisplayCutoutHeight() {
        Promise p = new Promise();

        // Cutout APIs exist only from API 28; older devices, a missing host dialog, no cutout, or
        // an exception while reading all fall through to resolve 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if ( FrameworkHostService.hostDialog != null) {
                    // getRootWindowInsets is null while the decor view is not attached, so the
                    // chained call then throws and is caught below.
                    DisplayCutout displayCutout = FrameworkHostService.hostDialog.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if ( displayCutout != null) {
                        // Calculate display cutout top value:
                        int displayCutoutTop = displayCutout.getSafeInsetTop();
                        // The safe inset is the pixel distance from the top edge that content must
                        // keep clear; for example, a notch 84 px tall resolves 84.
                        p.resolve(displayCutoutTop);
                        return p;
                    }
                }
            } catch (Exception e) {
                Logger.error("[Display] (getDisplayCutoutTop) Exception while reading displayCutout rects:" + e);
            }
        }

        p.resolve(0);
        return p;
    }

    /**
     * Listens to AutoBrightness status change. Native will send the listener updates of the AutoBrightness status
     */
    public Promise listenToAutoBrightnessState() {
        // The boolean helper reports enabled only for value 1, the automatic mode.
        return listenToSettingsChangeBoolean(Settings.System.SCREEN_BRIGHTNESS_MODE, "autoBrightnessState");
    }

    /**
     * Listens to brightness level change. Native will send the listener updates of the brightness level
     */
    public Promise listenToBrightnessLevelChange() {
        // Emits {"name":"brightnessLevel","data":{"value":n}} on each change.
        return listenToSettingsChangeInteger(Settings.System.SCREEN_BRIGHTNESS, "brightnessLevel");
    }

    /**
     * Listens to screen timeout change. Native will send the listener updates of the timeout value
     */
    public Promise listenToScreenTimeoutChange() {
        // The notification name is "screenTimeoutLevel", and the value is the timeout in
        // milliseconds.
        return listenToSettingsChangeInteger(Settings.System.SCREEN_OFF_TIMEOUT, "screenTimeoutLevel");
    }

    /**
     * Listens to touch feedback status change. Native will send the listener updates of the touch feedback status
     */
    public Promise listenToTouchFeedbackState() {
        // Emits {"name":"touchFeedbackState","data":{"enabled":bool}} on each change.
        return listenToSettingsChangeBoolean(Settings.System.HAPTIC_FEEDBACK_ENABLED, "touchFeedbackState");
    }

    /**
     * Listen to the env wallpaper change
     */
    public Promise listenToWallpaperChange() {
        Promise p = new Promise();

        // A new receiver is built on each call, so each listener is stopped separately through its
        // own Promise.
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // Intents without an action are skipped by the null check.
                if (action != null && action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                    // Wallpaper info is read when the event arrives, so isLiveWallpaper reflects
                    // the wallpaper just set.
                    WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(mContext).getWallpaperInfo();
                    try {
                        p.emit(new JSONObject().put("name","liveWallpaperChange").put("data",new JSONObject().put("isLiveWallpaper",wallpaperInfo != null)));
                    } catch (JSONException e) {
                        Logger.error("[Display] (listenToWallpaperChange) failed to send event " + e);
                    }
                }
            }
        };

        // The trigger listener handles messages sent into the Promise; only a JSON object whose
        // "notification" name is "stop" is acted on, and any other name is ignored while the
        // receiver stays registered.
        p.setTriggerListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                JSONObject notification = null;
                try {
                    notification = ((JSONObject) data).getJSONObject("notification");
                    if ( notification.getString("name").equals("stop")) {
                        try {
                            // The unregister is wrapped so that a second stop, which finds the
                            // receiver already removed and throws, still reaches resolve.
                            mContext.unregisterReceiver(mReceiver);
                        } catch(Exception e) {
                            Logger.error("[Display] (listenToWallpaperChange) unregisterReceiver in stop event Exception: " + e);
                        }
                        p.resolve(null);
                    }
                } catch (JSONException e) {
                    Logger.error("[Display] (listenToWallpaperChange) (onTrigger) Exception " + e);
                }

            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver stays registered on mContext from here until a stop trigger.
        mContext.registerReceiver(mReceiver, filter);

        return p;
    }

    private Promise listenToSettingsChangeInteger(String settingsName, String notificationName) {
        Promise p = new Promise();

        // Each listener gets its own thread so onChange runs off the main thread; the name comes
        // from the notification name, for example "brightnessLevelHandlerThread".
        final HandlerThread handlerThread = new HandlerThread(notificationName+"HandlerThread");
        handlerThread.start();

        // The thread must be started first, because getLooper returns null for an unstarted thread
        // and otherwise blocks until the looper is ready.
        Handler handler = new Handler(handlerThread.getLooper());

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = Settings.System.getUriFor(settingsName);

        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true means writes from this process, such as setBrightnessLevel, also
                // reach this observer.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The value is read again on each change because onChange carries only the
                // selfChange flag; a missing setting reads as 0.
                int value = Settings.System.getInt( mContext.getContentResolver(), settingsName, 0);
                try {
                    p.emit(new JSONObject().put("name",notificationName).put("data",new JSONObject().put("value",value)));
                } catch (JSONException e) {
                    Logger.error("[Display] (listenToSettingsChangeInteger) failed to send event " + e);
                }
            }
        };


        // Stop handling mirrors listenToWallpaperChange, but it must also end the handler thread
        // created for this listener.
        p.setTriggerListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                JSONObject notification = null;
                try {
                    notification = ((JSONObject) data).getJSONObject("notification");
                    if ( notification.getString("name").equals("stop")) {
                        try {
                            // The observer is removed before the looper quits, so no further
                            // changes are posted to a thread that is shutting down.
                            contentResolver.unregisterContentObserver(contentObserver);
                        } catch(Exception e) {
                            Logger.error("[Display] (listenToSettingsChangeInteger) unregisterReceiver in stop event Exception: " + e);
                        }

                        try {
                            // quit ends the looper without processing any messages still queued.
                            handlerThread.quit();
                        } catch(Exception e) {
                            Logger.error("[Display] (listenToSettingsChangeInteger) failed to quit HandlerThread " + e);
                        }

                        p.resolve(null);
                    }
                } catch (JSONException e) {
                    Logger.error("[Display] (listenToSettingsChangeInteger) (onTrigger) Exception " + e);
                }

            }
        });

        // With notifyForDescendants false, only this exact setting URI triggers onChange.
        contentResolver.registerContentObserver(uri,false,contentObserver);

        return p;
    }

    /**
     * Same lifecycle as listenToSettingsChangeInteger, but each change is reported as an enabled
     * flag instead of the raw number.
     */
    private Promise listenToSettingsChangeBoolean(String settingsName, String notificationName) {
        Promise p = new Promise();

        final HandlerThread handlerThread = new HandlerThread(notificationName+"HandlerThread");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = Settings.System.getUriFor(settingsName);

        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Only exactly 1 counts as enabled: for example, mode 1 (automatic) gives true, 0
                // gives false, and a missing setting reads as 0, so false.
                boolean enabled = Settings.System.getInt( mContext.getContentResolver(), settingsName, 0) == 1;
                try {
                    p.emit(new JSONObject().put("name",notificationName).put("data",new JSONObject().put("enabled",enabled)));
                } catch (JSONException e) {
                    Logger.error("[Display] (listenToSettingsChangeBoolean) failed to send event " + e);
                }
            }
        };


        p.setTriggerListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                JSONObject notification = null;
                try {
                    notification = ((JSONObject) data).getJSONObject("notification");
                    if ( notification.getString("name").equals("stop")) {
                        try {
                            contentResolver.unregisterContentObserver(contentObserver);
                        } catch(Exception e) {
                            Logger.error("[Display] (listenToSettingsChangeBoolean) unregisterReceiver in stop event Exception: " + e);
                        }

                        try {
                            handlerThread.quit();
                        } catch(Exception e) {
                            Logger.error("[Display] (listenToSettingsChangeBoolean) failed to quit HandlerThread " + e);
                        }

                        p.resolve(null);
                    }
                } catch (JSONException e) {
                    Logger.error("[Display] (listenToSettingsChangeBoolean) (onTrigger) Exception " + e);
                }

            }
        });

        contentResolver.registerContentObserver(uri,false,contentObserver);

        return p;
    }

    /**
     * Changes the display backgroud state using the fullscreenBackgroundHandler
     * @param state 0 to hide the background, 1 to show it
     * @param data a JSONObject that will be passed to fullscreenBackgroundHandler to show the background
     * @return Promise
     */
    public Promise changeFullscreenBackgroundState(int state, JSONObject data) {
        final Promise p = new Promise();

        // Without a registered handler there is nowhere to send the notification, so the call is
        // rejected.
        if ( fullscreenBackgroundHandler != null) {
            JSONObject notificationData = new JSONObject();
            try {

                // State 0 sends "hideBackground" with an empty data object; state 1 sends
                // "showBackground" with the caller's data as given.
                switch (state) {
                    case 0:
                        notificationData.put("name", "hideBackground");
                        notificationData.put("data", new JSONObject());
                        break;

                    case 1:
                        notificationData.put("name", "showBackground");
                        notificationData.put("data", data);
                        break;

                    default:
                        // Unknown state: nothing is sent to the handler
                        p.resolve(null);
                        return p;
                }

                fullscreenBackgroundHandler.emit(notificationData);

            } catch (Exception e) {
                Logger.error("[Display] (changeFullscreenBackgroundState) Exception: " + e);
            }
            // An exception while building or emitting is only logged, and the promise still
            // resolves in that case.
            p.resolve(null);
        } else {
            p.reject(null);
            Logger.error("[Display] (changeFullscreenBackgroundState) Handler is not registered! - Ignoring");
        }

        return p;
    }

    /**
     * Register a handler that named to show background in full screen mode
     * @return Promise
     */
    public Promise registerFullscreenBackgroundHandler() {
        Promise p = new Promise();
        // The Promise is stored and never resolved here; it stays open so
        // changeFullscreenBackgroundState can emit into it, and a later call replaces it.
        fullscreenBackgroundHandler = p;
        return p;
    }

}
