package de.melverel.xtransfer.support;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * While X-Transfer is the default SMS app (during a restore), the system hands incoming messages
 * to it: they are stored in the inbox as the default app must. Also writes restored messages.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        insertSms(context, new SmsBuffer(), messages[0].getOriginatingAddress(), "0",
                String.valueOf(messages[0].getTimestampMillis()), body.toString(),
                String.valueOf(Telephony.Sms.STATUS_NONE), String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX));
    }

    public static void insertSms(Context context, SmsBuffer buffer, String number, String read, String date,
                                 String body, String status, String type) {
        ContentValues values = buffer.values;
        values.clear();
        values.put(Telephony.Sms.ADDRESS, number);
        values.put(Telephony.Sms.READ, read);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.STATUS, status);
        values.put(Telephony.Sms.TYPE, type);
        context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }
}
