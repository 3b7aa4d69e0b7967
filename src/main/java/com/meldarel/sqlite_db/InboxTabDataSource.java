/*
 * Keeps one row per conversation partner (jid) in the inbox table, holding the last message,
 * nickname, new-message flag, unread count, resource and date. getInstance hands out a
 * process-wide singleton that shares one MySQLiteHelper, and it must be called before any other
 * method. Every operation calls open() to put the writable database into the static field before
 * querying. Flags are stored as the text "1" or "0", and getAllRecords returns rows newest date
 * first. The table has no unique constraint on jid, so callers choose between saveNewRecord and
 * updateRecord with jidExist.
 */
package com.meldarel.sqlite_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.meldarel.vo.InboxTabRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class InboxTabDataSource {

	/**
	 * Holds the context from the latest getInstance call and is overwritten on every call.
	 */
	public static Context c;
	/**
	 * This order fixes the indexes cursorToRecord reads: 1 is jid through 7 resource, and index 0
	 * (id) is not read.
	 */
	private static String[] allColumns = { InboxTabTable.COLUMN_ID,
			InboxTabTable.COLUMN_JID, InboxTabTable.COLUMN_NEW_MSGS,
			InboxTabTable.COLUMN_LAST_MSG, InboxTabTable.COLUMN_NICKNAME,
			InboxTabTable.COLUMN_DATE, InboxTabTable.COLUMN_COUNT,
			InboxTabTable.COLUMN_RESOURCE };

	private static final String TAG = "InboxTabDataSource";

	private static SQLiteDatabase database;
	private static MySQLiteHelper dbHelper;
	private static InboxTabDataSource dataSource;

	// This is how we make this dataSource as a singleton
	public static synchronized InboxTabDataSource getInstance(Context context) {
		c = context;

		if (dataSource == null)
			dataSource = new InboxTabDataSource();

		if (dbHelper == null) {
			// The helper is built once, so only the first caller's context reaches it; later
			// contexts only replace c.
			dbHelper = new MySQLiteHelper(c);
		}

		return dataSource;
	}

	private InboxTabDataSource() {

	}

	public void open() throws SQLException {

		// SQLiteOpenHelper caches the database after the first call and creates or upgrades the
		// schema on that first use.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {

	}

	public void deleteInboxConversationRecord(String JID) {

		open();
		String where = InboxTabTable.COLUMN_JID + "=?";
		String[] args = { JID };
		database.delete(InboxTabTable.TABLE_INBOX, where, args);
		close();

		Log.i("deleteInboxConversationRecord", "delete done");
	}

	/*****
	 * This method delete all the rows of the inbox table
	 */
	public void deleteAllInboxConversationsRecords() {

		open();
		// The where clause "1" is always true, so every inbox row is removed.
		String where = "1";
		database.delete(InboxTabTable.TABLE_INBOX, where, null);
		close();
	}

	public int getCountOfUnreadMessages(String jid) {

		open();
		// Precondition: a row for jid exists. The result holds one row per matching jid, and only
		// the first row's count is read.
		Cursor rslt = database.rawQuery("select "
				+ InboxTabTable.COLUMN_COUNT + " from "
				+ InboxTabTable.TABLE_INBOX + " where "
				+ InboxTabTable.COLUMN_JID + " =? ", new String[] { jid });

		rslt.moveToFirst();
		int unreadCount = rslt.getInt(0);
		rslt.close();
		close();

		return unreadCount;
	}

	// Basically insert the data into the table
	public void saveNewRecord(String jid, String lastMessage, String name,
			boolean hasNewMessage, int count, String resource,
			String dateString, boolean increment) {

		ContentValues values = new ContentValues();
		values.put(InboxTabTable.COLUMN_JID, jid);

		if (hasNewMessage) {
			// The flag goes in as text to match the not-null text column new_msgs.
			values.put(InboxTabTable.COLUMN_NEW_MSGS, "1");
		} else {
			values.put(InboxTabTable.COLUMN_NEW_MSGS, "0");
		}

		values.put(InboxTabTable.COLUMN_LAST_MSG, lastMessage);
		values.put(InboxTabTable.COLUMN_NICKNAME, name);

		// With increment false the passed count is ignored and the row starts at 0 unread; with
		// true it is stored as given.
		if (increment) {

			values.put(InboxTabTable.COLUMN_COUNT, count);

		} else {
			values.put(InboxTabTable.COLUMN_COUNT, 0);

		}

		values.put(InboxTabTable.COLUMN_RESOURCE, resource);

		// a given date is stored, otherwise the column default applies
		if (dateString != null) {
			values.put(InboxTabTable.COLUMN_DATE, dateString);
		}

		open();
		database.insert(InboxTabTable.TABLE_INBOX, null, values);
		close();
	}

	// here we need to update the inbox.
	public void updateRecord(String jid, String lastMessage, String name,
			boolean hasNewMessage, boolean hasDate, int count, String resource,
			String dateString, boolean increment) {

		// Reads the stored count before building the update, so this also needs an existing row
		// for jid.
		int storedCount = getCountOfUnreadMessages(jid);

		ContentValues values = new ContentValues();
		if (hasNewMessage) {
			values.put(InboxTabTable.COLUMN_NEW_MSGS, "1");
		} else {
			values.put(InboxTabTable.COLUMN_NEW_MSGS, "0");
		}
		values.put(InboxTabTable.COLUMN_NICKNAME, name);
		values.put(InboxTabTable.COLUMN_LAST_MSG, lastMessage);

		// Uses the same yyyy-MM-dd HH:mm:ss text layout as SQLite's datetime(), so sorting the
		// date column as text stays chronological.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String date = sdf.format(new Date());

		values.put(InboxTabTable.COLUMN_DATE, date);

		if (increment) {
			// Adds to the stored count: stored 3 plus count 2 writes 5, while increment false
			// resets the count to 0.
			values.put(InboxTabTable.COLUMN_COUNT, storedCount + count);
		} else {
			values.put(InboxTabTable.COLUMN_COUNT, 0);
		}

		values.put(InboxTabTable.COLUMN_RESOURCE, resource);

		// a given date replaces the current time
		if (dateString != null) {
			values.put(InboxTabTable.COLUMN_DATE, dateString);
		}

		String where = InboxTabTable.COLUMN_JID + "=?";
		String[] args = { jid };

		open();
		database.update(InboxTabTable.TABLE_INBOX, values, where, args);
		close();

	}

	/**
	 * this method is to update the new_msgs indicator, also
	 * update the count of unread messages to 0
	 * */

	// here we need to update the inbox.
	public void updateMsgAsRead(String jid, boolean hasNewMessage) {

		// Unlike updateRecord, this changes only the flag and the count; last message, nickname,
		// date and resource keep their values.
		ContentValues values = new ContentValues();
		if (hasNewMessage) {
			values.put(InboxTabTable.COLUMN_NEW_MSGS, "1");
		} else {
			values.put(InboxTabTable.COLUMN_NEW_MSGS, "0");
		}

		// Here we update the count of unread messages to zero
		values.put(InboxTabTable.COLUMN_COUNT, 0);

		String where = InboxTabTable.COLUMN_JID + "=?";
		String[] args = { jid };

		open();
		database.update(InboxTabTable.TABLE_INBOX, values, where, args);
		close();

	}

	public ArrayList<InboxTabRecord> getAllRecords() {

		ArrayList<InboxTabRecord> records = new ArrayList<InboxTabRecord>();

		open();
		// Sorts the date text descending for newest first. With an empty table the cursor is
		// already after last, so the loop is skipped and the list is empty.
		Cursor cursor = database.query(InboxTabTable.TABLE_INBOX, allColumns,
				null, null, null, null, " " + InboxTabTable.COLUMN_DATE
						+ " DESC");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			InboxTabRecord record = cursorToRecord(cursor);

			records.add(record);

			cursor.moveToNext();

		}
		cursor.close();
		close();

		return records;
	}

	/**
	 * Reads columns by index in allColumns order; setNewIndocator receives the raw "1"/"0" text.
	 */
	private InboxTabRecord cursorToRecord(Cursor cursor) {
		InboxTabRecord record = new InboxTabRecord();

		record.setJid(cursor.getString(1));
		record.setNewIndocator(cursor.getString(2));
		record.setLastMsg(cursor.getString(3));
		record.setNickname(cursor.getString(4));

		record.setDate(cursor.getString(5));
		record.setCount(cursor.getInt(6));
		record.setResource(cursor.getString(7));

		return record;
	}

	/**
	 * return true if the jid already exists in the inbox DB, otherwise return
	 * false.
	 */

	public boolean jidExist(String jid) {

		boolean result = false;

		open();
		Cursor rslt = database.rawQuery("select count(*) from "
				+ InboxTabTable.TABLE_INBOX + " where "
				+ InboxTabTable.COLUMN_JID + " =? ", new String[] { jid });

		rslt.moveToFirst();
		int rowCount = rslt.getInt(0);
		rslt.close();
		close();

		// count(*) always yields one row. Zero maps to false, and any positive count, including
		// duplicate rows for one jid, maps to true.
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

	public String getResource(String jid) {

		String resource = "";
		// The existence check guarantees the next query has a row; an unknown jid returns the
		// empty string.
		if (jidExist(jid)) {

			open();

			Cursor rslt = database.rawQuery("select "
					+ InboxTabTable.COLUMN_RESOURCE + " from "
					+ InboxTabTable.TABLE_INBOX + " where "
					+ InboxTabTable.COLUMN_JID + " =? ", new String[] { jid });

			rslt.moveToFirst();
			resource = rslt.getString(0);
			rslt.close();

			close();
		}
		return resource;
	}

	/**
	 * This method used to return the number of rows in the inbox table in the
	 * database, simply everything in inbox table until now
	 * */

	public int recordCount() {

		int count = 0;
		open();
		// Counts every inbox row and returns 0 for an empty table.
		Cursor cursor = database.rawQuery("select count(*) from "
				+ InboxTabTable.TABLE_INBOX, null);
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * this method will return the value of the <new_mgs> column corresponding to the jid passed
	 * */
	
	public String getHasNewMessage(String jid){
		String hasNewIndicator="";
		open();
		
		Cursor cursor = database.rawQuery("select "+InboxTabTable.COLUMN_NEW_MSGS+" from "
				+ InboxTabTable.TABLE_INBOX +" where "+InboxTabTable.COLUMN_JID+" =?",new String[]{jid});
		
		 cursor.moveToFirst();
		 
		 // An unknown jid leaves the cursor empty, so the method returns the empty string instead
		 // of a flag.
		 if(cursor.getCount()>0){
			 
			 hasNewIndicator=cursor.getString(0); 
		 }
		 
		 cursor.close();

		 close();
		 
		
		return hasNewIndicator;
	}

}
