/*
 * Fetches the occupants of a multi-user chat room and fills the static RoomMembersActivity.list
 * with their Occupant objects. The constructor clears the list and refreshes the adapter, so the
 * old members vanish as soon as the task is created, before execute is called. doInBackground only
 * collects occupant addresses, and each one is resolved to an Occupant on the UI thread in
 * onPostExecute.
 */
package com.meldarel.http_async_tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.meldarel.iraqchat.RoomMembersActivity;

import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class GetMembersAsyncTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "GetMembersAsyncTask";
	MultiUserChat muc;
	List<String> occupants;
	ProgressDialog pd;

	public GetMembersAsyncTask(MultiUserChat muc){
		this.muc= muc;
		
			if(!RoomMembersActivity.list.isEmpty()){
				RoomMembersActivity.list.clear();
			}
			if(RoomMembersActivity.adapter!=null){
				RoomMembersActivity.adapter.notifyDataSetChanged();
			}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(Void... params) {
		occupants= muc.getOccupants();
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		for(String user: occupants){
			Occupant occupant= muc.getOccupant(user);
			RoomMembersActivity.list.add(occupant);
			if(RoomMembersActivity.adapter!=null){
				RoomMembersActivity.adapter.notifyDataSetChanged();
			}
		}
	}
}
