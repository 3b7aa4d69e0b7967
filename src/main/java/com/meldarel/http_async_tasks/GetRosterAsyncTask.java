/*
 * Loads the roster from the shared XMPP connection and copies each entry into
 * MainActivity.friendsList, keyed by bare address. An entry with no name starts a
 * GetRosterNicknameAsyncTask to fetch one. Afterwards the task refreshes whichever screen
 * JoChatUtils.currentContext is: the block state on a profile screen, the chats, contacts and
 * requests lists in the main activity, or the contacts list.
 */
package com.meldarel.http_async_tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.meldarel.iraqchat.ContactsActivity;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.OthersProfileActivity;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.tabs_fragments.ChatsFragment;
import com.meldarel.tabs_fragments.ContactsFragment;
import com.meldarel.tabs_fragments.RequestsFragment;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

public class GetRosterAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GetRosterAsyncTask";
	ArrayList<RosterEntry> list;
	Collection<RosterEntry> entries;
	Context c;

	public GetRosterAsyncTask(Context c) {
		list = new ArrayList<RosterEntry>();
		this.c = c;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		Roster r = JoChatUtils.connection.getRoster();
		entries = r.getEntries();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		for (RosterEntry e : entries) {
			String jid = e.getUser();
			// Strips the resource part, so "a@host/phone" becomes "a@host" and all resources of
			// one user share a single map key.
			if (jid.contains("/")) {
				jid = jid.substring(0, jid.indexOf("/"));
			}
			MainActivity.friendsList.put(jid, e);
			// A null or empty name triggers one HTTP lookup per entry, and that task writes the
			// entry into the map again when it finishes.
			if (e.getName() == null || e.getName().equals("")) {
				new GetRosterNicknameAsyncTask(jid, e, c).execute(null, null,
						null);
			} 
		}

		if (JoChatUtils.currentContext != null) {
			((Activity) JoChatUtils.currentContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(JoChatUtils.currentContext instanceof OthersProfileActivity){
						OthersProfileActivity.showBlock();
					}else if (JoChatUtils.currentContext instanceof MainActivity) {
						Log.i(TAG, "instance main activity");
						ChatsFragment.updateList();
						ContactsFragment.updateList();
						RequestsFragment.updateList();
	
					} else if (JoChatUtils.currentContext instanceof ContactsActivity) {
						ContactsActivity.getContacts();
						ContactsActivity.adapter.notifyDataSetChanged();
					}
				}
			});
		}

	}

}
