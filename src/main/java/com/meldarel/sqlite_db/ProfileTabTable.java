/*
 * Defines the profile table's name, its column names and the CREATE statement run by
 * MySQLiteHelper. Only jid and isMe are not null, so a row may hold nulls for status, image,
 * nickname, age, gender, city, imageurl and su. image is a BLOB; apart from the integer id and
 * isMe, every other column is text.
 */
package com.meldarel.sqlite_db;

public class ProfileTabTable {

	public static final String TABLE_PROFILE = "profile";

	public static final String COLUMN_ID = "id";

	public static final String COLUMN_JID = "jid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_AGE = "age";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_IS_ME = "isMe";
	public static final String COLUMN_IMAGE_URL = "imageurl";
	public static final String COLUMN_SU = "su";


	// database creation sql statement
	public static final String DATABASE_CREATE = "create table "
			+ TABLE_PROFILE + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_JID
			+ " text not null," + COLUMN_STATUS + " text ," + COLUMN_IMAGE
			+ " BLOB," + COLUMN_NICKNAME
			+ " text ," + COLUMN_AGE
			+ " text ," + COLUMN_GENDER + " text ," + COLUMN_CITY
			+ " text ," + COLUMN_IS_ME
			+ " integer not null, "
			+ COLUMN_IMAGE_URL + " text, "
			+ COLUMN_SU + " text " + ");";

}
