package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;

import java.io.OutputStream;

import org.json.JSONArray;

/** calllog.json: one object per call with its number, date, duration, type and cached name. */
public class CallLogBackupTask extends BackupTask {

    public CallLogBackupTask() {
        super(2L, "calllog.json");
    }

    @Override
    public int write(ContentResolver resolver, OutputStream out) throws Exception {
        JSONArray calls = new JSONArray();
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME}, null, null, CallLog.Calls.DATE);
        try {
            while (cursor.moveToNext()) {
                calls.put(row(cursor));
            }
        } finally {
            cursor.close();
        }
        out.write(calls.toString().getBytes("UTF-8"));
        return calls.length();
    }
}
