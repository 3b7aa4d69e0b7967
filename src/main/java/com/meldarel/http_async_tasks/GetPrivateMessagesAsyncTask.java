/*
 * Reads the stored private messages for one jid from the local database and shows them in
 * PrivateChatActivity by replacing its static data list. If a Message was passed in,
 * PrivateChatActivity.sendMessage is called only after the list has been rebuilt and the adapter
 * notified. The adapter must already exist when the task completes.
 */
package com.meldarel.http_async_tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.PrivateMessage;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;

public class GetPrivateMessagesAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GetPrivateMessagesAsyncTask";
	/**
	 * Static, so constructing a new task replaces the context that every instance sees.
	 */
	public static Context c;
	ArrayList<PrivateMessage> list;
	String jid;
	Message message;

	public GetPrivateMessagesAsyncTask(String jid, Context c, Message message) {
		GetPrivateMessagesAsyncTask.c = c;
		this.jid = jid;
		this.message = message;
	}

	
	@Override
	protected Void doInBackground(Void... params) {
		list = getMessages();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!PrivateChatActivity.data.isEmpty()) {
			PrivateChatActivity.data.clear();
		}
		for (PrivateMessage msg : list) {
			PrivateChatActivity.data.add(msg);
		}
		PrivateChatActivity.adapter.notifyDataSetChanged();

		if (message != null) {
			PrivateChatActivity.sendMessage(message);
		}
	}

	private ArrayList<PrivateMessage> getMessages() {
		return PrivateMsgsDataSource.getInstance(JoChatUtils.appContext)
				.getAllMessages(jid);
	}
}
