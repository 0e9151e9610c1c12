/*
 * Firebase messaging service that keeps the device's registration token in a cache and turns
 * incoming notification messages into a local notification request. onNewToken stores each new
 * token under SHARED_PREFERENCES_DOMAIN and SHARED_PREFERENCES_KEY, and getCurrentUserToken reads
 * that same entry first, asking Firebase only when it is absent. onMessageReceived builds a JSON
 * object of title, text, header color and an open-app action, then passes it to the notification
 * service looked up through ServiceManager.
 */
package com.dortatix.framework.services.notification.pushNotification;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.notification.Notification;

import app.common.util.log.Logger;
import app.text.format.helpers.MessageFormatter;
import app.res.ids.promise.Promise;

import java.util.Map;

import org.json.JSONObject;

public class PushNotifications extends FirebaseMessagingService {

	public static final String SHARED_PREFERENCES_DOMAIN = "firebaseData";
	public static final String SHARED_PREFERENCES_KEY = "firebaseToken";

	/**
	 * Returns at once; when the cache misses, the promise resolves later from the Firebase
	 * callback. A failed fetch still resolves, with the string "Unknown", so callers never see a
	 * rejection, and a fetched token is not written back to the cache here.
	 */
	public static Promise getCurrentUserToken(Context context) {
		final Promise promise = new Promise();
		String token = SharedPreferencesHandler.getStringFromCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, null);
		if (token != null) {
			promise.resolve(token);
		} else {
			// One-element array so the anonymous listener can assign the result, as captured
			// locals must be effectively final.
			final String [] token_str = new String[1];

			FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Logger.error(MessageFormatter.begin("[PushNotifications] (getCurrentUserToken) Fetching FCM registration token failed")
								.append(task.getException())
								.toString());
							token_str[0] = "Unknown";
							promise.resolve(token_str[0]);
							return;
						}

						// Get new FCM registration token
						token_str[0] = task.getResult();
						promise.resolve(token_str[0]);
					}
				});
		}
		return promise;
	}

	public static void setUserProperty(Context context, String key, String val) {
		FirebaseAnalytics.getInstance(context).setUserProperty(key, val);
	}

	@Override
	public void onDeletedMessages() {
		Logger.debug("[PushNotifications] (onDeletedMessages) called");
		super.onDeletedMessages();
	}

	@Override
	public void onNewToken(String token) {
		SharedPreferencesHandler.saveStringValueInCache(this, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, token);
		super.onNewToken(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Check if message contains a notification payload.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		Map<String, String> additionalData = remoteMessage.getData();

		// Data-only messages carry no notification part and are skipped entirely, including the
		// superclass call.
		if (notification != null) {
			JSONObject notificationParams = new JSONObject();
			try {
				notificationParams.put("title", notification.getTitle());
				notificationParams.put("text", notification.getBody());

				// The color resource is found by name at runtime; API 23 and later use the
				// theme-aware getColor, older versions the deprecated one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					notificationParams.put("headerColor", getResources().getColor(getResources().getIdentifier("mce_header_color", "color", getPackageName()), getTheme()));
				} else {
					//noinspection deprecation
					notificationParams.put("headerColor", getResources().getColor(getResources().getIdentifier("mce_header_color", "color", getPackageName())));
				}

				JSONObject actionParams = new JSONObject();
				actionParams.put("hasNotificationButton", false);
				if (additionalData.containsKey("journeyId")) {
					actionParams.put("journeyId", additionalData.get("journeyId"));
				}

				JSONObject params = new JSONObject();
				params.put("actionParams", actionParams);
				// Stored as the enum ordinal, so reordering NotificationAction changes the number
				// sent.
				params.put("actionType", Notification.NotificationAction.OpenApp.ordinal());

				notificationParams.put("action", params);
			} catch (Exception e) {
				// The object is still sent below, holding whichever keys were put before the
				// failure.
				Logger.error(MessageFormatter.format("[PushNotifications] (onMessageReceived) failed to create notificationParams: ", e));
			}

			// The service is keyed by the lowercased enum name, "notification"; if it is not
			// registered, no notification is shown and nothing is logged.
			Notification notificationService = (Notification) ServiceManager.getService(ServiceManager.ServiceName.Notification.name().toLowerCase());
			if (notificationService != null) {
				Promise sendPromise = notificationService.sendNotification(notificationParams, null);
				sendPromise.onFailure(new Promise.TriggerListener() {
					@Override
					public void onTrigger(Object val) {
						Logger.error("[PushNotifications] (onMessageReceived) failed to generate notification. " + val);
					}
				});
				sendPromise.onSuccess(new Promise.TriggerListener() {
					@Override
					public void onTrigger(Object val) {
					}
				});
			}

			super.onMessageReceived(remoteMessage);
		}
	}
}
