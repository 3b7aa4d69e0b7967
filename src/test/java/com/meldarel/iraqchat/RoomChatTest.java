/*
 * Drives the room chat screen against a live chat server. Tests log in registered users and open
 * RoomChatActivity, either by intent or from the main screen's rooms list. They check what it
 * shows through its list rows and action bar subtitle, while a second client connection joins the
 * same room, writes in it and leaves it. RoomChatActivity, RoomMembersActivity and JoChatUtils
 * keep the room state in static fields that outlive any one activity. resetRoom clears that state
 * around every test, and the tests read those statics to check whether a room stayed joined across
 * screens or was left.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A room's chat, its members and leaving it (the sports room is this test's own). */
@Config(qualifiers = "h900dp") // every room's row on screen, whatever order the server lists them in
public class RoomChatTest extends LiveServerTest {

	private static final String ROOM = "sports@conference.localhost";

	/**
	 * Runs both before and after each test, so a joined MultiUserChat, list rows or adapters left
	 * by one test never reach the next, whatever order the tests run in.
	 */
	@Before
	@After
	public void resetRoom() {
		RoomChatActivity.muc = null;
		RoomChatActivity.adapter = null;
		RoomChatActivity.data.clear();
		RoomChatActivity.instance = null;
		RoomMembersActivity.list.clear();
		RoomMembersActivity.adapter = null;
	}

