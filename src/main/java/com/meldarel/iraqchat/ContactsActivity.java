/*
 * Lists the contacts with a mutual subscription and opens a private chat with the one tapped. The
 * static list and adapter are shared: onCreate wraps the list in the adapter, and the static
 * getContacts rebuilds that same list in place from MainActivity.friendsList. onResume starts a
 * roster refresh and sends available presence, and onUserLeaveHint sends away presence. A tap
 * reads the jid and nickname from the row's views, looks up the stored resource and opens the
 * chat, then closes this screen.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.adapters.ContactsListViewAdapter;
import com.meldarel.http_async_tasks.GetRosterAsyncTask;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.RosterPacket;

public class ContactsActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Static flag, true only between onStart and onStop.
	 */
	public static boolean isActive = false;
	final static private String TAG = ContactsActivity.class.getSimpleName();








	ListView lv;
	/**
	 * The adapter holds this same object, so getContacts changes what it shows by editing the list
	 * rather than replacing it.
	 */
	public static ArrayList<RosterEntry> list = new ArrayList<RosterEntry>();
	/**
	 * Null until onCreate runs, which is why getContacts checks it before use.
	 */
	public static ContactsListViewAdapter adapter ;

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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts);
		setTitle(R.string.contacts);

		View emptyView = findViewById(R.id.emptyView);

		lv = (ListView)findViewById(R.id.friends_list);
		//set emptyview to be displayed if no data
		lv.setEmptyView(emptyView);


		//pass the list to our adapter
		adapter = new ContactsListViewAdapter (list);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(this);

	}



	@Override
	protected void onUserLeaveHint() {
		try {
			// set status to away when minimizing the app
			JoChatUtils.sendAwayPresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		JoChatUtils.currentContext = ContactsActivity.this;
		//refresh the roster
		GetRosterAsyncTask getRosterAsyncTask = new GetRosterAsyncTask(getApplicationContext());
		getRosterAsyncTask.execute();

		try {
			// set status to online when resuming the app
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Values come from the row's TextViews, not the list position, so the row layout must
		// contain R.id.jid and R.id.member_name.
		String jid = ((TextView) view.findViewById(R.id.jid)).getText()
				.toString();
		String nickname = ((TextView) view.findViewById(R.id.member_name))
				.getText().toString();
		ActivitiesNavigation.showPrivateChatActivity(jid, nickname,
				InboxTabDataSource.getInstance(JoChatUtils.appContext)
				.getResource(jid));
		finish();

	}

	/**
	 * Static so it can run without an instance; because it notifies the adapter, it belongs on the
	 * UI thread.
	 */
	public static void getContacts() {
		//get entries of friends list
		Set<Map.Entry<String, RosterEntry>> set = MainActivity.friendsList
				.entrySet();

		if (!list.isEmpty()) {
			// Cleared in place so the adapter's reference stays valid.
			list.clear();
		}
		if (adapter != null) {
			// This is the only notification, sent after the clear and before the loop refills the
			// list.
			adapter.notifyDataSetChanged();
		}


		for (Map.Entry<String, RosterEntry> e : set) {
			RosterEntry re = e.getValue();
			// Only entries subscribed both ways are kept: with friendsList types both, to and
			// from, the list ends up with one entry.
			if (re.getType() == RosterPacket.ItemType.both) {
				list.add(re);

			}

		}

	}
}
