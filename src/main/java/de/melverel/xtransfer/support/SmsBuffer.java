package de.melverel.xtransfer.support;

import android.content.ContentValues;

/** The row that SMSReceiver.insertSms fills for each message of one restore. */
public class SmsBuffer {
    public final ContentValues values = new ContentValues();
}
