/*
 * Full-screen screen showing one contact's picture, chosen by the "jid" intent extra. onCreate
 * shows the cached avatar from the local profile database, or starts a vCard fetch when the
 * contact is not stored there. Each onResume starts GetOriginalImageAsyncTask, which downloads the
 * picture over HTTP on a background thread and, back on the UI thread, swaps it in, refreshes the
 * vCard and hides the spinner. The activity also keeps the static isActive flag up to date and
 * sends away or available presence when the user leaves or returns.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.VCardVo;
import com.facebook.AppEventsLogger;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.SmackException.NotConnectedException;

public class BiggerImageActivity extends Activity {

	/**
	 * Static, so it tells other code whether this screen is visible: true between onStart and
	 * onStop.
	 */
	public static boolean isActive = false;
	final static private String TAG = BiggerImageActivity.class.getSimpleName();
	String jid;
	static Bitmap bm;
	ImageView img ;
	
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
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_bigger_image);
		
		spinner = (ProgressBar)findViewById(R.id.progressBar1);
		Bundle extras = getIntent().getExtras();
		img = (ImageView)findViewById(R.id.img);
		// The launching intent must carry extras; without any, extras is null and this line throws
		// NullPointerException.
		jid = extras.getString("jid");


		//check if user jid is in db 

		if (ProfileTabDataSource.getInstance(JoChatUtils.appContext)
				.jidExistInDB(jid)) {
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext)
					.getVCardFromDB(jid);
			// A missing or zero-length avatar leaves the image view as the layout defines it until
			// the download finishes.
			if (v.getAvatar() != null && v.getAvatar().length != 0 ) {
				img.setImageBitmap(JoChatUtils.byteArrayToBitmap(v.getAvatar()));
			} 

		} else {
			//fetch vcard from server and update db
			new GetVcardAsyncTask(jid).execute();
		}

	}

	 private ProgressBar spinner;





		class GetOriginalImageAsyncTask extends AsyncTask<Void, Void, Void> {
			Bitmap bmp;
			@Override
			protected Void doInBackground(Void... params) {
				// URL is the resource prefix plus the part of the jid before "@" plus ".jpg", e.g.
				// "user1@host/phone" gives prefix + "user1.jpg"; a jid with no "@" makes indexOf
				// return -1 and substring throws StringIndexOutOfBoundsException.
				String image_uri = new StringBuilder().append(JoChatUtils.currentContext.getString(R.string.http_jochatapp_com_uploads_)).append(jid.substring(0, jid.indexOf("@"))).append(".jpg").toString();
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(image_uri);
				HttpResponse getResponse = null;
				try {
					getResponse = httpClient.execute(get);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On a network failure bmp stays null, so onPostExecute keeps the current image
				// but still refreshes the vCard and hides the spinner.
				if (getResponse == null) {
					return null;
				}
				HttpEntity responseEntity = getResponse.getEntity();
				BufferedHttpEntity httpEntity = null;
				try {
					// BufferedHttpEntity reads the whole response body into memory before the
					// connection is shut down below.
					httpEntity = new BufferedHttpEntity(responseEntity);

				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// the body is in memory now: the client's connection is released
				httpClient.getConnectionManager().shutdown();
				if (httpEntity == null) {
					return null;
				}
				InputStream imageStream = null;
				try {
					imageStream = httpEntity.getContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// decodeStream returns null when the body is not a decodable image, such as an
				// error page, which again leaves the shown image unchanged.
				bmp = BitmapFactory.decodeStream(imageStream);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread, so the view can be updated here; the vCard is refreshed
				// after the image. A failed download keeps the cached avatar.
				if (bmp != null)
					img.setImageBitmap(bmp);
				new GetVcardAsyncTask(jid).execute();
				hideSpinner();
			}

		}
	

	public void hideSpinner(){
		// INVISIBLE keeps the spinner's space in the layout, unlike GONE.
		spinner.setVisibility(View.INVISIBLE);

	}
	/**
	 * Triggered when the user presses the home button or the power button to
	 * minimize the app
	 */
	@Override
	protected void onUserLeaveHint() {
		try {
			// set status to away when minimizing the app
			JoChatUtils.sendAwayPresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		// Must be set before the task below starts, because doInBackground builds its URL from
		// currentContext.
		JoChatUtils.currentContext = BiggerImageActivity.this;
		try {
			// set status to online when resuming the app
			JoChatUtils.sendAvailablePresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		// Runs on every resume, so the picture is downloaded again each time the screen returns to
		// the foreground.
		new GetOriginalImageAsyncTask().execute();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		JoChatUtils.recycleBitmap();

		finish();

	}
}
