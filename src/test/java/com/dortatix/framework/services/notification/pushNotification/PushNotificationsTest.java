package com.dortatix.framework.services.notification.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.dortatix.diagnostics.R;
import com.dortatix.sdk.AppActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Test
    public void aPushMessageIsShownAsANotificationThatOpensTheApp() {
        Phone phone = Phone.start().waitForBoot();
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Your parcel");
        message.putString("gcm.n.body", "It arrives today");
        message.putString("journeyId", "j-42");

        Robolectric.buildService(PushNotifications.class).get().onMessageReceived(new RemoteMessage(message));

        Notification shown = shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Your parcel", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It arrives today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(phone.app.getColor(R.color.mce_header_color), shown.color);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("j-42", opens.getStringExtra("journeyId"));
    }
}
