/*
 * Opens chat.db and creates the private message, inbox and profile tables on first use. When
 * DATABASE_VERSION is higher than the stored version, onUpgrade drops all three tables and
 * recreates them, discarding stored data.
 */
package com.meldarel.sqlite_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** 
 * this class represent the database object to create and upgrade database.
 */

public class MySQLiteHelper extends SQLiteOpenHelper {


	private static final String DATABASE_NAME = "chat.db";
	/**
	 * Raising this number makes existing databases run onUpgrade, which wipes all three tables.
	 */
	private static final int DATABASE_VERSION = 3;

	public MySQLiteHelper(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(PrivateMsgsTable.DATABASE_CREATE);
		database.execSQL(InboxTabTable.DATABASE_CREATE);
		database.execSQL(ProfileTabTable.DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + PrivateMsgsTable.TABLE_PRIVATE_MSGS);
		
		db.execSQL("DROP TABLE IF EXISTS " + InboxTabTable.TABLE_INBOX);
		
		db.execSQL("DROP TABLE IF EXISTS " + ProfileTabTable.TABLE_PROFILE);
	
		// Recreating through onCreate keeps new and upgraded databases on the same schema.
		onCreate(db);
	}

}
