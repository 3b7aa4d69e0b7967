/*
 * Wraps the "settings" SharedPreferences file in a singleton. getInstance stores the preferences
 * for the given context in a static field, and every getter and setter then reads or commits one
 * key directly, so getInstance must run before any other method. Values are read from the
 * preferences each time rather than taken from the instance fields.
 */
package com.meldarel.support_classes;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsVO {

	public static final String PREFS_NAME = "settings";
	public static SettingsVO vo = new SettingsVO ();
	/**
	 * Replaced on every getInstance call and shared by the single instance, so the most recent
	 * context's preferences are the ones used.
	 */
	static SharedPreferences settings = null ;
	boolean agreed = false ;
	boolean  isFirstTime = true ;
	boolean  isRegistered = false ;
	boolean notificationAlertsOn = true ;
	boolean vcardInDb = false ;
	boolean englishLocal = false ;
	
    String nickname = "";
	String password = "";
	String username = "";
	
	private SettingsVO() {
		
	}

	/**
	 * Restores the first-run defaults for every key except "agreed", so the user's acceptance
	 * survives a reset; putting a null string removes that key, and the getters then return their
	 * null defaults.
	 */
	public void clearPreferences() {
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("nickname", null) ;
        editor.putString("password", null) ;
        editor.putString("username", null) ;
        editor.putBoolean("isFirstTime", true) ;
        editor.putBoolean("notificationAlerts", true) ;
        editor.putBoolean("vcardInDb", false) ;
        editor.putBoolean("isRegistered", false) ;
        editor.putBoolean("englishLocal", false) ;
        // Commit the edits!
        editor.commit();
	}
	
	public static SettingsVO getInstance(Context c) { 
		 
		// Fetched again on each call, not only when the instance is first created.
		settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (vo == null) {
			vo = new SettingsVO() ; 
		} 
		
		return vo ;
	}
	
	
	
	public boolean isEnglishLocal() {
		// Reads false until setEnglishLocal has stored a value.
		return settings.getBoolean("englishLocal", false) ; 
	}
	
	public void setEnglishLocal(boolean englishLoc) {
		// commit writes to disk on the calling thread before returning; its success result is
		// ignored here and in every other setter.
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("englishLocal", englishLoc) ;
        // Commit the edits!
        editor.commit();
        
	}

	public boolean isAgreed() {
		return settings.getBoolean("agreed", false) ;
	}

	public void setAgreed(boolean isAgreedOnThisVersion) {
		
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("agreed", isAgreedOnThisVersion) ;
        // Commit the edits!
        editor.commit();
	}



	public boolean isFirstTime() {
		// Defaults to true, so a fresh install counts as first time until setIsFirstTime(false) is
		// stored.
		return settings.getBoolean("isFirstTime", true) ;
	}
	
	public String getNickname() {
		return settings.getString("nickname", null) ; 
	}
	public String getPassword() {
		return settings.getString("password", null) ; 
	}
	public String getUsername() {
		return settings.getString("username", null) ; 
	}
	public void saveNickname(String nickname) { 
		 
		SharedPreferences.Editor editor = settings.edit();
        editor.putString("nickname", nickname);

        // Commit the edits!
        editor.commit();
	}
	public void saveUsername(String username) { 
		 
		SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", username);

        // Commit the edits!
        editor.commit();
	}
	public void savePassword(String password) { 
		 
		SharedPreferences.Editor editor = settings.edit();
        editor.putString("password", password);

        // Commit the edits!
        editor.commit();
	}
	
	public void setIsFirstTime(boolean b) { 
		 
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isFirstTime", b);
        // Commit the edits!
        editor.commit();
	}
	public boolean isNotificationAlertsOn() { 
		 
		// The key is "notificationAlerts", not the method's name; clearPreferences resets the same
		// key to true.
		return settings.getBoolean("notificationAlerts", true) ;
	}
	public void setNotificationAlertsOn(boolean notificationAlertsOn) { 
		 
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("notificationAlerts", notificationAlertsOn);
        // Commit the edits!
        editor.commit();
	}

	
	public boolean isVcardInDb() {
		return settings.getBoolean("vcardInDb", false) ;
	}
	
	public void setVcardInDb(boolean vcardInDb) {
		
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("vcardInDb", vcardInDb) ;
        // Commit the edits!
        editor.commit();
	}
	

	public boolean isRegistered() {
		return settings.getBoolean("isRegistered", false) ;
	}
	
	public void setRegistered(boolean isRegistered) {
		
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isRegistered", isRegistered) ;
        // Commit the edits!
        editor.commit();
       
	}
	
	
}
