package com.dortatix.framework.services.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortatix.framework.services.Service;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import org.json.JSONObject;

/**
 * Shows the app's notifications (push messages) in the status bar.
 */
public class Notification extends Service {
    public static final String CHANNEL_ID = "notifications";

    /** What tapping a notification does; sent as its ordinal. */
    public enum NotificationAction {
        OpenApp
    }

    private int lastId = 0;

    /**
     * Shows a notification: params title, text, headerColor and action {actionType, actionParams
     * {journeyId}}. OpenApp opens the app's launcher activity with the journeyId extra. Resolves
     * with the notification's id.
     */
    public Promise sendNotification(JSONObject params, JSONObject options) {
        try {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification.Builder builder = new android.app.Notification.Builder(mContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new android.app.Notification.Builder(mContext, CHANNEL_ID);
            }
            int id;
            synchronized (this) {
                id = ++lastId;
            }
            builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(params.optString("title"))
                    .setContentText(params.optString("text"))
                    .setAutoCancel(true);
            if (params.has("headerColor")) {
                builder.setColor(params.getInt("headerColor"));
            }
            JSONObject action = params.optJSONObject("action");
            if (action != null && action.optInt("actionType", -1) == NotificationAction.OpenApp.ordinal()) {
                Intent open = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                JSONObject actionParams = action.optJSONObject("actionParams");
                if (actionParams != null && actionParams.has("journeyId")) {
                    open.putExtra("journeyId", actionParams.getString("journeyId"));
                }
                builder.setContentIntent(PendingIntent.getActivity(mContext, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            manager.notify(id, builder.build());
            return Promise.resolved(id);
        } catch (Exception e) {
            Logger.error("[Notification] (sendNotification) Exception: " + e);
            return Promise.rejected(e.toString());
        }
    }

    @Override
    public void setServiceName() {
        mServiceName = "notification";
    }

    @Override
    public void setServiceMethodsMap() {
    }
}
