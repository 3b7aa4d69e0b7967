package com.meldarel.sqlite_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldarel.vo.VCardVo;

/**
 * Data access for the profile table, one row per contact jid, with isMe marking the user's own.
 */
public class ProfileTabDataSource {

	private static String[] allColumns = { ProfileTabTable.COLUMN_ID,
			ProfileTabTable.COLUMN_STATUS, ProfileTabTable.COLUMN_IMAGE,
			ProfileTabTable.COLUMN_NICKNAME, ProfileTabTable.COLUMN_AGE,
			ProfileTabTable.COLUMN_GENDER, ProfileTabTable.COLUMN_CITY,
			ProfileTabTable.COLUMN_SU };

	private static final String TAG = "ProfileTabDataSource";

	private static SQLiteDatabase database;
	private static MySQLiteHelper dbHelper;
	private static ProfileTabDataSource dataSource;

	/**
	 * Unlike the other data sources, the context is not kept; it only builds the helper on the
	 * first call.
	 */
	public static synchronized ProfileTabDataSource getInstance(Context c) {

		if (dataSource == null)
			dataSource = new ProfileTabDataSource();
		if (dbHelper == null)
			dbHelper = new MySQLiteHelper(c);
		return dataSource;
	}

	private ProfileTabDataSource() {

	}

	public void open() throws SQLException {

		database = dbHelper.getWritableDatabase();

	}

	public void close() {

	}

	public void clearMyProfile() {

	}

	/*** This will be called once the user set/updates any of his profile 
	 * 
	 * data on the server, then we wanna update the profile data saved in the
	 * local DB
	 * 
	 */

	public void updateVCardInDB(String jid, String status, byte[] image,
			String nickname, String age, String gender, String city,
			int isMe, String suValue) {

		// Every column is overwritten, so a null argument clears the stored value; a jid without a
		// row updates nothing.
		ContentValues values = new ContentValues();

		values.put(ProfileTabTable.COLUMN_STATUS, status);
		values.put(ProfileTabTable.COLUMN_IMAGE, image);
		values.put(ProfileTabTable.COLUMN_NICKNAME, nickname);
		values.put(ProfileTabTable.COLUMN_IS_ME, isMe);
		values.put(ProfileTabTable.COLUMN_AGE, age);
		values.put(ProfileTabTable.COLUMN_GENDER, gender);
		values.put(ProfileTabTable.COLUMN_CITY, city);
		values.put(ProfileTabTable.COLUMN_SU, suValue);
		
		String where = ProfileTabTable.COLUMN_JID + "=?";
		String[] args = { jid };

		open();
		database.update(ProfileTabTable.TABLE_PROFILE, values, where, args);
		close();

	}


	/***This is to save a record in the DB for the new contact (JID)
	 * 
	 */
	public void saveNewVCardRecordToDB(String jid, String status, byte[] image,
			String nickname, String age, String gender, String city, int isMe,String suValue) {



		// Inserts unconditionally; with a second row for one jid, getVCardFromDB returns whichever
		// matching row is read last.
		ContentValues values = new ContentValues();
		values.put(ProfileTabTable.COLUMN_JID, jid);
		values.put(ProfileTabTable.COLUMN_STATUS, status);
		values.put(ProfileTabTable.COLUMN_IS_ME, isMe);
		values.put(ProfileTabTable.COLUMN_IMAGE, image);
		values.put(ProfileTabTable.COLUMN_NICKNAME, nickname);
		values.put(ProfileTabTable.COLUMN_AGE, age);
		values.put(ProfileTabTable.COLUMN_GENDER, gender);
		values.put(ProfileTabTable.COLUMN_CITY, city);
		values.put(ProfileTabTable.COLUMN_SU, suValue);


		open();
		database.insert(ProfileTabTable.TABLE_PROFILE, null, values);
		close();

	}

	/**** returns the profile data saved in the local DB for the given jid,
	 * or null if there is none
	 */
	public VCardVo getVCardFromDB(String jid) {

		VCardVo record = null;
		open();
		Cursor cursor = database.query(ProfileTabTable.TABLE_PROFILE,
				allColumns, ProfileTabTable.COLUMN_JID + " =?",
				new String[] { jid }, null, null, null);

		cursor.moveToFirst();

		// If several rows match, the last one read wins; with none, null is returned.
		while (!cursor.isAfterLast()) {
			record = cursorToVCardRecord(cursor);
			cursor.moveToNext();
		}

		cursor.close();

		close();

		return record;

	}

	/**
	 * this is a helper method to create vCard model out of cursor row
	 * 
	 * */

	private VCardVo cursorToVCardRecord(Cursor cursor) {

		// Indices follow allColumns: 1 status, 2 image, 3 nickname, 4 age, 5 gender, 6 city, 7 su.
		// The image blob is passed first, ahead of status.
		VCardVo record = new VCardVo(cursor.getBlob(2), cursor.getString(1),
				cursor.getString(3), cursor.getString(4), cursor.getString(5),
				cursor.getString(6), cursor.getString(7));

		return record;
	}

	/**
	 * return true if the jid already exists in the profile DB, otherwise
	 * return false.
	 * */

	public boolean jidExistInDB(String jid) {

		boolean result = false;
		open();

		Cursor rslt = database.rawQuery("select count(*) from "
				+ ProfileTabTable.TABLE_PROFILE + " where "
				+ ProfileTabTable.COLUMN_JID + " =? ", new String[] { jid });

		rslt.moveToFirst();
		int rowCount = rslt.getInt(0);
		rslt.close();
		close();

		switch (rowCount) {
		case 0:

			result = false;

			break;

		default:

			result = true;
			break;

		}

		return result;
	}
}
