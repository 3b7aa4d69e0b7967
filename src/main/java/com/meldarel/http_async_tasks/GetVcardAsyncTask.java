package com.meldarel.http_async_tasks;

import android.os.AsyncTask;

import com.meldarel.support_classes.JoChatUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Asks the server for a user's vCard. The reply also reaches PacketsHandler.processVCard, which
 * stores it and refreshes the screen in front.
 */
public class GetVcardAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GetVcardAsyncTask";
	// every jid a vCard was asked for
	static Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
	String jid;

	public GetVcardAsyncTask(String jid) {
		this.jid = jid;
		requested.add(jid);
	}

	/**
	 * True until a vCard has been asked for this jid.
	 */
	public static boolean isNewRequest(String jid) {
		return !requested.contains(jid);
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (JoChatUtils.connection != null && JoChatUtils.connection.isAuthenticated()) {
			try {
				new VCard().load(JoChatUtils.connection, jid);
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
