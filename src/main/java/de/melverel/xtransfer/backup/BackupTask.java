package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.AppContext;
import de.melverel.xtransfer.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import wtg.common.EngineExport;

/**
 * Exports one kind of data from its provider to a file for the engine, in the background, and
 * reports the file (or the failure) to the engine: status (type, ok, done, total), then
 * (type, path, items, bytes).
 */
public abstract class BackupTask extends AsyncTask<Void, Void, Void> {
    public final long type;
    public final String fileName;

    protected BackupTask(long type, String fileName) {
        this.type = type;
        this.fileName = fileName;
    }

    /** Writes the backup and returns how many items it holds. */
    public abstract int write(ContentResolver resolver, OutputStream out) throws Exception;

    @Override
    public Void doInBackground(Void... params) {
        File file = new File(DeviceUtils.getFilePath(fileName));
        try {
            OutputStream out = new FileOutputStream(file);
            int count;
            try {
                count = write(AppContext.getContext().getContentResolver(), out);
            } finally {
                out.close();
            }
            EngineExport.WTG_xfer_on_export_data_status(type, true, (short) count, (short) count);
            EngineExport.WTG_xfer_on_export_data(type, file.getAbsolutePath(), (short) count, (int) file.length());
        } catch (Exception e) {
            Log.e("Backup", "backup of type " + type + " failed: " + e);
            EngineExport.WTG_xfer_on_export_data_status(type, false, (short) 0, (short) 0);
            EngineExport.WTG_xfer_on_export_data(type, "", (short) 0, 0);
        }
        return null;
    }

    /** The row's columns that are set, by name (those in skip left out). */
    public static JSONObject row(Cursor cursor, String... skip) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (!cursor.isNull(i) && !java.util.Arrays.asList(skip).contains(cursor.getColumnName(i))) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        return row;
    }
}
