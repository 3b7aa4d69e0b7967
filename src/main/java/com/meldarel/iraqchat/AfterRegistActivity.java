package com.meldarel.iraqchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meldarel.services.XmppConnectionService;
import com.meldarel.support_classes.JoChatUtils;
import com.facebook.AppEventsLogger;

/**
 * Waiting screen after registration: the service logs the new account in, and
 * ConnectionHandler.authenticated closes this screen and opens the profile editor.
 */
public class AfterRegistActivity extends Activity {

	private static final String TAG = "AfterRegistActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_regist);
		// set before the login can finish, so ConnectionHandler finds this screen
		JoChatUtils.currentContext = AfterRegistActivity.this;
		startService(new Intent(this, XmppConnectionService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		JoChatUtils.currentContext = AfterRegistActivity.this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}
}
