/*
 * Inflates the members tab layout without binding a list. On pause it calls
 * JoChatUtils.recycleBitmap like the other tabs, and on resume it only logs.
 */
package com.meldarel.tabs_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldarel.adapters.OnlineMemebersAdapter;
import com.meldarel.iqchat.custom_provider.OnlineUsers;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;

import java.util.ArrayList;

public class MembersFragment extends Fragment  {

	private final static String TAG = "MembersFragment";
	
	/**
	 * Static, so the list is shared by every instance of the fragment and kept across view
	 * recreation.
	 */
	public static ArrayList<OnlineUsers> data = new ArrayList<OnlineUsers>();
	public static OnlineMemebersAdapter adapter;
	ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_members, container, false);
		return v;
	}
	@Override
	public void onPause() {
		super.onPause();
		JoChatUtils.recycleBitmap();
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.i(TAG, "on resume");
		
	}


	

}
