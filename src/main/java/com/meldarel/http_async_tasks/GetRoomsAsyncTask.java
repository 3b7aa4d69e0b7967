/*
 * Builds the chat-room list shown in RoomsFragment from two multi-user chat services, fetching VIP
 * rooms first and regular rooms second. onPreExecute empties the fragment's static list.
 * doInBackground asks each service for its hosted rooms, then requests each room's info and
 * collects Room objects in tempRooms. onPostExecute copies them into RoomsFragment.rooms, sorts
 * the list, refreshes the adapter and re-enables the menu item if one was given.
 */
package com.meldarel.http_async_tasks;

import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.tabs_fragments.RoomsFragment;
import com.meldarel.vo.Room;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class GetRoomsAsyncTask extends AsyncTask<String, Void, String>{
	protected static final String TAG = "GetRoomsAsyncTask";
	/**
	 * Filled on the worker thread; RoomsFragment.rooms itself is touched only in onPreExecute and
	 * onPostExecute.
	 */
	ArrayList<Room> tempRooms= new ArrayList<Room>();
	Collection<HostedRoom> hostedRooms = null;
	Object[] objRooms = {};
	MultiUserChat muc= null;
	HostedRoom hr;
	MenuItem item;

	public GetRoomsAsyncTask(MenuItem item){
		this.item= item;
	}	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(hostedRooms!=null){
			if(!hostedRooms.isEmpty()){
				hostedRooms.clear();
			}
		}
		if(RoomsFragment.rooms!=null){
			if(!RoomsFragment.rooms.isEmpty()){
				RoomsFragment.rooms.clear();
				// The adapter is notified only when something was removed, and ra must exist
				// whenever rooms is non-empty.
				RoomsFragment.ra.notifyDataSetChanged();
			}
		}
	}
	//running on a separate thread
	@Override
	protected String doInBackground(String... params) {
		try {
			// The nested finally runs the regular-room query even when the VIP query throws. If
			// both throw, the regular-room exception replaces the VIP one and is the one caught
			// below. Rooms gathered before a failure stay in tempRooms and are still shown.
			try {
				getHostedVipRooms();//add vip rooms
			} finally {
				getHostedRooms();//add regular rooms, also when the vip rooms failed
			}
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (SmackException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (XMPPException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (IOException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}

		return null;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		for(Room r: tempRooms){
			RoomsFragment.rooms.add(r);
		}
		// The displayed order comes from Room's comparison, not from the order in which rooms were
		// fetched.
		Collections.sort(RoomsFragment.rooms);
		RoomsFragment.ra.notifyDataSetChanged();
		
		if(item!=null){
			item.setEnabled(true);
		}
	}
	private void getHostedRooms() throws SmackException, IOException, XMPPException {
		// Makes one getRoomInfo request per room, so the run time grows with the number of rooms.
		// Each call overwrites hostedRooms and objRooms, and +"" turns the occupant count into the
		// string the Room constructor takes.
		hostedRooms = MultiUserChat.getHostedRooms(JoChatUtils.connection, JoChatUtils.currentContext.getString(R.string.group_chat_service_name));
		objRooms = hostedRooms.toArray();
		for (int i = 0; i < objRooms.length; i++) {
			hr = (HostedRoom) objRooms[i];
			RoomInfo info= MultiUserChat.getRoomInfo(JoChatUtils.connection,hr.getJid()); 
			Room m= new Room(hr.getName(),info.getDescription() , hr.getJid(), info.getOccupantsCount()+"");
			tempRooms.add(m);
		}
	}

	private void getHostedVipRooms() throws SmackException, IOException, XMPPException {
		hostedRooms = MultiUserChat.getHostedRooms(JoChatUtils.connection, JoChatUtils.currentContext.getString(R.string.group_chat_vip_service_name));
		objRooms = hostedRooms.toArray();
		for (int i = 0; i < objRooms.length; i++) {
			hr = (HostedRoom) objRooms[i];
			RoomInfo info= MultiUserChat.getRoomInfo(JoChatUtils.connection,hr.getJid()); 
			Room m= new Room(hr.getName(),info.getDescription() , hr.getJid(), info.getOccupantsCount()+"");
			tempRooms.add(m);
		}
	}
}
