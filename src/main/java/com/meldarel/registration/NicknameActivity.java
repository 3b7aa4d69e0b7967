package com.meldarel.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.meldarel.http_async_tasks.CheckUsernameAvailabilityOnServerAsyncTask;
import com.meldarel.http_async_tasks.RegistNewAccountAsyncTask;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import gnu.inet.encoding.Stringprep;
import gnu.inet.encoding.StringprepException;

public class NicknameActivity extends ActionBarActivity {

	private static final String TAG = "NicknameActivity";
	/**
	 * Static so the fragment can reach the activity's extras and views.
	 */
	static Menu optionsMenu;
	static EditText nicknameEditText;
	static Bundle extras;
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
		setContentView(R.layout.activity_nickname);
		// Read here and consumed in the fragment's onCreateView, so they must be set before the
		// fragment is created.
		extras = getIntent().getExtras();
		JoChatUtils.currentContext = this;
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

	public static class PlaceholderFragment extends Fragment {
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_nickname, container,
					false);
			nicknameEditText = (EditText) rootView.findViewById(R.id.nickname_et);
			if (extras != null) {
				String response = extras.getString("response");
				// "1" means there is no stored nickname and the field starts empty. Any other
				// value is taken as the nickname: it is locked, saved and registered at once, the
				// first time only (not when the screen is recreated). A missing "response" extra
				// makes this line throw.
				if (!response.equals("1")) {
					nicknameEditText.setText(response);
					nicknameEditText.setEnabled(false);
					// the following lines register your account on our
					// server.
					if (savedInstanceState == null) {
						SettingsVO.getInstance(JoChatUtils.currentContext)
								.saveNickname(response);
						new RegistNewAccountAsyncTask(getActivity().getApplicationContext())
								.execute(response, null, null);
					}
				} else
					nicknameEditText.setText("");
			}
			return rootView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nickname, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		JoChatUtils.hideSoftKeyboard();
		int id = item.getItemId();
		switch (id) {
		case R.id.action_next:
			try {
				// validateNickname can throw StringprepException, which shows the "invalid" toast.
				if (validateNickname(nicknameEditText.getText().toString())) {
					new CheckUsernameAvailabilityOnServerAsyncTask(this).execute(
							nicknameEditText.getText().toString(), null, null);
				} else {
					JoChatUtils.ShowToast(R.string.invalid_nickname,
							Toast.LENGTH_LONG);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.nickname_not_available,
						Toast.LENGTH_LONG).show();
			} catch (StringprepException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.invalid_nickname,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Every item, including action_next, is passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public boolean validateNickname(String nickname)
			throws NullPointerException, StringprepException {
		boolean passed = true;
		// Length is checked on the trimmed text, as it is sent: "ab  " is too short.
		if (nickname == null || nickname.trim().equals("")
				|| nickname.trim().length() < 4 || nickname.trim().length() > 13)
			passed = false;
		else
			Stringprep.resourceprep(nickname.trim(), true);
		return passed;
	}
}
