package com.dortatix.framework.services.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.datastore.db.DatastoreDBHelper;

import app.res.ids.promise.Promise;

/**
 * The Service in charge of persisting data on disk.
 *
 */
public class DataStore extends Service {

    /** The datastore DB helper.*/
    public DatastoreDBHelper mDatastoreHelper;

    /**
     * Initializes repository database.
     */
    private void initializeDatabase() {
        mDatastoreHelper = new DatastoreDBHelper(mContext);
    }

    /**
     * Collect the value of the key in the specific namespace.
     * @param namespace The string designed to isolate application's data and avoid conflicts with desired keys
     * @param key The string corresponding to the key of the desired value
     * @return A promise that resolves with the read value in case of success or rejects in case of failure
     */
    public Promise getValue(String namespace, String key) {
        // The returned promise is always settled before this method returns, so callers can attach
        // listeners immediately afterwards.
        final Promise loading = new Promise();
        Cursor cursor = null;
        String errorMessage;

        try {
            SQLiteDatabase readDb = mDatastoreHelper.getReadableDatabase();
            // Parameter binding keeps namespace and key out of the SQL text, so either may contain
            // quotes or wildcards without changing the query.
            cursor = readDb.query("local", new String[]{"value"},
                    "namespace=? AND key=?",
                    new String[]{namespace, key}, null, null, null);

            if (cursor != null) {
                // Only the first matching row is read; if several rows share a namespace and key,
                // the others are ignored.
                cursor.moveToFirst();

                // With no matching row the cursor has no current position, so this read throws and
                // the promise rejects with the generic loading error rather than the not-found
                // message.
                String value = cursor.getString(0);

                if (value != null) {
                    loading.resolve(value);
                    return loading;
                }

                errorMessage = "Cannot find key " + key + "in namespace " + namespace;
                loading.reject(errorMessage);

                return loading;
            }

            errorMessage = "Cannot find key " + key + "in namespace " + namespace;
            loading.reject(errorMessage);

            return loading;
        } catch (Exception e) {
            errorMessage = "Error loading data";
            loading.reject(errorMessage);

            return loading;
        } finally {
            // Runs on every return path above, including the early resolve, so the cursor is
            // closed exactly once.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the service internal name.
     */
    @Override
    public void setServiceName() {
        mServiceName = "dataStore";
    }

    /**
     * Initializes the service.
     * @return A resolved promise.
     */
    @Override
    public Promise internalServiceInitialize() {
        initializeDatabase();

        return Promise.resolved(true);
    }

    /**
     * Sets service methods.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GetDBKeyValue, "getValue");
        mServiceMethodsMap.put(IPC.protocol.request.SetDBKeyValue, "setValue");

        mNativeMethodParamNames.put("getValue", new String[]{"namespace", "key"});
        mNativeMethodParamNames.put("setValue", new String[]{"namespace",
                "key", "value"});

        mNativeMethodParamTypes.put("getValue", new Class[]{String.class, String.class});
        mNativeMethodParamTypes.put("setValue", new Class[]{String.class, String.class, String.class});
    }

    /**
     * Set the value to the specific key inside of a namespace.
     * @param namespace The string designed to isolate application's data and avoid conflicts with desired keys
     * @param key The string corresponding to the desired key
     * @param value The string corresponding to the desired value we want to associate with this key
     * @return A promise that resolves in case of success or rejects in case of failure
     */
    public Promise setValue(final String namespace, final String key, final String value) {
        final Promise pr = new Promise();
        final SQLiteDatabase db = mDatastoreHelper.getWritableDatabase();
        db.acquireReference();
        // Whether to update or insert is decided by this lookup; any read failure, not only a
        // missing key, leads to an insert.
        Promise loading = getValue(namespace, key);

        // Only one of these two listeners fires, since the lookup promise either resolves or
        // rejects, so the database reference is released once per call.
        loading.ifPresent(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object result) {
                try {
                    String resultString = (String) result;

                    ContentValues updateProps = new ContentValues(1);

                    updateProps.put("value", value);
                    // The update matches on both namespace and key, the same pair used by the
                    // lookup, so only the row that was found is changed.
                    db.update("local", updateProps, "namespace=? AND key=?", new String[]{namespace, key});
                    pr.resolve("modified");
                } catch (Exception e) {
                    pr.reject(e.getMessage());

                } finally {
                    db.releaseReference();
                }
            }
        });

        loading.ifAbsent(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                try {
                    ContentValues values = new ContentValues(3);

                    values.put("namespace", namespace);
                    values.put("key", key);
                    values.put("value", value);

                    db.insert("local", null, values);
                    // The result string tells the caller which path ran: "inserted" here,
                    // "modified" for an existing key.
                    pr.resolve("inserted");
                } catch (Exception e) {
                    pr.reject(e.getMessage());
                } finally {
                    db.releaseReference();
                }
            }
        });

        return pr;
    }
}
