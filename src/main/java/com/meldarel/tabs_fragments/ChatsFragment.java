/*
 * Shows the inbox tab: a list of conversation records that opens a private chat on tap and offers
 * history actions on long press. The records live in a static list wrapped by a static adapter,
 * and GetChatsFromDBAsyncTask reloads them on resume, from updateList and after each delete.
 * onResume sets the shared TabChangedListener.isInboxFragment flag only when the chats tab is the
 * selected one, and onPause always clears it. Both click handlers read the row's jid, nickname and
 * resource back from the TextViews of the clicked row view rather than from data.
 */
package com.meldarel.tabs_fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.adapters.ChatsAdapter;
import com.meldarel.http_async_tasks.GetChatsFromDBAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PresenceRequests;
import com.meldarel.support_classes.TabChangedListener;
import com.meldarel.vo.InboxTabRecord;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class ChatsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final static String TAG = "ChatsFragment";




	/**
	 * Static, so the records outlive the fragment's view and are shared by every instance of the
	 * fragment.
	 */
	public static ArrayList<InboxTabRecord> data = new ArrayList<InboxTabRecord>();
	public static ChatsAdapter adapter = new ChatsAdapter(data);
	ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chats, container, false);
		list = (ListView)v.findViewById(R.id.chats_list);
		View emptyView = v.findViewById(R.id.emptyView);
		// The empty view is shown in place of the list while the adapter has no rows.
		list.setEmptyView(emptyView);
		// Replaces the static adapter with one over the same static list, so after each view
		// creation the static field refers to the adapter on the newest ListView.
		adapter = new ChatsAdapter(data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		return v;
	}




	@Override
	public void onPause() {
		super.onPause();
		// Cleared whenever the fragment pauses, whichever tab is selected, so the flag is true
		// only between a resume with the chats tab selected and the next pause.
		TabChangedListener.isInboxFragment = false;
		JoChatUtils.recycleBitmap();
		
	}
	/**
	 * Static, so it can be called without a fragment instance; it uses JoChatUtils.currentContext
	 * instead of this fragment's activity.
	 */
	public static void updateList(){
		 new GetChatsFromDBAsyncTask(JoChatUtils.currentContext).execute(null, null, null);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// In front again when its tab is the one selected.
		TabChangedListener.isInboxFragment = getString(R.string.tab_name_chats).equals(MainActivity.actionBar.getSelectedTab().getTag());

		 NotificationManager notificationManager = 
	                (NotificationManager) JoChatUtils.currentContext.getSystemService(
	                        Context.NOTIFICATION_SERVICE);
	        // Cancels the notification posted with id 0, so bringing the inbox to the front
	        // dismisses it.
	        notificationManager.cancel(0);
	        new GetChatsFromDBAsyncTask(JoChatUtils.currentContext).execute(null, null, null);
	
		
	    
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		
		// position and id are not used; the row's own views are the only source of the jid,
		// resource and nickname.
		String jid = ((TextView)view.findViewById(R.id.jid)).getText().toString();
		String resource = ((TextView)view.findViewById(R.id.resource)).getText().toString();
		String nickname = ((TextView)view.findViewById(R.id.chatter_name)).getText().toString();
		
		// Updates the inbox record's read state for this jid before the chat screen opens.
		InboxTabDataSource.getInstance(JoChatUtils.appContext).updateMsgAsRead(jid, false);
		ActivitiesNavigation.showPrivateChatActivity(jid, nickname, resource);
	}





	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Final so the anonymous dialog listener below can read them after this method returns.
		final String chatterNickname = ((TextView)view.findViewById(R.id.chatter_name)).getText().toString();
		final String chatterJid = ((TextView)view.findViewById(R.id.jid)).getText().toString();
		
		String[] optionsItems = getResources().getStringArray(R.array.chat_options_array);
		AlertDialog.Builder builder = new AlertDialog.Builder(JoChatUtils.currentContext);
		builder.setTitle(chatterNickname)
		
		
		.setItems(optionsItems, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// item is the index of the tapped entry in chat_options_array; only indexes 0 and
				// 1 do anything, and any other index is ignored.
				switch (item) {
				case 0:
				
					Log.i("clear history",chatterNickname+" "+chatterJid);
					
					// Deletes the stored private messages first, then the inbox record, then
					// reloads the list so the row disappears.
					PrivateMsgsDataSource.getInstance(JoChatUtils.appContext).deleteJidPrivateMessagesHistory(chatterJid);
					InboxTabDataSource.getInstance(JoChatUtils.appContext).deleteInboxConversationRecord(chatterJid);
					
					new GetChatsFromDBAsyncTask(JoChatUtils.currentContext).execute();
					
					break;
				case 1:
				
					Log.i("clear history and remove friend",chatterNickname+" "+chatterJid);
					
					PrivateMsgsDataSource.getInstance(JoChatUtils.appContext).deleteJidPrivateMessagesHistory(chatterJid);
					InboxTabDataSource.getInstance(JoChatUtils.appContext).deleteInboxConversationRecord(chatterJid);
					
					// Failures from removeFriend are only logged; the local history is already
					// deleted by this point, so the list is still reloaded.
					try {
						PresenceRequests.removeFriend(chatterJid);
					} catch (SmackException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XMPPException e) {
						e.printStackTrace();
					}
					
					
					new GetChatsFromDBAsyncTask(JoChatUtils.currentContext).execute();
					
					break;

				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
		
		
		// Returning true consumes the long press.
		return true;
	}

}
