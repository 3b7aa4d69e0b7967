/*
 * Runs the settings screen: a notification toggle and a language switch, both stored through
 * SettingsVO. onResume sets the toggle from the stored value and shows only the other language's
 * option. The Arabic option appears when English is stored, and the English option otherwise. Each
 * language handler changes the default language, stores the choice and sets recreatMainActivity.
 * The Arabic handler then calls resetScreen, while the English handler finishes this screen and
 * opens settings again.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;
import com.facebook.AppEventsLogger;

import org.jivesoftware.smack.SmackException;

public class SettingsActivity extends Activity {
	
	ToggleButton tb;
	public static boolean isActive = false;
	
    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(getString(R.string.settings));
		tb = (ToggleButton)findViewById(R.id.togglebutton);		
	}
	
	@Override
	protected void onUserLeaveHint() {
		 try {
				JoChatUtils.sendAwayPresence();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		super.onUserLeaveHint();
	}
	
	@Override
	  protected void onResume() {
		  super.onResume();
		  AppEventsLogger.activateApp(this,
                  getString(R.string.facebook_app_id));
		  JoChatUtils.currentContext = this;
		  // Read on every resume, so the toggle always matches the stored value even if it was
		  // changed from somewhere else.
		  boolean chckd = SettingsVO.getInstance(JoChatUtils.appContext).isNotificationAlertsOn();
		  try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		  if(chckd) tb.setChecked(true);
		  			else tb.setChecked(false);
		  
		  if(SettingsVO.getInstance(this).isEnglishLocal()){
			  findViewById(R.id.arabic_language_layout).setVisibility(View.VISIBLE);
			  findViewById(R.id.english_language_layout).setVisibility(View.GONE);
		  }
		  else{
			  findViewById(R.id.english_language_layout).setVisibility(View.VISIBLE);
			  findViewById(R.id.arabic_language_layout).setVisibility(View.GONE);
		  }
	  }
	  
	  @Override
	  protected void onPause() {
	  	super.onPause();
	  	 AppEventsLogger.deactivateApp(this,
                 getString(R.string.facebook_app_id));
	  }
	
	  @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    }
	  
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	public void onToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    // Both branches store the same value: the toggle's new checked state.
	    if(on) SettingsVO.getInstance(JoChatUtils.appContext).setNotificationAlertsOn(on);
	    else SettingsVO.getInstance(JoChatUtils.appContext).setNotificationAlertsOn(on);
	}
	
	public void changeToAr(View view){
		JoChatUtils.changeDefaultLanguage("ar");
		SettingsVO.getInstance(this).setEnglishLocal(false);
		// Set before this screen is left, so the main activity can see it and rebuild in the new
		// language.
		JoChatUtils.recreatMainActivity = true;
		JoChatUtils.resetScreen(this);
	}
	
	public void changeToEn(View view){
		JoChatUtils.changeDefaultLanguage("en");
		SettingsVO.getInstance(this).setEnglishLocal(true);
		JoChatUtils.recreatMainActivity = true;
		finish();
		ActivitiesNavigation.showSettings();
	}
}
