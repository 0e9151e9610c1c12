package com.dortatix.framework.services.datastore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The dataStore service's database: one table of string values by namespace and key.
 */
public class DatastoreDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "datastore.db";
    private static final int DB_VERSION = 1;

    public DatastoreDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE local (_id INTEGER PRIMARY KEY, namespace TEXT, key TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
