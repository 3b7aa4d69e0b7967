/*
 * Stores a contact's vCard fields in the profile table through ProfileTabDataSource, inserting
 * when the JID is new and updating when it already exists. The row gets flag 1 when the JID is the
 * user's own address, built from the saved username, "@" and the server name, and 0 otherwise.
 * Each method hands off to the other when its existence check fails, so either one can be called
 * for any JID.
 */
package com.meldarel.support_classes;

import android.content.Context;

import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;

public class VCardPacketHandler   {

	/**
	 * Static, so each new handler replaces the context for every instance.
	 */
	public static Context c ;
	public VCardPacketHandler(Context c) { 
		this.c = c;

	} 
	
	public void saveVCardRecordToDB(String jid, String status, byte []img, String nickName, String age, String gender, String city, String su) {
		
		if (!ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid)) {

			String ownJid = 
					SettingsVO.getInstance(c).getUsername() + "@" + c.getString(R.string.server_name);
			// Example: username "ali" on server "host" gives "ali@host", so only the JID
			// "ali@host" is stored with 1.
			if (ownJid.equals(jid)) {
				ProfileTabDataSource.getInstance(JoChatUtils.appContext).saveNewVCardRecordToDB(jid, status, img, nickName, age, gender, city, 1, su);
				
			}else {
				ProfileTabDataSource.getInstance(JoChatUtils.appContext).saveNewVCardRecordToDB(jid, status, img, nickName, age, gender, city, 0, su);
			}
		}else {
			updateVCardRecordInDB( jid, status, img, nickName, age, gender, city, su);
		}
	}
	
	public void updateVCardRecordInDB(String jid, String status, byte []img, String nickName, String age, String gender, String city, String su) {
		
		if (ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid)) {

			String ownJid = 
					SettingsVO.getInstance(c).getUsername() + "@" + c.getString(R.string.server_name);
			if (ownJid.equals(jid)) {
				ProfileTabDataSource.getInstance(JoChatUtils.appContext).updateVCardInDB(jid, status, img, nickName, age, gender, city, 1, su);
				
			}else {
				ProfileTabDataSource.getInstance(JoChatUtils.appContext).updateVCardInDB(jid, status, img, nickName, age, gender, city, 0, su);
			}
		}else {
			// The insert path checks existence again, so the call returns after one hand-off as
			// long as the table does not change between the two checks.
			saveVCardRecordToDB( jid, status, img, nickName, age, gender, city, su);
		}
	}

	
}
