/*
 * Loads all inbox records from the local database on a worker thread, then replaces the contents
 * of the static ChatsFragment.data list on the UI thread. The list is cleared before refilling, so
 * repeated runs do not duplicate entries. The adapter is notified only when ChatsFragment has
 * already created it.
 */
package com.meldarel.http_async_tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.tabs_fragments.ChatsFragment;
import com.meldarel.vo.InboxTabRecord;

import java.util.ArrayList;

public class GetChatsFromDBAsyncTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "GetChatsFromDBAsyncTask";
	ArrayList<InboxTabRecord> allRecords;
	Context c;

	public GetChatsFromDBAsyncTask(Context c){
		this.c= c;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		allRecords= InboxTabDataSource.getInstance(JoChatUtils.appContext).getAllRecords();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(!ChatsFragment.data.isEmpty()){
			ChatsFragment.data.clear();
		}
		for(InboxTabRecord itr: allRecords){
			ChatsFragment.data.add(itr);
		}
		if(ChatsFragment.adapter!=null){
			ChatsFragment.adapter.notifyDataSetChanged();
		}
		
	}
}
