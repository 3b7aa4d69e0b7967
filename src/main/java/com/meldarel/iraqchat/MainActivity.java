/*
 * Shows the app's main tabbed screen. onCreate builds six fragments and their titles and gives
 * them to a PagerAdapter on the ViewPager, then adds six action bar tabs in the same order. After
 * that, onPageSelected selects the tab at the swiped position and swaps the options menu by the
 * tab's tag. Many fields are public static, so any class can reach the pager, action bar, menu and
 * shared lists without a reference to this activity. Lifecycle callbacks toggle isActive and send
 * available or away presence through JoChatUtils. GPS checks and the location settings round trip
 * decide when the device location is fetched.
 */
package com.meldarel.iraqchat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.meldarel.http_async_tasks.GetOnlineUsersAsyncTask;
import com.meldarel.http_async_tasks.GetRosterAsyncTask;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.support_classes.TabChangedListener;
import com.meldarel.tabs_fragments.ChatsFragment;
import com.meldarel.tabs_fragments.ContactsFragment;
import com.meldarel.tabs_fragments.MembersFragment;
import com.meldarel.tabs_fragments.MoreFragment;
import com.meldarel.tabs_fragments.RequestsFragment;
import com.meldarel.tabs_fragments.RoomsFragment;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * Main tabbed screen with six pages: rooms, members, chats, contacts, more, requests. Each has one
 * fragment and one action bar tab at the same index, so a pager position and a tab index always
 * refer to the same page.
 */
