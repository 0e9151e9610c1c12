package com.dortatix.frameworkhost;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dortatix.framework.kernel.Kernel;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.sdk.service.RestartReceiver;

/**
 * Hosts the framework: once created it boots the Kernel, and the static state below tells the rest
 * of the app how far it got.
 */
public class FrameworkHostService extends Service {

    public static final class ForegroundState {
        public Boolean running = false;
    }

    public static final class FrameworkState {
        public Boolean loaded = false;
    }

    /** The activity that hosts the web app; the other names below are the same activity. */
    public static Activity hostActivity;
    public static Activity activity;
    public static Activity currentActivity;
    public static Activity hostDialog;

    public static String sdkId;
    /** The asset version stamp: the configuration assets are copied again when it changes. */
    public static String assetVersion = "";

    public static final ForegroundState foregroundState = new ForegroundState();
    public static final FrameworkState frameworkState = new FrameworkState();
    /** Resolves once the Kernel has booted, rejects when the boot failed. */
    public static Promise frameworkPromise = new Promise();
    public static Promise foregroundPromise;
    public static RestartReceiver restartReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Kernel.initialize(getApplicationContext(), null).then(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object data) {
                    frameworkState.loaded = true;
                    frameworkPromise.resolve(null);
                }
            });
        } catch (Exception e) {
            Logger.error("[FrameworkHostService] (onCreate) boot failed: " + e);
            frameworkPromise.reject(e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        activity = currentActivity = hostDialog = hostActivity;
        if (intent != null && intent.getBooleanExtra("start_foreground", false)) {
            Notification.Builder builder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("framework", "Framework", NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
                builder = new Notification.Builder(this, channel.getId());
            }
            startForeground(1, builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).build());
        }
        foregroundState.running = true;
        if (foregroundPromise != null) {
            foregroundPromise.resolve(null);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
