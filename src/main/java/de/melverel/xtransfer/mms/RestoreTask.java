package de.melverel.xtransfer.mms;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import app.AppContext;
import de.melverel.xtransfer.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import wtg.common.EngineExport;

/**
 * Imports a backup file (a JSON array, see de.melverel.xtransfer.backup) item by item into its
 * provider in the background, until cancelled, reporting (type, ok, done, total) to the engine.
 */
public abstract class RestoreTask extends AsyncTask<Void, Integer, Void> {
    public final long type;
    public final String filePath;

    protected RestoreTask(long type, String filePath) {
        this.type = type;
        this.filePath = filePath;
    }

    public abstract void restore(ContentResolver resolver, JSONObject item) throws Exception;

    @Override
    public Void doInBackground(Void... params) {
        try {
            JSONArray items = new JSONArray(DeviceUtils.readFile(filePath));
            int done = 0;
            while (done < items.length() && !isCancelled()) {
                restore(AppContext.getContext().getContentResolver(), items.getJSONObject(done));
                done++;
                if (done % 10 == 0) {
                    EngineExport.WTG_xfer_on_import_data_status(type, true, (short) done, (short) items.length());
                }
            }
            EngineExport.WTG_xfer_on_import_data_status(type, true, (short) done, (short) items.length());
        } catch (Exception e) {
            Log.e("Restore", "restore of type " + type + " failed: " + e);
            EngineExport.WTG_xfer_on_import_data_status(type, false, (short) 0, (short) 0);
        }
        return null;
    }
}
