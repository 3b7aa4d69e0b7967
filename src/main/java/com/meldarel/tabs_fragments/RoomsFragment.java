/*
 * Shows the chat room list and opens a room chat on tap. Rooms are fetched by GetRoomsAsyncTask
 * only while the connection is authenticated, and the static getRooms flag limits the automatic
 * fetch to the first resume after the flag is set. A room whose id contains the vip_conference
 * string opens only when JoChatUtils.suState is "1"; when it is "0", the subscription dialog is
 * shown instead.
 */
package com.meldarel.tabs_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.adapters.RoomAdapter;
import com.meldarel.http_async_tasks.GetRoomsAsyncTask;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.vo.Room;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final static String TAG = "RoomsFragment";
	/* Local references. */

	ListView list = null;
	HostedRoom hr;
	Collection<HostedRoom> hostedRooms = null;
	Runnable mStatusChecker;
	
	/**
	 * Static, so the room list and adapter outlive the view and can be reached without an
	 * instance.
	 */
	public static ArrayList<Room> rooms = new ArrayList<Room>();
	public static RoomAdapter ra = null;

	Object[] objRooms = new Object[] {};
	
	MultiUserChat muc = null;

	/**
	 * Starts true so the first resume fetches rooms; onResume clears it afterwards.
	 */
	public static boolean getRooms = true;

	/**
	 * Static, so it can run without a fragment; the menu item is handed to the task, and onResume
	 * passes null. When not authenticated it does nothing.
	 */
	public static void getRooms(MenuItem item) {
		
		
		
		if(JoChatUtils.connection.isAuthenticated()){
			
				new GetRoomsAsyncTask(item).execute();
			
		
		
		}	
	}

	

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "on resume");
		if (getRooms) {
			getRooms(null);
			// Cleared even when the fetch was skipped for lack of authentication, so later resumes
			// do not retry unless the flag is set true again.
			getRooms = false;
		}

		
	}

	@Override
	public void onPause() {
		super.onPause();
		JoChatUtils.recycleBitmap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "create room fragment");
		View v = inflater.inflate(R.layout.fragment_room, container, false);
		View emptyView = v.findViewById(R.id.emptyView);
		
		list = (ListView) v.findViewById(R.id.rooms_list);
		list.setEmptyView(emptyView);
		list.setOnItemClickListener(this);

		// Replaces the static adapter on each view creation, wrapping the same static rooms list.
		ra = new RoomAdapter(getActivity(),
				R.layout.rooms_list_custom_item, rooms);
		list.setAdapter(ra);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		String roomId = ((TextView)view.findViewById(R.id.room_id)).getText().toString();
		String roomName = ((TextView)view.findViewById(R.id.room_name)).getText().toString();
		
		
		
		// Both branches apply the same rule, so the outcome does not depend on JoChatUtils.inRoom.
		if(!JoChatUtils.inRoom){
			
			if(roomId.contains(getActivity().getString(R.string.vip_conference))){
				// Any suState other than "0" or "1" makes a tap on a VIP room do nothing.
				if(JoChatUtils.suState.equals("0"))
				{
					ProcessBilling.getInstance(false).showSuperUserSubDialog(getActivity());
				}
				else if(JoChatUtils.suState.equals("1"))
				{
					ActivitiesNavigation.showRoomChatActivity(roomId, roomName);
				}
			}else{
				ActivitiesNavigation.showRoomChatActivity(roomId, roomName);
			}
		}else{
			if(roomId.contains(getActivity().getString(R.string.vip_conference))){
				if(JoChatUtils.suState.equals("0"))
				{
					ProcessBilling.getInstance(false).showSuperUserSubDialog(getActivity());
				}
				else if(JoChatUtils.suState.equals("1"))
				{
					ActivitiesNavigation.showRoomChatActivity(roomId, roomName);
				}
			}else{
				ActivitiesNavigation.showRoomChatActivity(roomId, roomName);
			}
		}
	}
}
