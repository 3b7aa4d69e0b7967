/*
 * Shows roster entries of subscription type to as pending requests and handles accepting or
 * rejecting one by jid. updateList rebuilds the static list from MainActivity.friendsList.
 * onResume starts GetRosterAsyncTask to reload the roster. acceptRequest and rejectRequest act
 * only while the connection is up, reloading the roster after the presence call. When that call
 * throws, they rebuild the list from friendsList.
 */
package com.meldarel.tabs_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldarel.adapters.RequestsAdapter;
import com.meldarel.http_async_tasks.GetRosterAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PresenceRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;

public class RequestsFragment extends Fragment {

	private final static String TAG = "RequestsFragment";

	ListView list;
	public static ArrayList<RosterEntry> data = new ArrayList<RosterEntry>();
	/**
	 * Built at class load so updateList, which notifies without a null check, has an adapter even
	 * before any view exists.
	 */
	public static RequestsAdapter adapter = new RequestsAdapter(data);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_requests, container, false);
		list = (ListView) v.findViewById(R.id.list);
		View emptyView = v.findViewById(R.id.emptyView);
		list.setEmptyView(emptyView);
		// Replaced with an adapter over the same static list so the one notified by updateList is
		// the one attached to the current ListView.
		adapter = new RequestsAdapter(data);
		list.setAdapter(adapter);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		JoChatUtils.recycleBitmap();
	}

	public static void updateList() {
		Log.i(TAG, "updating requests fragment");
		Collection<RosterEntry> values = MainActivity.friendsList.values();
		if(!data.isEmpty()) data.clear();

		for(RosterEntry re : values){
			// Keeps only entries of type to; one of type both, for example, belongs to the
			// contacts tab instead.
			if(re.getType() == RosterPacket.ItemType.to)
			   data.add(re);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "on resume");

		new GetRosterAsyncTask(getActivity().getApplicationContext())
				.execute();

	}

	/**
	 * When the connection is down nothing happens, not even a list update; otherwise the friend is
	 * added and the roster reloaded.
	 */
	public void acceptRequest(String jid) {
		
		try {
			if (JoChatUtils.connection.isConnected())
			{
				PresenceRequests.addFriend(jid);
				// A roster reload failure is only logged and does not rebuild the list.
				try {
					JoChatUtils.connection.getRoster().reload();
				} catch (SmackException.NotLoggedInException e) {
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		} catch (SmackException.NotConnectedException e) {
			// NotConnectedException is caught before its superclass SmackException, as Java
			// requires; either way the list is rebuilt from the cached friendsList.
			updateList();
			e.printStackTrace();
		} catch (SmackException e) {
			updateList();
			e.printStackTrace();
		} catch (IOException e) {
			updateList();
			e.printStackTrace();
		} catch (XMPPException e) {
			updateList();
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as acceptRequest, with removeFriend in place of addFriend.
	 */
	public void rejectRequest(String jid) {
		try {
			if (JoChatUtils.connection.isConnected())
			{
				PresenceRequests.removeFriend(jid);
				try {
					JoChatUtils.connection.getRoster().reload();
				} catch (SmackException.NotLoggedInException e) {
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		} catch (SmackException.NotConnectedException e) {
			updateList();
			e.printStackTrace();
		} catch (SmackException e) {
			updateList();
			e.printStackTrace();
		} catch (IOException e) {
			updateList();
			e.printStackTrace();
		} catch (XMPPException e) {
			updateList();
			e.printStackTrace();
		}
	}
}
