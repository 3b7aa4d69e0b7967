/*
 * Joins an XMPP multi-user chat room off the UI thread under the nickname stored in SettingsVO,
 * with a progress dialog shown meanwhile. Success is judged in onPostExecute by asking
 * muc.isJoined(), not by the outcome of join, so every error path ends in the same check. On
 * success the shared JoChatUtils room state is set and RoomChatActivity is refreshed; otherwise
 * the user is sent back to the main activity.
 */
package com.meldarel.http_async_tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.iraqchat.RoomChatActivity;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class JoinRoomAsyncTask extends AsyncTask<Void, Void, Void> 
{
	ProgressDialog pd;
	MultiUserChat muc;
	String roomId;

	
	/**
	 * roomId is only held here; it is copied into JoChatUtils.roomID only after the join is
	 * confirmed.
	 */
	public JoinRoomAsyncTask(MultiUserChat muc , String roomId)
	{
		this.roomId = roomId;
		this.muc = muc;
	}
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		pd = JoChatUtils.showGeneralProgressDialog(JoChatUtils.currentContext.getString(R.string.processing) , 
				JoChatUtils.currentContext.getString(R.string.please_wait), true);
	}
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		// AsyncTask does not call onPostExecute after cancellation, so returning to the main
		// activity here is the only exit for a cancelled join.
		ActivitiesNavigation.showMainActivity();
	}
	@Override
	protected Void doInBackground(Void... params) 
	{
		try 
		{
			// Both caught exception types show the same toast and fall through to return null, so
			// onPostExecute learns of a failure only through muc.isJoined().
			muc.join(SettingsVO.getInstance(JoChatUtils.currentContext).getNickname());
		} catch (SmackException e) 
		{
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (XMPPException e) 
		{
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}
		return null;
	}
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		if(muc.isJoined())
		{
			// The shared room state is written before the RoomChatActivity calls run.
			JoChatUtils.roomID = roomId;
			JoChatUtils.inRoom = true;
			JoChatUtils.dismissDialog(pd);
			RoomChatActivity.addMeAsJoinedTheRoom();
			RoomChatActivity.updateOccupentsCount();
			RoomChatActivity.requestVCards();
			
		}else
		{
			JoChatUtils.dismissDialog(pd);
			ActivitiesNavigation.showMainActivity();
		}
	
		
		
	}

}
