package com.meldarel.iraqchat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldarel.support_classes.JoChatUtils;

import org.jivesoftware.smack.SmackException.NotConnectedException;

/**
 * Full-screen view of a chat picture stored in the pictures folder, named by the "filename" extra.
 */
public class BigLocalImageActivity extends Activity {

	private static final String TAG = "BigLocalImageActivity";
	ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_big_local_image);
		img = (ImageView) findViewById(R.id.img);
		String filename = getIntent().getExtras().getString("filename");
		img.setImageBitmap(JoChatUtils.fileToBitmap(Environment.getExternalStorageDirectory() + "/JoChat/" + filename));
	}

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
		JoChatUtils.currentContext = this;
		try {
			// set status to online when resuming the app
			JoChatUtils.sendAvailablePresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}
}
