/*
 * Fetches a display name for one roster entry from an HTTP server, sets it as the entry's roster
 * name and refreshes the screens that show contacts or requests. The URL is a string resource
 * followed by the local part of the jid and a random parameter, and the response body becomes the
 * name. The entry is then stored back in MainActivity.friendsList under its bare address.
 * Depending on the current activity, either the contacts list or the requests list is rebuilt.
 */
package com.meldarel.http_async_tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.meldarel.iraqchat.ContactsActivity;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.tabs_fragments.RequestsFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.RosterPacket;

public class GetRosterNicknameAsyncTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = "GetRosterNicknameAsyncTask";
	RosterEntry entry;
	String jid;
	/**
	 * Static, so every instance writes the same field; onPostExecute works only from the value
	 * that doInBackground returns.
	 */
	public static String requestResult;
	Context c;

	public GetRosterNicknameAsyncTask(String jid, RosterEntry entry, Context context) {
		this.entry = entry;
		this.jid = jid;
		this.c = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		requestResult = null;
		String url = c.getString(R.string.retrive_nickname_from_server)
				+ jid.substring(0, jid.indexOf("@"));
		url = url + "&random=" + JoChatUtils.createRandomNumber();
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
				// A non-200 status sets the result to "" before throwing, so onPostExecute
				// receives an empty string rather than null.
				requestResult = "";
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request,
					Toast.LENGTH_LONG);
		} catch (IOException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request,
					Toast.LENGTH_LONG);
		}
		return requestResult;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String user = this.entry.getUser();
		if (user.contains("/")) {
			user = user.substring(0, user.indexOf("/"));
		}
		try {
			// On failure the name set here is "" after a non-200 status, or null when the request
			// itself threw before a status was read.
			this.entry.setName(result);
		} catch (SmackException.NotConnectedException e1) {

			e1.printStackTrace();
		}
		MainActivity.friendsList.put(user, this.entry);

		if (JoChatUtils.currentContext instanceof ContactsActivity) {
			Log.i(TAG, "instance of contacts activity");
			getContacts();

			((Activity) JoChatUtils.currentContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ContactsActivity.adapter.notifyDataSetChanged();
				}

			});
		} else if (JoChatUtils.currentContext instanceof MainActivity) {
			Log.i(TAG, "instance of main activity");
			((Activity) JoChatUtils.currentContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (RequestsFragment.adapter != null) {
						RequestsFragment.updateList();
					}
				}

			});
		}

	}

	public void getContacts() {
		Set<Map.Entry<String, RosterEntry>> entrySet = MainActivity.friendsList
				.entrySet();

		// Rebuilds ContactsActivity.list from the whole friends map, keeping only entries whose
		// subscription type is both.
		if (!ContactsActivity.list.isEmpty()) {
			ContactsActivity.list.clear();
		}
		for (Map.Entry<String, RosterEntry> e : entrySet) {
			RosterEntry re = e.getValue();
			if (re.getType() == RosterPacket.ItemType.both) {
				ContactsActivity.list.add(re);
			}
		}
	}

}
