/*
 * Lists the occupants of the room held by RoomChatActivity.muc and opens a user's profile on tap.
 * The static list is shared with the adapter. onResume starts a GetMembersAsyncTask for the room,
 * and onPause empties the list, so each visit starts empty.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldarel.adapters.RoomMembersGridAdapter;
import com.meldarel.http_async_tasks.GetMembersAsyncTask;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.Occupant;

public class RoomMembersActivity extends Activity implements
		AdapterView.OnItemClickListener {

	public static boolean isActive = false;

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

	/**
	 * Public and static so other code can fill it. The adapter holds this same object, so changes
	 * appear after notifyDataSetChanged.
	 */
	public static ArrayList<Occupant> list = new ArrayList<Occupant>();
	ListView lv;
	public static RoomMembersGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_members);
		setTitle(R.string.room_members);
		lv = (ListView) findViewById(R.id.list);
		adapter = new RoomMembersGridAdapter(RoomMembersActivity.this, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
		// Clearing on pause drops stale members before the next resume reloads them.
		list.clear();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The shared bitmap is released before the activity finishes.
		JoChatUtils.recycleBitmap();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

		JoChatUtils.currentContext = RoomMembersActivity.this;

		new GetMembersAsyncTask(RoomChatActivity.muc).execute(null, null, null);
		try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			JoChatUtils.sendAwayPresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	private static final String TAG = "RoomMembersActivity";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes list directly, which is valid because the adapter was built on this
		// same list.
		Occupant occupant = list.get(position);
		Log.i(TAG, "info " + occupant.getNick() + " " + occupant.getJid());
		ActivitiesNavigation.showProfileActivity(occupant.getNick(),
				occupant.getJid());
	}
}
