/*
 * Shows the terms. agree() stores the user's consent in SettingsVO before moving on to the phone
 * number screen, then finishes itself so Back does not return to the terms.
 */
package com.meldarel.registration;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

/**
 * Shows the terms of use; agreeing leads to the phone number screen.
 */
public class TearmsAndConditionsActivity extends ActionBarActivity {

	private static final String TAG = "TearmsAndConditionsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tearms_and_conditions);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets JoChatUtils helpers use this screen as the current context.
		JoChatUtils.currentContext = this;
	}

	public void agree(View view) {
		SettingsVO.getInstance(this).setAgreed(true);
		ActivitiesNavigation.showPhoneNumberActivity();
		// Called after navigating, so this screen leaves the back stack.
		finish();
	}
}
