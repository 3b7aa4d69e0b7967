/*
 * Checks the inbox tab of MainActivity against live peers. Two users message user a, and the list
 * shows them newest first with unread counts and dates. A tap opens the private chat, and the
 * unread mark clears after the screen pauses and resumes. The long-press menu's first item deletes
 * a chat, and its second item also ends the friendship. The helpers read a row's text and call the
 * list's long-click listener directly on a freshly built row.
 */
package com.meldarel.tabs_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.TabChangedListener;

import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chats tab. */
public class ChatsTest extends LiveServerTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void longPress(ListView list, int position) {
		// A fresh row is built so the listener gets a real view even when that position is not
		// laid out.
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
	}

	@Test
	public void inboxShowsNewestFirstOpensAndClearsChats() throws Exception {
		User a = register("cha"), b = register("chb"), c = register("chc");
		makeFriends(a, b);
		logIn(a);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Index 2 is the page that holds R.id.chats_list.
		MainActivity.pager.setCurrentItem(2);
		idle();
		ListView list = (ListView) main.get().findViewById(R.id.chats_list);
		XMPPTCPConnection pb = peer(b), pc = peer(c);
		pb.getRoster();
		pb.sendPacket(chatMessage(b, a, "from b"));
		waitFor("b's chat", () -> list.getAdapter().getCount() == 1);
		// Ensures c's message carries a strictly later date, so c's row sorts first.
		Thread.sleep(1100); // the dates are to the second
		pc.sendPacket(chatMessage(c, a, "from c"));
		waitFor("c's chat", () -> list.getAdapter().getCount() == 2);

		View top = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		assertEquals(c.nickname, text(top, R.id.chatter_name));
		assertEquals("from c", text(top, R.id.chatter_last_message));
		assertEquals("1", text(top, R.id.msgs_count));
		assertEquals(View.VISIBLE, top.findViewById(R.id.msgs_count).getVisibility());
		// The date has the form "03/14 09:05 PM": month/day, a 12-hour time and AM or PM.
		assertTrue(text(top, R.id.date).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M"));
		assertEquals(b.nickname, text(second, R.id.chatter_name));
		// b's row with a stored picture, recycled for c, who has none stored
		ProfileTabDataSource.getInstance(app).saveNewVCardRecordToDB(b.jid(), null, picture(20, 20), b.nickname, null, null, null, 0, null);
		// b's row (position 1) is passed as convertView for c's row (position 0); c has no stored
		// picture, so the default profile drawable must replace b's bitmap.
		ImageView img = (ImageView) list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).findViewById(R.id.chatter_img);
		assertEquals(R.drawable.profile, shadowOf(img.getDrawable()).getCreatedFromResId());

		list.performItemClick(second, 1, 1);
		Intent chat = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b.jid(), chat.getStringExtra("jid"));
		assertEquals(b.nickname, chat.getStringExtra("nickname"));
		// Pausing and resuming reloads the list, which is when the unread indicator resets.
		main.pause().resume();
		assertTrue("the inbox in front", TabChangedListener.isInboxFragment);
		// Index 1 is b's row, which was opened above.
		waitFor("the list again", () -> "0".equals(ChatsFragment.data.get(1).getNewIndocator()));
		second = list.getAdapter().getView(1, null, list);
		assertEquals(View.INVISIBLE, second.findViewById(R.id.msgs_count).getVisibility());

		longPress(list, 0);
		// Item 0 deletes the chat's messages and its inbox entry only.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("c's chat gone", () -> list.getAdapter().getCount() == 1);
		assertTrue(PrivateMsgsDataSource.getInstance(app).getAllMessages(c.jid()).isEmpty());
		assertFalse(InboxTabDataSource.getInstance(app).jidExist(c.jid()));

		longPress(list, 0);
		// Item 1 also deletes the chat, and in addition drops the friendship, so b's roster entry
		// for a falls to none.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("b's chat gone", () -> list.getAdapter().getCount() == 0);
		assertTrue(PrivateMsgsDataSource.getInstance(app).getAllMessages(b.jid()).isEmpty());
		waitFor("b no longer a friend", () -> pb.getRoster().getEntry(a.jid()).getType() == ItemType.none);
	}
}
