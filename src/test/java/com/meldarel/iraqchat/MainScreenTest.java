/*
 * Checks that the main screen's action-bar tabs and its pager stay in step: a selection made
 * either way must show the same page, that page's title, the active icon on that tab alone and
 * that page's menu items. A second test has a peer message the user while another tab is selected,
 * then checks the mark on the chats tab and the notification's intent, which opens the chats page
 * only the first time.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import com.meldarel.LiveServerTest;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's tabs, pages, titles, icons and menus. */
public class MainScreenTest extends LiveServerTest {

	/**
	 * Six tabs; the last one, Requests, reuses the friends icon and has no active icon or title
	 * here, so assertSelected works only for tabs 0 to 4.
	 */
	private static final String[] TAGS = { "Rooms", "Members", "Chats", "Friends", "More", "Requests" };
	private static final int[] ICONS = { R.drawable.rooms, R.drawable.members, R.drawable.chat, R.drawable.friends, R.drawable.more, R.drawable.friends };
	private static final int[] ACTIVE = { R.drawable.rooms_active, R.drawable.members_active, R.drawable.chat_active, R.drawable.friends_active, R.drawable.more_active };
	private static final int[] TITLES = { R.string.on_tab_selected_rooms_title, R.string.on_tab_selected_members_title,
			R.string.on_tab_selected_chats_title, R.string.on_tab_selected_contacts_title, R.string.on_tab_selected_more_title };

	private static int icon(int tab) {
		// Reads the resource id the tab's drawable was created from, so icons are compared as ids.
		return shadowOf(MainActivity.actionBar.getTabAt(tab).getIcon()).getCreatedFromResId();
	}

	private static void assertSelected(MainActivity main, int tab) {
		ActionBar bar = MainActivity.actionBar;
		assertEquals(tab, bar.getSelectedNavigationIndex());
		assertEquals(tab, MainActivity.pager.getCurrentItem());
		assertEquals(main.getString(TITLES[tab]), main.getTitle().toString());
		for (int i = 0; i < ICONS.length; i++) {
			// With tab 2 selected, for example, index 2 must show chat_active and every other
			// index, 5 included, its plain icon.
			assertEquals("icon of tab " + i, i == tab ? ACTIVE[i] : ICONS[i], icon(i));
		}
		// refresh_rooms appears in the menu only on tab 0, and new_msg only on tab 2.
		assertEquals(tab == 0, MainActivity.m.findItem(R.id.refresh_rooms) != null);
		assertEquals(tab == 2, MainActivity.m.findItem(R.id.new_msg) != null);
	}

	@Test
	public void tabsAndPagerSelectTheSamePageWithItsTitleIconAndMenu() throws Exception {
		logIn(register("main"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = MainActivity.actionBar;
		assertEquals(TAGS.length, bar.getTabCount());
		for (int i = 0; i < TAGS.length; i++) {
			assertEquals(TAGS[i], bar.getTabAt(i).getTag());
		}
		assertSelected(main, 0);
		for (int tab : new int[] { 2, 1, 3, 4 }) {
			bar.getTabAt(tab).select();
			idle();
			assertSelected(main, tab);
		}
		// swiping
		MainActivity.pager.setCurrentItem(2);
		idle();
		assertSelected(main, 2);
		MainActivity.pager.setCurrentItem(0);
		idle();
		assertSelected(main, 0);
		// Page 5 can be reached here only through the pager and has no title or active icon to
		// check; the rooms icon turning plain again shows that tab 0 was left.
		MainActivity.pager.setCurrentItem(5);
		idle();
		assertEquals(5, bar.getSelectedNavigationIndex());
		assertEquals(R.drawable.rooms, icon(0));
	}

	@Test
	public void aMessageOnAnotherTabMarksTheChatsTabAndItsNotificationOpensTheChatsPageOnce() throws Exception {
		User u = register("main");
		logIn(u);
		XMPPTCPConnection friend = peer(register("friend"));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(R.drawable.chat, icon(2));

		Message msg = new Message(u.jid(), Message.Type.chat);
		msg.setBody("hello");
		msg.addExtension(new Nick("friend"));
		friend.sendPacket(msg);
		waitFor("the chats tab mark", () -> icon(2) == R.drawable.chat_active);
		assertEquals(0, MainActivity.actionBar.getSelectedNavigationIndex());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(0));
		Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		// Opening the main screen with this tap's intent shows the chats page and then clears the
		// action.
		assertEquals("0", tap.getAction());
		ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
		idle();
		assertEquals(2, MainActivity.pager.getCurrentItem());
		// The cleared action is why the restart below does not jump back to the chats page.
		assertNull(opened.get().getIntent().getAction());
		// once: back from another screen, the page the user chose stays
		MainActivity.actionBar.getTabAt(0).select();
		// A full pause-to-resume cycle, as when coming back from another screen.
		opened.pause().stop().restart().start().resume();
		idle();
		assertEquals(0, MainActivity.pager.getCurrentItem());
	}
}
