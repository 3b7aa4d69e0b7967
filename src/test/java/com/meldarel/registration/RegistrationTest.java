/*
 * Walks the registration screens against the backend: terms, phone number with country choice, PIN
 * check and nickname. Each screen is reached by building the activity whose intent the previous
 * one started, through next. The async tasks keep their last server answer in static requestResult
 * fields: null means no request was made, and otherwise the field holds the backend's "0" or "1".
 * resetScreens clears these fields and the chosen country before each test, and tests read
 * SettingsVO for what registration saved.
 */
package com.meldarel.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.http_async_tasks.CheckUsernameAvailabilityOnServerAsyncTask;
import com.meldarel.http_async_tasks.PinVerificationAsyncTask;
import com.meldarel.http_async_tasks.RegistNewAccountAsyncTask;
import com.meldarel.http_async_tasks.VerifyNumberAsyncTask;
import com.meldarel.iraqchat.AfterRegistActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.iraqchat.SelectCountryActivity;
import com.meldarel.iraqchat.SplashActivity;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Terms, phone number, PIN and nickname, against the backend stand-in. */
public class RegistrationTest extends LiveServerTest {

	@Before
	public void resetScreens() {
		// These statics survive between tests, and a stale value would make the null checks below
		// meaningless.
		PhoneNumberActivity.selectedCountryCode = null;
		PhoneNumberActivity.selectedCountryName = null;
		VerifyNumberAsyncTask.requestResult = null;
		PinVerificationAsyncTask.requestResult = null;
		CheckUsernameAvailabilityOnServerAsyncTask.requestResult = null;
		RegistNewAccountAsyncTask.requestResult = null;
	}

