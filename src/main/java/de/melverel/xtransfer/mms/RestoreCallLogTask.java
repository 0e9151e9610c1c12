package de.melverel.xtransfer.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;

import java.util.Iterator;

import org.json.JSONObject;

/** Puts the calls of calllog.json (CallLogBackupTask) into the call log. */
public class RestoreCallLogTask extends RestoreTask {

    public RestoreCallLogTask(String filePath) {
        super(2L, filePath);
    }

    @Override
    public void restore(ContentResolver resolver, JSONObject call) {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = call.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, call.optString(key));
        }
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
}
