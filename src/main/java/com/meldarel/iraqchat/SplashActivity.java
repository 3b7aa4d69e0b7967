/*
 * Shows a full-screen splash with the app's version name and code. On each resume it also
 * reapplies the stored language and starts CheckAppVersion with this activity.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.meldarel.http_async_tasks.CheckAppVersion;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;
import com.facebook.AppEventsLogger;

public class SplashActivity extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = "SplashActivity";
	TextView version;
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

	public static void showHashKey(Context context) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showHashKey(this);
		// requestWindowFeature has to come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		version = (TextView) findViewById(R.id.version);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pInfo.versionName;
			int versionCode = pInfo.versionCode;
			// A version name of "2.1" with code 15 shows as "2.1 *** 15".
			version.setText(versionName + " *** " + versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		JoChatUtils.currentContext = this;
		// Switches to Arabic only when English isn't stored. Otherwise the current language is
		// left as it is.
		if (!SettingsVO.getInstance(this).isEnglishLocal())
			JoChatUtils.changeDefaultLanguage("ar");

		// Runs on every resume, so coming back to this screen starts a new version check.
		new CheckAppVersion(SplashActivity.this).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
