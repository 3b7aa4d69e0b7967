/*
 * Sends a custom XMPP IQ GET query, holding only a namespaced query element, over the shared
 * connection and does not wait for or read the reply. A not-connected error is only logged, and
 * cancelling the task returns the user to the main activity.
 */
package com.meldarel.http_async_tasks;

import android.os.AsyncTask;

import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;

public class GetOnlineUsersAsyncTask extends AsyncTask<Void, Void, Void>{

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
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

				return "<query xmlns='com.nodexy.im.openfire.online'/>";

			}
		};

		iq.setType(IQ.Type.GET);


		try {
			JoChatUtils.connection.sendPacket(iq);
		} catch (SmackException.NotConnectedException e1) {
			e1.printStackTrace();
		}

		return null;
	}
}
