/*
 * Keeps MainActivity's pager and the action bar tabs in step. Selecting or reselecting a tab moves
 * the pager to the tab's position, and the tab's String tag picks the title and active icon to
 * show, while unselecting puts back the plain icon. Selecting Chats also starts
 * GetChatsFromDBAsyncTask and sets isInboxFragment, which unselecting Chats clears.
 */
package com.meldarel.support_classes;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.meldarel.http_async_tasks.GetChatsFromDBAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;

public class TabChangedListener implements ActionBar.TabListener {
	
	private static final String TAG = "TabChangedListener";
	public static boolean isRequestFragment ;
	public static boolean isInboxFragment;
	Context c ;
	
	public TabChangedListener(Context context) {
		
		this.c = context ;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		// Relies on the tab order matching the pager's page order, since the tab index is used
		// directly as the page number.
		MainActivity.pager.setCurrentItem(tab.getPosition());
		 
		
		// Every tab needs a String tag: a null tag throws NullPointerException in a String switch,
		// and a tag of another type fails the cast.
		switch ((String) tab.getTag()) {
		case "Friends":
			
			break;
		case "Chats":
			
			break;
		// Only Rooms refreshes its title and icon when reselected; the other tags leave the
		// display as it is.
		case "Rooms":
			JoChatUtils.changeMainActivityTitle(c.getString(R.string.on_tab_selected_rooms_title)) ;
			tab.setIcon(R.drawable.rooms_active) ;
			break;
		case "Members":
			
			break;
		case "Requests":
			
			break;
		case "More":
			
			break;
		}
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		MainActivity.pager.setCurrentItem(tab.getPosition());
		 
		
		switch ((String) tab.getTag()) {
		case "Friends":
			JoChatUtils.changeMainActivityTitle(c.getString(R.string.on_tab_selected_contacts_title)) ;
			tab.setIcon(R.drawable.friends_active) ;
			break;
		case "Chats":
			JoChatUtils.changeMainActivityTitle(c.getString(R.string.on_tab_selected_chats_title)) ;
			tab.setIcon(R.drawable.chat_active) ;
			isInboxFragment = true ;
			// A new task is created on each selection because an AsyncTask instance can run only
			// once.
			GetChatsFromDBAsyncTask task = new GetChatsFromDBAsyncTask(c) ;
			task.execute(null, null, null) ;
			break;
		case "Rooms":
			JoChatUtils.changeMainActivityTitle(c.getString(R.string.on_tab_selected_rooms_title)) ;
			tab.setIcon(R.drawable.rooms_active) ;
			break;
		case "Members":
			JoChatUtils.changeMainActivityTitle(c.getString(R.string.on_tab_selected_members_title)) ;
			tab.setIcon(R.drawable.members_active) ;
			break;
		case "More":
			JoChatUtils.changeMainActivityTitle(c.getString(R.string.on_tab_selected_more_title)) ; 
			tab.setIcon(R.drawable.more_active) ;
			break;
		}
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		switch ((String) tab.getTag()) {
		case "Friends":
			tab.setIcon(R.drawable.friends) ;
			break;
		case "Chats":
			tab.setIcon(R.drawable.chat) ;
			// Chats and Rooms clear the menu when left, and no other tab does.
			MainActivity.clearMenu();
			isInboxFragment = false ;
			break;
		case "Rooms":
			tab.setIcon(R.drawable.rooms) ;
			MainActivity.clearMenu();
			break;
		case "Members":
			tab.setIcon(R.drawable.members) ;
			break;
		case "More":
			tab.setIcon(R.drawable.more) ; 
			break;
		}
		
		
		 
	}

}