	/** The texts of the list's rows (the room's history may scroll some out of sight). */
	private static String shown(ListView list, int id) {
		// Builds "text|text|" so that callers can test contains(x + "|"); "goal 5|" then never
		// matches a row reading "goal 55".
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Asks the adapter for a fresh view of every position instead of reading the
			// ListView's children, so rows scrolled out of sight still count; a row whose layout
			// lacks the id adds nothing.
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			if (t != null) {
				texts.append(t.getText()).append('|');
			}
		}
		return texts.toString();
	}

	private static String subtitle(RoomChatActivity chat) {
		// String.valueOf turns a missing subtitle into "null", so the assertEquals fails on a
		// readable value instead of throwing.
		return String.valueOf(chat.getSupportActionBar().getSubtitle());
	}

	@Test
	public void joinsChatsWithOthersListsMembersAndLeaves() throws Exception {
		User u = register("sports");
		User fan = register("fan");
		logIn(u);
		RoomChatActivity chat = open(app, ROOM, "Sports").get();
		ListView list = (ListView) chat.findViewById(R.id.messages_list);
		// The join sets JoChatUtils.inRoom; idle then runs the main-looper work it queued before
		// the views are read.
		waitFor("the join", () -> JoChatUtils.inRoom);
		idle();
		assertEquals("Sports", chat.getTitle().toString());
		assertEquals(ROOM, JoChatUtils.roomID);
		// Joins the room and nickname the MultiUserChat reports into one occupant address, so a
		// wrong room or a wrong nickname both fail this line.
		assertEquals(ROOM + "/" + u.nickname, RoomChatActivity.muc.getRoom() + "/" + RoomChatActivity.muc.getNickname());
		assertTrue(shown(list, R.id.msg).contains("You joined the room|"));
		assertEquals("Members: 1", subtitle(chat));

		// another user comes in and writes
		XMPPTCPConnection fanClient = peer(fan);
		// The second user's own connection joins under its own nickname, so the app's screen sees
		// a real occupant come in.
		MultiUserChat other = new MultiUserChat(fanClient, ROOM);
		other.join(fan.nickname);
		waitFor("the join notice", () -> shown(list, R.id.msg).contains(fan.nickname + " joined the room|"));
		assertEquals("Members: 2", subtitle(chat));
		// the room keeps a history: texts of this run only
		String goal = "goal " + fan.number, reply = "what a match " + u.number;
		other.sendMessage(goal);
		waitFor("the message", () -> shown(list, R.id.msg).contains(goal + "|"));
		assertTrue(shown(list, R.id.nickname).contains(fan.nickname + "|"));
		// Waits for the fan's profile to reach the local profile table, which the app fills in
		// after the occupant's message.
		waitFor("the occupant's vCard", () -> ProfileTabDataSource.getInstance(app).jidExistInDB(fan.jid()));

		// the user writes; the other one reads it
		((EditText) chat.findViewById(R.id.msg_et)).setText(reply);
		// The send button is taken as the second child (index 1) of the text field's parent.
		View send = ((ViewGroup) chat.findViewById(R.id.msg_et).getParent()).getChildAt(1);
		send.performClick();
		Message got;
		// Skips replayed history and any other messages until the reply arrives; nextMessage gives
		// null after 5 seconds without one, which ends the loop and fails the test at
		// got.getFrom().
		do {
			got = other.nextMessage(5000);
		} while (got != null && !reply.equals(got.getBody()));
		assertEquals(ROOM + "/" + u.nickname, got.getFrom());
		waitFor("the own message", () -> shown(list, R.id.msg).contains(reply + "|"));
		// An empty field shows that the screen cleared the text after sending it.
		assertEquals("", ((EditText) chat.findViewById(R.id.msg_et)).getText().toString());

		// members
		shadowOf(chat).clickMenuItem(R.id.room_members);
		Intent members = shadowOf(chat).getNextStartedActivity();
		// Robolectric doesn't launch started activities, so the members screen is built from the
		// intent the menu click queued.
		RoomMembersActivity membersScreen = Robolectric.buildActivity(RoomMembersActivity.class, members).setup().get();
		ListView memberList = (ListView) membersScreen.findViewById(R.id.list);
		// Two laid-out rows means both occupants have been listed.
		waitFor("the members", () -> memberList.getChildCount() == 2);
		String names = shown(memberList, R.id.member_name);
		assertTrue(names, names.contains(u.nickname + " (you)|") && names.contains(fan.nickname + "|"));
		// The server decides the order, so the fan's row is found from the joined texts:
		// "fan7|sports3 (you)|" gives row 0, and anything else gives row 1.
		int fanRow = names.startsWith(fan.nickname) ? 0 : 1;
		memberList.performItemClick(memberList.getChildAt(fanRow), fanRow, 0);
		Intent profile = shadowOf(membersScreen).getNextStartedActivity();
		assertEquals(OthersProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(fan.jid(), profile.getStringExtra("jid"));
		assertEquals(fan.nickname, profile.getStringExtra("nickname"));

		// the other one leaves, then the user
		other.leave();
		waitFor("the leave notice", () -> shown(list, R.id.msg).contains(fan.nickname + " left the room|"));
		assertEquals("Members: 1", subtitle(chat));
		shadowOf(chat).clickMenuItem(R.id.leave_room);
		assertFalse(RoomChatActivity.muc.isJoined());
		assertFalse(JoChatUtils.inRoom);
		assertNull(JoChatUtils.roomID);
		assertTrue(chat.isFinishing());
		// This is asked through the fan's connection, which is still open; an occupant count of 0
		// shows that the server saw both users leave.
		waitFor("the room to empty", () -> MultiUserChat.getRoomInfo(fanClient, ROOM).getOccupantsCount() == 0);
	}

	/**
	 * Scans only the rows laid out on screen, which the h900dp qualifier makes hold every room;
	 * returns null until the list has been filled.
	 */
	private static View roomRow(MainActivity main, String room) {
		ListView rooms = (ListView) main.findViewById(R.id.rooms_list);
		for (int i = 0; i < rooms.getChildCount(); i++) {
			if (((TextView) rooms.getChildAt(i).findViewById(R.id.room_id)).getText().toString().equals(room)) {
				return rooms.getChildAt(i);
			}
		}
		return null;
	}

	private static String count(MainActivity main) {
		// Throws if the sports row isn't shown, so callers wait for roomRow first.
		return ((TextView) roomRow(main, ROOM).findViewById(R.id.room_users_count)).getText().toString();
	}

	@Test
	public void theRoomsListLeavesTheJoinedRoom() throws Exception {
		logIn(register("sports"));
		// The controller is kept so the main screen can be paused and brought back around the
		// chat, as Android would do.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		waitFor("the rooms", () -> roomRow(main, ROOM) != null);
		ListView rooms = (ListView) main.findViewById(R.id.rooms_list);
		int position = rooms.getPositionForView(roomRow(main, ROOM));
		// Clicks the sports row, passing its position as both the position and the id.
		rooms.performItemClick(roomRow(main, ROOM), position, position);
		// Main is paused and stopped as if the chat screen covered it.
		mainController.pause().stop();
		ActivityController<RoomChatActivity> chat = Robolectric.buildActivity(RoomChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitFor("the join", () -> JoChatUtils.inRoom);
		// back to the list: still in the room
		chat.get().onBackPressed();
		chat.pause().stop().destroy();
		mainController.restart().start().resume();
		// MainActivity.m is the main screen's static menu; the refresh item is disabled during a
		// refresh and enabled again when it ends, and the wait below relies on this.
		MenuItem refresh = MainActivity.m.findItem(R.id.refresh_rooms);
		MainActivity.m.performIdentifierAction(R.id.refresh_rooms, 0);
		waitFor("the refresh", () -> refresh.isEnabled());
		idle();
		// "1" is the user's own occupancy after coming back to the list.
		assertEquals("1", count(main));
		// Only the joined room's row shows the leave text; every other row has it GONE.
		for (int i = 0; i < rooms.getChildCount(); i++) {
			View row = rooms.getChildAt(i);
			assertEquals(row == roomRow(main, ROOM) ? View.VISIBLE : View.GONE, row.findViewById(R.id.leave_room_text).getVisibility());
		}

		// Leaving from the list must leave the room on the spot, the same as the chat screen's
		// menu.
		roomRow(main, ROOM).findViewById(R.id.leave_room_text).performClick();
		assertFalse(RoomChatActivity.muc.isJoined());
		assertFalse(JoChatUtils.inRoom);
		assertNull(JoChatUtils.roomID);
		// The list then refreshes by itself and shows 0 users for the room.
		waitFor("the list to refresh", () -> roomRow(main, ROOM) != null && "0".equals(count(main)));
		assertEquals(View.GONE, roomRow(main, ROOM).findViewById(R.id.leave_room_text).getVisibility());
	}

	private static ActivityController<RoomChatActivity> open(Application app, String room, String name) {
		// The same "roomId" and "roomName" extras the rooms list passes when it opens a room.
		Intent open = new Intent(app, RoomChatActivity.class).putExtra("roomId", room).putExtra("roomName", name);
		return Robolectric.buildActivity(RoomChatActivity.class, open).setup();
	}

	@Test
	public void backInTheJoinedRoomKeepsItAndAnotherRoomLeavesIt() throws Exception {
		logIn(register("sports"));
		ActivityController<RoomChatActivity> first = open(app, ROOM, "Sports");
		waitFor("the join", () -> JoChatUtils.inRoom);
		// Keeps the joined MultiUserChat and the row count, so reopening the room can be compared
		// by identity.
		MultiUserChat sports = RoomChatActivity.muc;
		int rows = RoomChatActivity.data.size();
		first.pause().stop().destroy();

		// Reopening the joined room must reuse the same object without joining again, so no
		// "joined" rows are added to data.
		ActivityController<RoomChatActivity> again = open(app, ROOM, "Sports");
		idle();
		assertTrue(sports == RoomChatActivity.muc && sports.isJoined());
		assertEquals(rows, RoomChatActivity.data.size());
		assertEquals("Members: 1", subtitle(again.get()));
		again.pause().stop().destroy();

		// Opening a different room leaves the first one; the next line shows that the leave has
		// already happened by the end of setup.
		open(app, "general@conference.localhost", "General");
		assertFalse(sports.isJoined());
		waitFor("the other room", () -> JoChatUtils.inRoom && "general@conference.localhost".equals(JoChatUtils.roomID));
		// Asked through the app's connection, which is now in the general room.
		assertEquals(0, MultiUserChat.getRoomInfo(JoChatUtils.connection, ROOM).getOccupantsCount());
	}

	@Test
	public void aNicknameTakenInTheRoomGivesAnErrorAndTheMainScreen() throws Exception {
		User u = register("sports");
		logIn(u);
		// Another user holds the user's own nickname in the room, so the app's join is refused.
		new MultiUserChat(peer(register("fan")), ROOM).join(u.nickname);
		RoomChatActivity chat = open(app, ROOM, "Sports").get();
		// A failed join makes the chat screen start the main screen; the test waits for that
		// intent to be queued.
		waitFor("the main screen", () -> shadowOf(chat).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		idle();
		assertEquals(chat.getString(R.string.error_processing_request), ShadowToast.getTextOfLatestToast());
		assertFalse(JoChatUtils.inRoom);
		assertFalse(RoomChatActivity.muc.isJoined());
	}
}