public class MainActivity extends ActionBarActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Assigned in onCreate and stays null until it runs; onResume and onPageSelected read these
	 * static copies rather than instance fields.
	 */
	public static ViewPager pager = null;
	public static ActionBar actionBar = null;
	/**
	 * These static collections start empty and belong to the class, not to one activity instance,
	 * so their contents survive the activity being recreated.
	 */
	public static HashMap<String, RosterEntry> friendsList = new HashMap<String, RosterEntry>();
	public static HashMap<String, Bitmap> bitmapsTempStorage = new HashMap<String, Bitmap>();
	public static final String TAG = "MainActivity";
	/**
	 * True from onStart until onPause or onStop clears it.
	 */
	public static boolean isActive = false;
	ArrayList<Fragment> fragmentList = null;
	ArrayList<String> fragmentListTitles = null;
	/**
	 * Captured in onCreateOptionsMenu. The static menu helpers below inflate into m, which is null
	 * until the menu is first created; clearMenu and onPageSelected check it before use.
	 */
	public static MenuInflater menuInflater;
	public static Menu m;
	public static LocationManager locationManager;
	/**
	 * Request code for the location settings screen that showGPSDisabledAlertToUser opens;
	 * onActivityResult matches on it.
	 */
	public static final int ENABLE_GPS_REQUEST_CODE = 5000;
	public static ArrayList<PrivacyItem> blockedUsers = new ArrayList<PrivacyItem>();

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult( " + requestCode + "," + resultCode + ","
				+ data);

		// Request 10001 is handled only when the result is RESULT_OK. ProcessBilling is asked
		// whether the result belongs to in-app billing, and only a result it does not claim goes
		// to super.
		if (requestCode == 10001) {
			if (resultCode == RESULT_OK) {

				if (!ProcessBilling.isItInAppBillingRelatedResult(requestCode,
						resultCode, data))
					super.onActivityResult(requestCode, resultCode, data);
				else {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
		} else if (requestCode == ENABLE_GPS_REQUEST_CODE) {
			// Back from the location settings screen, opened by showGPSDisabledAlertToUser, which
			// always answers "cancelled": the location is fetched.
			Log.e(TAG,"getting location");
			JoChatUtils.getMyLocation(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Registered first so JoChatUtils holds this instance before any fragment or tab is
		// created below.
		JoChatUtils.mainActivity = this;
		pager = (ViewPager) findViewById(R.id.pager);
		actionBar = getSupportActionBar();
		// Tab navigation mode is set before initTabs adds tabs to the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Must run before the adapter is built: intiFragments also fills fragmentListTitles, which
		// the PagerAdapter constructor receives.
		fragmentList = intiFragments();
		FragmentManager fm = getSupportFragmentManager();

		pager.setAdapter(new PagerAdapter(fm, fragmentList, fragmentListTitles));

		// Tabs are added after the adapter in the same order as the fragments, so tab i and page i
		// name the same screen.
		initTabs();

		// Attached once the tabs exist, because onPageSelected selects a tab by the page position.
		pager.setOnPageChangeListener(this);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The location is fetched at startup only when the GPS provider is on. Otherwise it waits
		// for the settings round trip started from showNearbyMembers.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			JoChatUtils.getMyLocation(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Runs when the user is about to go home or recent apps. It got called
		// when the home button is pressed, not when the app starts in the first
		// time.
		try {
			// A NotConnectedException is only printed, and super still runs.
			JoChatUtils.sendAwayPresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cleared after the default back handling has run.
		JoChatUtils.showMainActivity = false;

	}

	@Override
	protected void onPause() {
		super.onPause();

		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
		Log.i(TAG, "on pause");
		// Also cleared here, so a paused but still visible screen reads as inactive.
		isActive = false;

	}

	/**
	 * Adds the six tabs in the order used by intiFragments. Each tag is the same string as its
	 * page title, and onPageSelected compares that tag to choose the menu. Contacts and requests
	 * share one icon, and each tab gets its own TabChangedListener built on the application
	 * context.
	 */
	private void initTabs() {

		actionBar
				.addTab(actionBar
						.newTab()
						.setIcon(R.drawable.rooms)
						.setTag(getString(R.string.tab_name_rooms))
						.setTabListener(
								new TabChangedListener(getApplicationContext())));

		actionBar
				.addTab(actionBar
						.newTab()
						.setIcon(R.drawable.members)
						.setTag(getString(R.string.tab_name_members))
						.setTabListener(
								new TabChangedListener(getApplicationContext())));

		actionBar
				.addTab(actionBar
						.newTab()
						.setIcon(R.drawable.chat)
						.setTag(getString(R.string.tab_name_chats))
						.setTabListener(
								new TabChangedListener(getApplicationContext())));

		actionBar
				.addTab(actionBar
						.newTab()
						.setIcon(R.drawable.friends)
						.setTag(getString(R.string.tab_name_contacts))
						.setTabListener(
								new TabChangedListener(getApplicationContext())));

		actionBar
				.addTab(actionBar
						.newTab()
						.setIcon(R.drawable.more)
						.setTag(getString(R.string.tab_name_more))
						.setTabListener(
								new TabChangedListener(getApplicationContext())));

		actionBar
				.addTab(actionBar
						.newTab()
						.setIcon(R.drawable.friends)
						.setTag(getString(R.string.tab_name_requests))
						.setTabListener(
								new TabChangedListener(getApplicationContext())));

	}

	/**
	 * Builds the fragments and fragmentListTitles in the same order: rooms, members, chats,
	 * contacts, more, requests. Both lists must stay aligned index for index with the tabs.
	 */
	private ArrayList<Fragment> intiFragments() {

		ArrayList<Fragment> list = new ArrayList<Fragment>();
		fragmentListTitles = new ArrayList<String>();

		RoomsFragment roomsFragment = new RoomsFragment();

		fragmentListTitles.add(getString(R.string.tab_name_rooms));

		MembersFragment membersFragment = new MembersFragment();
		fragmentListTitles.add(getString(R.string.tab_name_members));

		ChatsFragment chatsFragment = new ChatsFragment();
		fragmentListTitles.add(getString(R.string.tab_name_chats));

		ContactsFragment contactsFragment = new ContactsFragment();
		fragmentListTitles.add(getString(R.string.tab_name_contacts));

		MoreFragment moreFragment = new MoreFragment();
		fragmentListTitles.add(getString(R.string.tab_name_more));

		RequestsFragment requestsFragment = new RequestsFragment();
		fragmentListTitles.add(getString(R.string.tab_name_requests));

		// Fragments are added after all titles, in the same order, so index i in both lists names
		// one page. For example, index 2 is chats, which onResume opens with setCurrentItem(2).
		list.add(roomsFragment);
		list.add(membersFragment);
		list.add(chatsFragment);
		list.add(contactsFragment);
		list.add(moreFragment);
		list.add(requestsFragment);

		return list;

	}

	/**
	 * Takes a View so it can act as a click handler; the view is not read. The same holds for the
	 * other View-taking methods here.
	 */
	public void editProfile(View view) {

		ActivitiesNavigation.showEditProfile();
	}

	public void openSettings(View view) {
		ActivitiesNavigation.showSettings();
	}

	public void aboutUs(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://www.chatapp.example"));
		startActivity(browserIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		// Refreshed on every resume so JoChatUtils points at the current instance, even after the
		// activity has been recreated.
		JoChatUtils.currentContext = this;
		JoChatUtils.mainActivity = this;
		try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		
		// update roster when opening mainactivity
		GetRosterAsyncTask task = new GetRosterAsyncTask(getApplicationContext());
		task.execute();

		// if the user accepted to go to chat tab when pressing on new chat
		// notification
		String action = MainActivity.this.getIntent().getAction();
		// Action "0" marks the notification case. After switching to page 2 (chats), the action is
		// set to null so a later resume of the same intent does not jump again.
		if (action != null && action.equals("0")) {
			MainActivity.pager.setCurrentItem(2);
			MainActivity.this.getIntent().setAction(null);
		}

		if (JoChatUtils.recreatMainActivity) {
			// One-shot flag: it is reset before resetScreen runs, so the reset happens once per
			// request.
			JoChatUtils.recreatMainActivity = false;
			JoChatUtils.resetScreen(this);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.i(TAG, "onPrepareOptionsMenu");
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		menuInflater = getMenuInflater();
		m = menu;
		// Starts with the refresh rooms menu, matching page 0, rooms.
		menuInflater.inflate(R.menu.refresh_rooms, menu);
		Log.i(TAG, "done ");
		return true;
	}

	/**
	 * Inflates into the saved menu, adding to whatever items it already holds, so callers clear it
	 * first, as onPageSelected does.
	 */
	public static void putMsgIcon() {
		menuInflater.inflate(R.menu.main, m);
	}

	public static void showRefreshRooms() {
		menuInflater.inflate(R.menu.refresh_rooms, m);
	}

	public static void clearMenu() {
		if (m != null)
			m.clear();
	}

	public void showOnlineMembers(View view) {
		ActivitiesNavigation.showOlineActivity();
	}

	public void showNearbyMembers(View view) {
		// With GPS on, the nearby screen opens directly. Otherwise the dialog offers the location
		// settings, and the location is fetched when onActivityResult gets ENABLE_GPS_REQUEST_CODE
		// back.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			ActivitiesNavigation.showNearbyActivity();
		else
			showGPSDisabledAlertToUser();
	}
	
	private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.enable_gps))
        .setCancelable(true)
        .setPositiveButton(getString(R.string.goto_settings_page_to_enable_gps),
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Started for a result so that returning from settings reaches onActivityResult
                // with ENABLE_GPS_REQUEST_CODE.
                startActivityForResult(callGPSSettingIntent, ENABLE_GPS_REQUEST_CODE);
                Log.i(TAG,"startactivity for result");
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                // The negative button and the back key both just dismiss the dialog
                // (setCancelable(true)), and no location is fetched.
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

	public void showSearchMembers(View view) {
		ActivitiesNavigation.showSearchActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.new_msg: {
			ActivitiesNavigation.showContactsActivity();
			res = true;
			break;
		}

		case R.id.refresh_rooms: {
			// getRooms receives the menu item. The item is disabled right after the call, so
			// repeat taps do nothing until it is enabled again.
			RoomsFragment.getRooms(item);
			item.setEnabled(false);
			res = true;
			break;
		}
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// Page position and tab index match, so position 2 selects tab 2, whose tag is the chats
		// title.
		actionBar.setSelectedNavigationItem(position);

		String tabTag = MainActivity.actionBar.getSelectedTab().getTag()
				.toString();
		Log.i(TAG, "onpage selected " + tabTag);
		// The rooms tab replaces the menu with refresh rooms, but only once both the menu and the
		// inflater exist. The chats tab swaps in the main menu. Any other tab leaves the current
		// menu in place.
		if (tabTag.equals(this.getString(R.string.tab_name_rooms))) {
			if (MainActivity.m != null
					&& MainActivity.menuInflater != null) {
				MainActivity.m.clear();
				MainActivity.showRefreshRooms();
			}
		} else if (tabTag.equals(this.getString(R.string.tab_name_chats))
				&& MainActivity.m != null) {
			MainActivity.m.clear();

			NotificationManager notificationManager = (NotificationManager) JoChatUtils.currentContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Cancels the notification with id 0 through JoChatUtils.currentContext, not this
			// activity.
			notificationManager.cancel(0);

			MainActivity.putMsgIcon();
		}

	}

	public void sendCustomIq(View view) {
		// Starts the online users request without opening OnlineActivity.
		GetOnlineUsersAsyncTask task = new GetOnlineUsersAsyncTask();
		task.execute();
	}

	public void leaveRoom(View v) {
		RoomChatActivity.getInstance().leaveRoom();
		// Passes null because no menu item is involved, after leaving through the RoomChatActivity
		// instance.
		RoomsFragment.getRooms(null);
	}

}
