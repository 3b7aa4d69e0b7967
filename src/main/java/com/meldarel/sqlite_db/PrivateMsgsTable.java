package com.meldarel.sqlite_db;

/** 
 * this class represent the private conversation table that holds the 
 * conversation between me and my other contacts .<br>
 * 
 * so I use different one table to hold the conversation between different jids
 */

public class PrivateMsgsTable {


	// table name
	public static final String TABLE_PRIVATE_MSGS = "private_msgs";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_JID = "jid";
	public static final String COLUMN_MSG = "msg";
	/**
	 * Holds "1" for messages this user sent and "0" for received ones.
	 */
	public static final String COLUMN_ME = "me";
	/**
	 * Stored as sender; a column named from would need quoting, since FROM is an SQL keyword.
	 */
	public static final String COLUMN_FROM = "sender";
	/**
	 * Defaults to the local insert time as yyyy-MM-dd HH:mm:ss text.
	 */
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_NICKNAME = "nickname";

	public static final String COLUMN_DATA = "data";

	public static final String COLUMN_FILE_NAME = "file_name";

	// database creation sql statement
	public static final String DATABASE_CREATE = "create table "
			+ TABLE_PRIVATE_MSGS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_JID
			+ " text not null," + COLUMN_NICKNAME + " text not null,"
			+ COLUMN_MSG + " text not null," + COLUMN_ME + " text not null,"
			+ COLUMN_DATE
			+ " DATE DEFAULT (datetime('now','localtime'))," + COLUMN_FROM
			+ " text not null, " + COLUMN_DATA + " text, " + COLUMN_FILE_NAME
			+ " text, " + COLUMN_STATUS + " text );";
}
