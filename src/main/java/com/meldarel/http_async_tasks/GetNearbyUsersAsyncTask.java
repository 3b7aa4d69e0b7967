/*
 * Sends a custom XMPP IQ GET request that carries the stored longitude and latitude over the
 * shared connection. The reply is not read here. onPreExecute fills any missing coordinate with
 * "0", so the request always has both attributes, and a cancelled task returns the user to the
 * main activity.
 */
package com.meldarel.http_async_tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;

public class GetNearbyUsersAsyncTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "nearby stanza";
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (JoChatUtils.lat == null) {
			JoChatUtils.lat = "0";
		}
		if (JoChatUtils.lon == null) {
			JoChatUtils.lon = "0";
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		ActivitiesNavigation.showMainActivity();
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {

				// The coordinates become the attribute values as they are, so with lat and lon
				// both null beforehand this yields lon='0' and lat='0'.
				return "<query xmlns='com.nodexy.im.openfire.location'>"
						+ "<item " + " lon='" + JoChatUtils.lon + "'"
						+ " lat='" + JoChatUtils.lat + "'" + "/>" + "</query>";

			}
		};

		iq.setType(IQ.Type.GET);
		Log.e(TAG, iq.toString());

		try {
			JoChatUtils.connection.sendPacket(iq);
		} catch (SmackException.NotConnectedException e1) {
			e1.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}

		return null;
	}
}
