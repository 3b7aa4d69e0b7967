/*
 * Runs the registration step where the user types the PIN they received. The Next menu action
 * checks that the field isn't empty, then hands the PIN to PinVerificationAsyncTask with this
 * activity. The Back action returns to the phone number screen. The fragment fills the stored
 * username into the info text.
 */
package com.meldarel.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.http_async_tasks.PinVerificationAsyncTask;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

public class PinVerificationActivity extends ActionBarActivity {

	static final String TAG = "PinVerificationActivity";
	/**
	 * Set by isPinValid and read right after it by onOptionsItemSelected, so the check has to run
	 * before the task is started.
	 */
	String pin;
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
		setContentView(R.layout.activity_pin_verification);
		// The fragment is added only on first creation. After a recreation the fragment manager
		// brings back the existing one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JoChatUtils.currentContext = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pin_verification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The keyboard is hidden for every menu item, before the switch runs.
		JoChatUtils.hideSoftKeyboard();
		int id = item.getItemId();
		switch (id) {
		case R.id.action_next:
			if (isPinValid()) {
				new PinVerificationAsyncTask(this).execute(pin, null, null);
			} else
				JoChatUtils.ShowToast(R.string.invalid_pin, Toast.LENGTH_LONG);
			break;
		case R.id.action_back:
			ActivitiesNavigation.showPhoneNumberActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private String getEnteredPin() {
		return ((EditText) findViewById(R.id.pinEditext)).getText().toString();
	}

	public boolean isPinValid() {
		pin = getEnteredPin();
		// Only checks that the field isn't empty: "0" passes, "" fails.
		if (pin != null && !pin.equals(""))
			return true;
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity, outside views that handle them, also close the
		// keyboard.
		JoChatUtils.hideSoftKeyboard();
		return super.onTouchEvent(event);
	}

	public static class PlaceholderFragment extends Fragment {
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_pin_verification,
					container, false);
			TextView tv = (TextView) rootView.findViewById(R.id.waitingPinInfoTxt);
			String info = tv.getText().toString();
			// Replaces every "xxx" with "+" and the stored username. For example, "sent to xxx"
			// with username "123" becomes "sent to +123".
			info = info.replace("xxx", "+"
					+ SettingsVO.getInstance(JoChatUtils.currentContext)
							.getUsername());
			tv.setText(info);

			return rootView;
		}
	}
}
