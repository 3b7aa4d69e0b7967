/*
 * Checks the rooms tab against two conference services on the live server, conference.localhost
 * and vipconference.localhost. openMainScreen logs in and waits until rows from both services are
 * on screen. row scans the visible children by their room id text, and tap clicks a row through
 * the list's own item click. The tests check names and descriptions, the SU badge on VIP rooms
 * only, ordering by user count after a refresh, the normal rooms still being listed when the VIP
 * service fails, and that a VIP room opens only once the SU state is "1".
 */
package com.meldarel.tabs_fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.iraqchat.RoomChatActivity;
import com.meldarel.support_classes.JoChatUtils;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rooms tab (a tall screen shows every room). */
@Config(qualifiers = "h900dp")
public class RoomsTest extends LiveServerTest {

	/**
	 * Set by openMainScreen, which must run before row or tap is called, since both read it.
	 */
	private MainActivity main;

	private MainActivity openMainScreen(User u) throws Exception {
		logIn(u);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for one room from each service; the tall screen keeps every row laid out as a
		// child.
		waitFor("the rooms", () -> row("vip-music@vipconference.localhost") != null && row("sports@conference.localhost") != null);
		return main;
	}

	private View row(String roomJid) {
		ListView list = (ListView) main.findViewById(R.id.rooms_list);
		// Only laid-out children are searched, and null is returned when the room is not on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text(row, R.id.room_id).equals(roomJid)) {
				return row;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void tap(String roomJid) {
		ListView list = (ListView) main.findViewById(R.id.rooms_list);
		View row = row(roomJid);
		// The position is taken from the view, so the click carries the right adapter position and
		// id.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Runs the work that the click posts, such as starting an activity or showing a dialog.
		idle();
	}

	@Test
	public void listsBothServicesByUserCountAndRefreshes() throws Exception {
		openMainScreen(register("rooms"));
		ListView list = (ListView) main.findViewById(R.id.rooms_list);
		String[] rooms = { "general@conference.localhost", "friends@conference.localhost", "sports@conference.localhost",
				"vip-lounge@vipconference.localhost", "vip-music@vipconference.localhost" };
		for (String room : rooms) {
			View row = row(room);
			// The room name serves as the assertion message, so a failure names the room.
			assertEquals(room, room.contains("vipconference") ? View.VISIBLE : View.GONE, row.findViewById(R.id.su_image).getVisibility());
		}
		assertEquals("Sports", text(row("sports@conference.localhost"), R.id.room_name));
		assertEquals("Football and other sports", text(row("sports@conference.localhost"), R.id.room_desc));
		assertEquals("VIP Lounge", text(row("vip-lounge@vipconference.localhost"), R.id.room_name));

		// two users come into the sports room: a refresh shows them, the room moves up
		MultiUserChat sports = new MultiUserChat(peer(register("fan")), "sports@conference.localhost");
		sports.join("fan1");
		new MultiUserChat(peer(register("fan")), "sports@conference.localhost").join("fan2");
		MenuItem refresh = MainActivity.m.findItem(R.id.refresh_rooms);
		MainActivity.m.performIdentifierAction(R.id.refresh_rooms, 0);
		// The item is disabled while the refresh runs and enabled again when it ends.
		assertFalse(refresh.isEnabled());
		waitFor("the refresh", () -> refresh.isEnabled());
		idle();
		assertEquals("2", text(row("sports@conference.localhost"), R.id.room_users_count));
		// Counts must not increase down the list; for example 2, 0, 0, 0, 0.
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < list.getChildCount(); i++) {
			int count = Integer.parseInt(text(list.getChildAt(i), R.id.room_users_count));
			assertTrue(count <= last);
			last = count;
		}
		// The badges must stay right after the reorder has reused row views.
		for (String room : rooms) {
			assertEquals(room, room.contains("vipconference") ? View.VISIBLE : View.GONE, row(room).findViewById(R.id.su_image).getVisibility());
		}
		// a VIP room's row recycled for a normal room
		View vipRow = list.getAdapter().getView(list.getPositionForView(row(rooms[3])), null, list);
		View recycled = list.getAdapter().getView(list.getPositionForView(row(rooms[2])), vipRow, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.su_image).getVisibility());

		// the VIP service fails: the normal rooms are listed all the same, and the failure is told
		JoChatUtils.currentContext = replacing(main, "vipconference.localhost", "novip.localhost");
		MainActivity.m.performIdentifierAction(R.id.refresh_rooms, 0);
		waitFor("the refresh", () -> refresh.isEnabled());
		waitFor("the failure told", () -> main.getString(R.string.error_processing_request).equals(ShadowToast.getTextOfLatestToast()));
		// Only the three normal rooms remain listed.
		assertEquals(3, list.getAdapter().getCount());
		assertNotNull(row(rooms[2]));
	}

	@Test
	public void aNormalRoomOpensAndAVipRoomFollowsTheSuState() throws Exception {
		User u = register("rooms");
		openMainScreen(u);
		tap("general@conference.localhost");
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(RoomChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("general@conference.localhost", chat.getStringExtra("roomId"));
		// roomName carries the name shown in the row.
		assertEquals("General", chat.getStringExtra("roomName"));

		tap("vip-lounge@vipconference.localhost");
		Dialog su = ShadowDialog.getLatestDialog();
		assertTrue(su.isShowing());
		// While the SU dialog shows, no chat activity has been started.
		assertNull(shadowOf(main).getNextStartedActivity());
		su.findViewById(R.id.close_image).performClick();
		assertFalse(su.isShowing());

		get("regist_su?username=" + u.number + "&type=AndroidIAP&date=''&exp_date=''&active=1");
		JoChatUtils.sendSUStateRequest(JoChatUtils.connection);
		waitFor("the SU state", () -> "1".equals(JoChatUtils.suState));
		tap("vip-lounge@vipconference.localhost");
		chat = shadowOf(main).getNextStartedActivity();
		assertEquals("vip-lounge@vipconference.localhost", chat.getStringExtra("roomId"));
		assertEquals("VIP Lounge", chat.getStringExtra("roomName"));
	}
}
