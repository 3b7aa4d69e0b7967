/*
 * Lists users near the device. onCreate binds the static data list to a NearbyMemebersAdapter and
 * shows an empty view when the list has no rows. Each getNearbyMembers call empties data,
 * refreshes the list and starts a GetNearbyUsersAsyncTask; it runs on every onResume and on the
 * refresh menu item. Because data and adapter are static, they outlive this activity, which is why
 * onBackPressed empties the list. Tapping a row reads the jid and name text views of that row and
 * opens the member's profile.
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

import com.meldarel.adapters.NearbyMemebersAdapter;
import com.meldarel.http_async_tasks.GetNearbyUsersAsyncTask;
import com.meldarel.iqchat.custom_provider.NearbyUsers;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;

public class NearbyActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	ListView list;
	public static NearbyMemebersAdapter adapter;
	private static final String TAG = "NearbyActivity";
	/**
	 * True between onStart and onStop.
	 */
	public static boolean isActive = false;

	/**
	 * Static, so rows from a previous visit remain until getNearbyMembers or onBackPressed clears
	 * them.
	 */
	public static ArrayList<NearbyUsers> data = new ArrayList<NearbyUsers>();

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
		setContentView(R.layout.activity_nearby);
		this.setTitle(R.string.nearby_members);

		list = (ListView) findViewById(R.id.list);

		View empty = findViewById(R.id.emptyView);
		list.setEmptyView(empty);

		// The adapter wraps the shared static list, so clearing data and calling
		// notifyDataSetChanged empties the visible rows.
		adapter = new NearbyMemebersAdapter(data);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_nearby_members, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = false;
		switch (item.getItemId()) {
		case R.id.refresh_nearby_members:
			res = true;
			getNearbyMembers();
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
		JoChatUtils.currentContext = this;
		// Fetches again on every resume, including a return from a profile opened by a row tap.
		getNearbyMembers();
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
	public void onBackPressed() {
		super.onBackPressed();

		// Emptied on leaving, so the next visit does not briefly show stale rows before the fetch.
		if (!data.isEmpty())
			data.clear();

		adapter.notifyDataSetChanged();

		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Values come from the row's own text views, not from data at pos.
		String jid = ((TextView) view.findViewById(R.id.jid)).getText()
				.toString();

		String name = ((TextView) view.findViewById(R.id.member_name)).getText()
				.toString();

		ActivitiesNavigation.showProfileActivity(name, jid);

	}

	private void getNearbyMembers() {

		if (!data.isEmpty())
			data.clear();

		// The adapter is notified right after the clear so the list view never holds rows that
		// data no longer has.
		adapter.notifyDataSetChanged();

		GetNearbyUsersAsyncTask task = new GetNearbyUsersAsyncTask();
		task.execute();

	}

}
