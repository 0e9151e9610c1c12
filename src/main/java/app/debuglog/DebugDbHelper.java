/*
 * Opens debug.db through SQLiteOpenHelper with one debugLog table of text timestamp, severity and
 * data columns; any version change, up or down, drops and rebuilds it, so logged rows are lost.
 */
package app.debuglog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DebugDbHelper extends SQLiteOpenHelper
	{
	private static final String DB_NAME = "debug.db";
	private static final int DB_VERSION = 1;
	
	public DebugDbHelper(Context context)
		{
		super(context, DB_NAME, null, DB_VERSION);		
		}

	@Override
	public void onCreate(SQLiteDatabase db) 
		{
		String createStatement =
				"CREATE TABLE debugLog (_id INTEGER PRIMARY KEY,timestamp TEXT,severity TEXT,data TEXT )";
		db.execSQL(createStatement);		
		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop must come first, since onCreate's CREATE TABLE has no IF NOT EXISTS and would
		// fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS debugLog");
		onCreate(db);

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS debugLog");
		onCreate(db);
	}
	}
