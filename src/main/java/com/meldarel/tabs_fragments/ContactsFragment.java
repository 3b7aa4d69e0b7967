/*
 * Lists the roster entries whose subscription type is both and opens a private chat with the
 * tapped one. onResume starts GetRosterAsyncTask, and the static updateList rebuilds data from
 * MainActivity.friendsList, skipping every other subscription type. The adapter is notified only
 * once a view has created it, and the chat resource for a contact comes from the inbox store.
 */
package com.meldarel.tabs_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.adapters.ContactsListViewAdapter;
import com.meldarel.http_async_tasks.GetRosterAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;

public class ContactsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private final static String TAG = "ContactsFragment";

	/**
	 * Static so the static updateList can reach the list contents and adapter without a fragment
	 * instance.
	 */
	public static ListView list;
	public static ArrayList<RosterEntry> data = new ArrayList<RosterEntry>();
	public static ContactsListViewAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contacts, container, false);
		list = (ListView) v.findViewById(R.id.list);
		View emptyView = v.findViewById(R.id.emptyView);
		list.setEmptyView(emptyView);
		// The adapter is created only here, so it stays null until the first view is created.
		adapter = new ContactsListViewAdapter(data);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		JoChatUtils.recycleBitmap();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "on resume");

		new GetRosterAsyncTask(getActivity().getApplicationContext())
				.execute();

	}

	public static void updateList() {
		Log.i(TAG, "updating requests fragment");
		Collection<RosterEntry> values = MainActivity.friendsList.values();
		// Cleared before refilling so repeated updates do not duplicate entries.
		if(!data.isEmpty()) data.clear();

		for(RosterEntry re : values){
			// Only mutual subscriptions are kept; an entry of type to or from is skipped.
			if(re.getType() == RosterPacket.ItemType.both)
			   data.add(re);
		}
		
		// Guards the call made before onCreateView, when the adapter is still null; data is still
		// refilled and shows once the adapter is built on it.
		if(adapter != null)
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		String jid = ((TextView)view.findViewById(R.id.jid)).getText().toString();
		String nickname = ((TextView)view.findViewById(R.id.member_name)).getText().toString();
		
		// The contact row carries no resource, so the one stored for this jid in the inbox data
		// source is used.
		String resource = InboxTabDataSource.getInstance(JoChatUtils.appContext).getResource(jid);
		ActivitiesNavigation.showPrivateChatActivity(jid, nickname, resource);
		
	}
}
