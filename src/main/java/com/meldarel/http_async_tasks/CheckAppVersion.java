package com.meldarel.http_async_tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.services.XmppConnectionService;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asks the backend for the newest version code. An older installed version gets the update dialog;
 * otherwise a new user goes to registration and a registered one, through the connection service,
 * to MainActivity.
 */
public class CheckAppVersion extends AsyncTask<Void, Void, String> {
	private static final String TAG = "CheckAppVersion";
	Context c;

	public CheckAppVersion(Context context) {
		this.c = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		// the pictures folder the chats write and read
		File folder = new File(Environment.getExternalStorageDirectory() + "/JoChat/");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		String url = c.getString(R.string.check_app_version) + "?random=" + JoChatUtils.createRandomNumber();
		String requestResult = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				requestResult = out.toString();
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (IOException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}
		return requestResult;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// no answer (toast shown) or the splash has gone meanwhile
		if (result == null || ((Activity) c).isFinishing()) {
			return;
		}
		int newestVersion;
		try {
			newestVersion = Integer.parseInt(result.trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
			return;
		}
		int installedVersion = 0;
		try {
			installedVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (installedVersion < newestVersion) {
			showUpdateDialog();
		} else if (!SettingsVO.getInstance(c).isRegistered()) {
			if (!SettingsVO.getInstance(c).isAgreed()) {
				ActivitiesNavigation.showTearmsAndConditionsActivity();
			} else {
				ActivitiesNavigation.showPhoneNumberActivity();
			}
			((Activity) c).finish();
		} else {
			// the login opens MainActivity and closes this screen (ConnectionHandler.authenticated)
			JoChatUtils.showMainActivity = true;
			c.startService(new Intent(c, XmppConnectionService.class));
		}
	}

	/**
	 * No way past it but the store: coming back to the splash checks again.
	 */
	private void showUpdateDialog() {
		new AlertDialog.Builder(c)
				.setTitle(R.string.app_name)
				.setMessage(R.string.new_version_available)
				.setCancelable(false)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						c.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + c.getPackageName())));
					}
				}).show();
	}
}
