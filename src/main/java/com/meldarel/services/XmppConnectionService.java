/*
 * Runs as a started Android service. On each start request it stores the application context in
 * JoChatUtils. If the saved settings report the user as registered, it then opens the XMPP
 * connection through XmppConnSingleton on a new background thread. Connection failures are only
 * logged. Returning START_STICKY asks Android to recreate the service after it is killed, and
 * binding is not offered.
 */
package com.meldarel.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.xmpp_operations.XmppConnSingleton;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class XmppConnectionService extends Service {

	private static final String TAG = "XmppConnectionService";

	

	@Override
	public void onCreate() {

		super.onCreate();
		Log.i(TAG, "oncreate service");

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.i(TAG, "ondestroy service");

	}

	


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "onstart command" + " " + JoChatUtils.currentContext);

		JoChatUtils.appContext = getApplicationContext();

		SettingsVO settings = SettingsVO.getInstance(getApplicationContext());

		if (settings.isRegistered()) {

			// The connection is opened off the main thread because network I/O there is not
			// allowed on Android. Each start command spawns another thread, so repeated starts
			// call getConnection again.
			new Thread(new Runnable() {
				public void run() {
					try {
						XmppConnSingleton.getConnection(getApplicationContext());

					} catch (SmackException e) {

						Log.i(TAG, "SmackException");

						e.printStackTrace();
					} catch (IOException e) {

						Log.i(TAG, "IOException");

						e.printStackTrace();
					} catch (XMPPException e) {

						Log.i(TAG, "XMPPException");

						e.printStackTrace();
					}
				}

			}).start();
		}

		return START_STICKY;

	}

	@Override
	public IBinder onBind(Intent intent) {

		Log.i(TAG, "onbind");

		// Returning null means no client can bind, so the service is driven only through
		// startService.
		return null;
	}
}
