/*
 * Turns the typed country code and phone number into one digits-only string and hands it to
 * VerifyNumberAsyncTask. The country picker is a separate screen that writes the static
 * selectedCountryName and selectedCountryCode fields. onResume copies those fields back into the
 * code field and the button, so a choice made there shows here when this screen returns. Input is
 * checked only for being empty after cleaning.
 */
package com.meldarel.registration;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldarel.http_async_tasks.VerifyNumberAsyncTask;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;

/**
 * Screen where the user enters the country code and the phone number that receives the PIN.
 */
public class PhoneNumberActivity extends ActionBarActivity {

	private static final String TAG = "PhoneNumberActivity";
	/**
	 * Set by SelectCountryActivity and shown again in onResume.
	 */
	public static String selectedCountryName = null;
	/**
	 * Stays null until a country is picked; onResume reads it to decide whether to refill the
	 * form.
	 */
	public static String selectedCountryCode = null;
	EditText countryCodeEditText;
	EditText phoneNumberEditText;
	Button selectCountryBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_number);
		countryCodeEditText = (EditText) findViewById(R.id.country_code_et);
		phoneNumberEditText = (EditText) findViewById(R.id.phone_number_et);
		selectCountryBtn = (Button) findViewById(R.id.select_country_btn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen for JoChatUtils, whose hideSoftKeyboard in next() casts
		// currentContext to an Activity and whose toasts show on it.
		JoChatUtils.currentContext = this;
		// Only the code is tested; the name is copied to the button as it stands.
		if (selectedCountryCode != null) {
			countryCodeEditText.setText(selectedCountryCode);
			selectCountryBtn.setText(selectedCountryName);
		}
	}

	public void selectCountry(View view) {
		ActivitiesNavigation.showSelectCountryActivity();
	}

	public void next(View view) {
		JoChatUtils.hideSoftKeyboard();
		// Digits only, no '+': leading zeros of the code ("00964") and the trunk zero of the
		// number ("0770...") are dropped, so "964" and "0770123" give "964770123".
		String code = countryCodeEditText.getText().toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		// Cleaned the same way as the code; a number typed as "+ -" becomes empty.
		String number = phoneNumberEditText.getText().toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		// Tested after cleaning, so input made only of spaces, dashes or zeros also counts as
		// empty and shows the toast.
		if (code.equals("") || number.equals("")) {
			JoChatUtils.ShowToast(R.string.phone_number_empty, Toast.LENGTH_LONG);
			return;
		}
		// The task opens the PIN screen and finishes this one when it is done.
		new VerifyNumberAsyncTask().execute(code + number);
	}
}