	private static Button button(View root, int text) {
		// Searches the view tree depth-first for a Button whose text equals the string resource,
		// returning null when none matches.
		if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(text))) {
			return (Button) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			Button b = button(((ViewGroup) root).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static void waitForToast(Activity a, int text) throws Exception {
		waitFor("toast " + a.getString(text), () -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
		// Resets the toast shadow after the match, so a later wait for the same text needs a new
		// toast.
		ShadowToast.reset();
	}

	/** The number entered on the phone number screen: the PIN screen. */
	private ActivityController<PinVerificationActivity> pinScreen(String number) throws Exception {
		// The first three digits become the country code and the rest the local number: 9641234567
		// gives 964 and 1234567.
		PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		((EditText) phone.findViewById(R.id.country_code_et)).setText(number.substring(0, 3));
		((EditText) phone.findViewById(R.id.phone_number_et)).setText(number.substring(3));
		// Calls the screen's next handler directly, with no view.
		phone.next(null);
		return next(PinVerificationActivity.class);
	}

	private void enterPin(PinVerificationActivity a, String pin) {
		((EditText) a.findViewById(R.id.pinEditext)).setText(pin);
		shadowOf(a).clickMenuItem(R.id.action_next);
	}

	@Test
	public void agreeingToTheTermsLeadsToThePhoneNumberOnceAndForAll() throws Exception {
		TearmsAndConditionsActivity terms = Robolectric.buildActivity(TearmsAndConditionsActivity.class).setup().get();
		button(terms.getWindow().getDecorView(), R.string.terms_agree).performClick();
		assertTrue(terms.isFinishing());
		assertTrue(SettingsVO.getInstance(app).isAgreed());
		// Agreeing finishes the terms screen and opens the phone number screen.
		next(PhoneNumberActivity.class);

		// A later splash skips the terms, which shows the agreement is kept.
		Robolectric.buildActivity(SplashActivity.class).setup();
		next(PhoneNumberActivity.class);
	}

	@Test
	public void phoneNumberWithTheCountryFromTheListGetsAPin() throws Exception {
		String number = newNumber();
		ActivityController<PhoneNumberActivity> phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
		phone.get().findViewById(R.id.select_country_btn).performClick();
		// The phone screen is paused while the country list covers it, and resumed after the list
		// finishes, so it can pick up the choice.
		phone.pause();
		SelectCountryActivity countries = next(SelectCountryActivity.class).get();
		// The first row is expected to be Iraq with code 964.
		shadowOf((ListView) countries.findViewById(R.id.countries_list)).performItemClick(0);
		assertTrue(countries.isFinishing());
		phone.resume();
		assertEquals("964", ((EditText) phone.get().findViewById(R.id.country_code_et)).getText().toString());
		assertEquals("Iraq", ((Button) phone.get().findViewById(R.id.select_country_btn)).getText().toString());
		button(phone.get().getWindow().getDecorView(), R.string.phone_next).performClick();
		// An empty number is refused with a toast before any request, so no progress dialog is
		// shown.
		waitForToast(phone.get(), R.string.phone_number_empty);
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) phone.get().findViewById(R.id.phone_number_et)).setText("0" + number.substring(3));
		button(phone.get().getWindow().getDecorView(), R.string.phone_next).performClick();
		PinVerificationActivity pin = next(PinVerificationActivity.class).get();
		assertTrue(phone.get().isFinishing());
		assertEquals(number, SettingsVO.getInstance(app).getUsername());
		// A PIN for the number now exists on the backend, which shows the verify request was sent.
		assertNotNull(pinFor(number));
		assertTrue(((TextView) pin.findViewById(R.id.waitingPinInfoTxt)).getText().toString().contains("+" + number + "."));
	}

	@Test
	public void pinIsCheckedByTheBackend() throws Exception {
		String number = newNumber();
		ActivityController<PinVerificationActivity> screen = pinScreen(number);
		PinVerificationActivity a = screen.get();
		String pin = pinFor(number);

		// An empty PIN is refused on the device, so PinVerificationAsyncTask never runs.
		enterPin(a, "");
		waitForToast(a, R.string.invalid_pin);
		assertNull(PinVerificationAsyncTask.requestResult);

		// A wrong PIN is one more than the real one, wrapped to four digits: "9999" gives "0000".
		// The backend answers "0" and the screen stays open.
		enterPin(a, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
		waitForToast(a, R.string.invalid_pin);
		assertEquals("0", PinVerificationAsyncTask.requestResult);
		assertFalse(a.isFinishing());

		// Back opens the phone number screen; pausing it and resuming the PIN screen brings the
		// user back to the same, still working PIN screen.
		shadowOf(a).clickMenuItem(R.id.action_back);
		screen.pause();
		next(PhoneNumberActivity.class).pause();
		screen.resume();

		enterPin(a, pin);
		// The right PIN leads to the nickname screen with the backend's "1" as its response extra,
		// and that PIN is saved as the password.
		Intent nickname = next(NicknameActivity.class).getIntent();
		assertEquals("1", nickname.getStringExtra("response"));
		assertEquals(pin, SettingsVO.getInstance(app).getPassword());
		assertTrue(a.isFinishing());
	}

	@Test
	public void nicknameMustBeValidAndFreeThenTheAccountIsCreated() throws Exception {
		User other = register("taken");
		String number = newNumber();
		enterPin(pinScreen(number).get(), pinFor(number));
		NicknameActivity a = next(NicknameActivity.class).get();
		EditText field = (EditText) a.findViewById(R.id.nickname_et);
		assertTrue(field.isEnabled());

		// Too short, blank and too long names are all refused on the device, before any
		// availability check.
		for (String invalid : new String[] { "abc", "    ", "abcdefghijklmn" }) {
			field.setText(invalid);
			shadowOf(a).clickMenuItem(R.id.action_next);
			waitForToast(a, R.string.invalid_nickname);
			assertNull(CheckUsernameAvailabilityOnServerAsyncTask.requestResult);
		}

		// A private-use character is refused on the device as well.
		field.setText("ab\uE000cd");
		shadowOf(a).clickMenuItem(R.id.action_next);
		waitForToast(a, R.string.invalid_nickname);
		assertNull(CheckUsernameAvailabilityOnServerAsyncTask.requestResult);

		// Another user's nickname is refused by the backend, and nothing is registered.
		field.setText(other.nickname);
		shadowOf(a).clickMenuItem(R.id.action_next);
		waitForToast(a, R.string.user_name_is_not_a_vailable);
		assertFalse(SettingsVO.getInstance(app).isRegistered());

		String nick = other.nickname + "&1"; // the backend is asked for this whole name
		field.setText(nick);
		shadowOf(a).clickMenuItem(R.id.action_next);
		next(AfterRegistActivity.class);
		assertTrue(SettingsVO.getInstance(app).isRegistered());
		assertEquals(nick, SettingsVO.getInstance(app).getNickname());
		assertEquals(nick, get("retrive_nickname?username=" + number));
		// check_username now answers "1" for the new nickname, which is sent encoded since it
		// contains "&".
		assertEquals("1", get("check_username?nickname=" + Uri.encode(nick)));
	}

	@Test
	public void returningNumberKeepsItsNicknameAndIsRegisteredAgain() throws Exception {
		User u = register("back");
		PinVerificationActivity pin = pinScreen(u.number).get();
		String newPin = pinFor(u.number);
		enterPin(pin, newPin);
		ActivityController<NicknameActivity> screen = next(NicknameActivity.class);
		EditText field = (EditText) screen.get().findViewById(R.id.nickname_et);
		// A returning number gets its old nickname back, shown in a field that can't be edited.
		assertEquals(u.nickname, field.getText().toString());
		assertFalse(field.isEnabled());
		// The screen registers the number again by itself, with no click, and opens the next
		// screen.
		next(AfterRegistActivity.class);
		Dialog registering = ShadowDialog.getLatestDialog();
		// After recreation the registering dialog is still the latest, so recreating didn't start
		// a second registration.
		screen.recreate();
		assertSame("registered once", registering, ShadowDialog.getLatestDialog());
		assertFalse(((EditText) screen.get().findViewById(R.id.nickname_et)).isEnabled());
		assertTrue(SettingsVO.getInstance(app).isRegistered());
		assertEquals(u.nickname, SettingsVO.getInstance(app).getNickname());
		u.pin = newPin;
		// The new PIN is now the chat server password, as the peer login proves.
		assertTrue(peer(u).isAuthenticated());
	}

	@Test
	public void failedOrRefusedRegistrationIsToldAndSavesNothing() throws Exception {
		String number = newNumber(); // not verified by the backend, which refuses to register it
		SettingsVO.getInstance(app).saveUsername(number);
		SettingsVO.getInstance(app).savePassword("1234");
		// The nickname screen is built directly with a "1" response, skipping PIN verification.
		NicknameActivity a = Robolectric.buildActivity(NicknameActivity.class, new Intent().putExtra("response", "1")).setup().get();
		EditText field = (EditText) a.findViewById(R.id.nickname_et);
		field.setText("ref" + number.substring(6));
		shadowOf(a).clickMenuItem(R.id.action_next);
		waitForToast(a, R.string.error_processing_request);
		// The failed attempt dismisses the progress dialog and saves nothing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(SettingsVO.getInstance(app).isRegistered());

		// Starts the task as if its check had already answered, so it goes on to registration.
		CheckUsernameAvailabilityOnServerAsyncTask.requestResult = "0"; // that check found its nickname free
		// The app's context is swapped for one built by replacing with "localhost:5280" and
		// "localhost:1", so the registration request can't reach the backend.
		JoChatUtils.currentContext = replacing(a, "localhost:5280", "localhost:1"); // the backend out of reach
		new CheckUsernameAvailabilityOnServerAsyncTask(a).execute("out" + number.substring(6));
		waitForToast(a, R.string.error_processing_request);
		// The sleep and idle let any late write land before the nickname is checked.
		Thread.sleep(300);
		idle();
		// The stored nickname is still the first attempt's, so the failed registration changed
		// nothing.
		assertEquals("ref" + number.substring(6), SettingsVO.getInstance(app).getNickname());
	}
}
