/*
 * Holds the inbox table name, its column names and the CREATE statement that MySQLiteHelper runs.
 * date defaults to SQLite's local datetime text and resource defaults to ''. jid, nickname,
 * last_msg, new_msgs and count are not null, so inserts must supply all of them.
 */
package com.meldarel.sqlite_db;

/** this class is to put the names of columns of the table inbox in
 */
public class InboxTabTable {

	// table name
	public static final String TABLE_INBOX = "inbox";

	/**
	 * Autoincrementing key that the data source never sets or reads back.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_JID = "jid";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_LAST_MSG = "last_msg";
	public static final String COLUMN_NEW_MSGS = "new_msgs";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_COUNT = "count";
	public static final String COLUMN_RESOURCE = "resource";

	// database creation sql statement
	public static final String DATABASE_CREATE = "create table " + TABLE_INBOX
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_JID + " text not null," + COLUMN_NICKNAME
			+ " text not null," + COLUMN_LAST_MSG + " text not null,"
			+ COLUMN_NEW_MSGS + " text not null," + COLUMN_DATE
			+ " TIMESTAMP DEFAULT (datetime('now','localtime'))," + COLUMN_COUNT
			+ " integer not null," + COLUMN_RESOURCE+ " text DEFAULT ''" + ");";

}
