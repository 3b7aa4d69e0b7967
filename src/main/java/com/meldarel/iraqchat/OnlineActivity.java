/*
 * Lists users that are online. onCreate binds the static data list to an OnlineMemebersAdapter
 * with an empty view. Each getOnlineUsers call clears data, refreshes the list and starts a
 * GetOnlineUsersAsyncTask. Fetches run in onStart and from the refresh menu item, so a resume
 * after a pause, without a stop, does not fetch again. Presence goes to available on resume and to
 * away when the user leaves. Tapping a row opens the profile named by the row's jid and name text
 * views.
 */
package com.meldarel.iraqchat;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.adapters.OnlineMemebersAdapter;
import com.meldarel.http_async_tasks.GetOnlineUsersAsyncTask;
import com.meldarel.iqchat.custom_provider.OnlineUsers;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;

public class OnlineActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	ListView list;
	public static OnlineMemebersAdapter adapter;
	private static final String TAG = "OnlineActivity";
	/**
	 * True between onStart and onStop.
	 */
	public static boolean isActive = false;

	/**
	 * Static, so the list and adapter outlive the activity; each fetch clears the list first.
	 */
	public static ArrayList<OnlineUsers> data = new ArrayList<OnlineUsers>();

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
		// The answer is shown only while this screen is the current one.
		JoChatUtils.currentContext = this;
		// Runs after currentContext is set, so the request starts with this screen registered.
		getOnlineUsers();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online);
		this.setTitle(R.string.online_members);

		list = (ListView) findViewById(R.id.list);

		View empty = findViewById(R.id.emptyView);
		list.setEmptyView(empty);

		// The adapter wraps the shared static list, so clearing it and notifying the adapter
		// empties the visible rows.
		adapter = new OnlineMemebersAdapter(data);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish follows the default back handling; unlike NearbyActivity, data is not cleared
		// here but at the next fetch.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_online_members, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = false;
		switch (item.getItemId()) {
		case R.id.refresh_online_members:
			res = true;
			getOnlineUsers();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		// Set again here as well as in onStart, so returning from another screen without a stop
		// re-registers this one.
		JoChatUtils.currentContext = this;
		try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Runs when the user is about to go home or recent apps. It got called
		// when the home button is pressed, not when the app starts in the first
		// time.
		try {
			JoChatUtils.sendAwayPresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Values come from the tapped row's text views, not from data at pos.
		String jid = ((TextView) view.findViewById(R.id.jid)).getText()
				.toString();

		String name = ((TextView) view.findViewById(R.id.member_name)).getText()
				.toString();

		ActivitiesNavigation.showProfileActivity(name, jid);

	}

	private void getOnlineUsers() {

		if (!data.isEmpty())
			data.clear();

		// Notified right after the clear so the list view never shows rows that data no longer
		// holds.
		adapter.notifyDataSetChanged();

		GetOnlineUsersAsyncTask task = new GetOnlineUsersAsyncTask();
		task.execute();

	}

}
