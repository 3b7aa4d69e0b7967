package com.meldarel.sqlite_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.vo.PrivateMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.nick.packet.Nick;

/**
 * Data access for the private_msgs table, one row per message, grouped by the bare jid of the
 * other party.
 */
public class PrivateMsgsDataSource {

	public static Context c;

	private static String[] allColumns = { PrivateMsgsTable.COLUMN_ID,
			PrivateMsgsTable.COLUMN_JID, PrivateMsgsTable.COLUMN_MSG,
			PrivateMsgsTable.COLUMN_ME, PrivateMsgsTable.COLUMN_DATE,
			PrivateMsgsTable.COLUMN_FROM, PrivateMsgsTable.COLUMN_NICKNAME,
			PrivateMsgsTable.COLUMN_DATA, PrivateMsgsTable.COLUMN_FILE_NAME };

	private static final String TAG = "PrivateMsgsDataSource";

	private static SQLiteDatabase database;

	private static MySQLiteHelper dbHelper;

	/**
	 * Created eagerly, but the helper is only built in getInstance, so getInstance must run before
	 * any other method.
	 */
	private static PrivateMsgsDataSource dataSource = new PrivateMsgsDataSource();

	// This is how we make this dataSource as a singleton
	public static synchronized PrivateMsgsDataSource getInstance(Context context) {
		// to access resources
		c = context;

		if (dataSource == null)
			dataSource = new PrivateMsgsDataSource();

		if (dbHelper == null) {
			dbHelper = new MySQLiteHelper(c);
		}

		return dataSource;
	}

	private PrivateMsgsDataSource() {

	}

	public void open() throws SQLException {

		database = dbHelper.getWritableDatabase();

	}

	public void close() {

	}

	// the record we take one row of the cursor, then make from it an instance
	// of our record class PrivateMessage 
	private PrivateMessage cursorToMessage(Cursor cursor) {
		
		// Indices follow allColumns; id and jid, at 0 and 1, are not read.
		PrivateMessage record = new PrivateMessage();

		record.setMsg(cursor.getString(2));
		record.setIsMe(cursor.getString(3));
		

		record.setDate(cursor.getString(4));
		record.setFrom(cursor.getString(5));

		record.setNickname(cursor.getString(6));
		record.setData(cursor.getString(7));
		record.setFileName(cursor.getString(8));

		return record;
	}

	// Basically that is how we create a record in my DB
	// we pass one Messaege at a time, then this meassge once saved in sqlitdb
	// we change the nickname for all the existing rows for this jid in the
	// private-conversation table to be the current nickname
	public void savePrivateMessage(Message message, boolean isMe) {

		ContentValues values = new ContentValues();

		// The message must carry a nick extension; without one nickPacket is null and getName
		// throws.
		Nick nickPacket = (Nick)message.getExtension("http://jabber.org/protocol/nick");
		
		String nickName = nickPacket.getName();
		// if the delay information is not null, its stamp is saved in the date field in the DB
		DelayInformation delayExtension = message.getExtension("x","jabber:x:delay");
		String message_jid = null;

		// For sent messages the other party is the recipient, and the sender is built from the
		// stored username and the server_name resource; for received ones the other party is the
		// sender.
		if (isMe) {

			message_jid = message.getTo();

			// remove the resource from the jid
			if (message_jid.contains("/")) {

				// Strips the resource, e.g. user@host/phone becomes user@host, so all devices of a
				// contact share one conversation.
				message_jid = message_jid.substring(0,
						message_jid.indexOf("/"));
			}

			values.put(PrivateMsgsTable.COLUMN_JID, message_jid);
			values.put(PrivateMsgsTable.COLUMN_ME, "1");
			values.put(PrivateMsgsTable.COLUMN_NICKNAME, nickName);
			values.put(PrivateMsgsTable.COLUMN_FROM, SettingsVO
					.getInstance(c).getUsername()
					+ "@" + c.getString(R.string.server_name));

		} else {

			message_jid = message.getFrom();

			// remove the resource from the jid
			if (message_jid.contains("/")) {

				message_jid = message_jid.substring(0,
						message_jid.indexOf("/"));
			}

			values.put(PrivateMsgsTable.COLUMN_JID, message_jid);

			values.put(PrivateMsgsTable.COLUMN_ME, "0");
			values.put(PrivateMsgsTable.COLUMN_NICKNAME, nickName);
			values.put(PrivateMsgsTable.COLUMN_FROM, message.getFrom());
		}

		// Without a delay stamp the column default, the current local time, is used; a stamp is
		// formatted in the default time zone.
		if (delayExtension != null) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String date = sdf.format(delayExtension.getStamp());

			values.put(PrivateMsgsTable.COLUMN_DATE, date);
		}

		values.put(PrivateMsgsTable.COLUMN_MSG, message.getBody());

		values.put(PrivateMsgsTable.COLUMN_DATA, (String) JivePropertiesManager.getProperty(message, "data"));

		values.put(PrivateMsgsTable.COLUMN_FILE_NAME, (String) JivePropertiesManager.getProperty(message, "fileName"));

		open();

		database.insert(PrivateMsgsTable.TABLE_PRIVATE_MSGS, null, values);
		close();

		// Runs after the insert so the new row is included; every earlier row for the jid is
		// rewritten with the latest nickname.
		updatePrivateMessagesNickname(message_jid, nickName);

	}

	/**
	 * this method update the nickname column in all the rows in the db for the
	 * jid passed it assume the resource is removed from the jid
	 * */

	public void updatePrivateMessagesNickname(String jid, String nickname) {

		ContentValues values = new ContentValues();

		values.put(PrivateMsgsTable.COLUMN_NICKNAME, nickname);

		String where = PrivateMsgsTable.COLUMN_JID + "=?";
		String[] args = { jid };

		open();
		database.update(PrivateMsgsTable.TABLE_PRIVATE_MSGS, values, where,
				args);
		close();

	}

	/***
	 * return all saved messages between me and a jid passed
	 */
	public ArrayList<PrivateMessage> getAllMessages(String jid) {

		ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();

		open();
		// No ORDER BY, so rows come back in SQLite's scan order, not sorted by date.
		Cursor cursor = database.query(PrivateMsgsTable.TABLE_PRIVATE_MSGS,
				allColumns, PrivateMsgsTable.COLUMN_JID + " = ?",
				new String[] { jid }, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			PrivateMessage record = cursorToMessage(cursor);

			messages.add(record);
			cursor.moveToNext();

		}
		// make sure to close the cursor
		cursor.close();

		return messages;
	}

	/**
	 * Deletes all rows in the table that have a jid column value equals passed
	 * jid.
	 * 
	 * @param jid
	 */
	public void deleteJidPrivateMessagesHistory(String jid) {

		open();
		String where = PrivateMsgsTable.COLUMN_JID + "=?";
		String[] args = { jid };
		database.delete(PrivateMsgsTable.TABLE_PRIVATE_MSGS,
				where, args);

		close();

		Log.i("deleteJidPrivateMessagesHistory", "deltel done");
	}

	/*****
	 * This method delete all the rows of all the private conversation in the
	 * private-msgs table
	 */
	public void deleteAllConversations() {

		open();
		// Passing "1" deletes every row and still makes delete return the number removed.
		String where = "1";
		database.delete(PrivateMsgsTable.TABLE_PRIVATE_MSGS,
				where, null);
		close();

	}

}
