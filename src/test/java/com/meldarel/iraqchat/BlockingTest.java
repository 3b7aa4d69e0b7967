/*
 * Tests that the add, remove, block and unblock buttons on the private chat's shortcut bar and on
 * another user's profile change both what the app sends and what the server and peers see. Each
 * test registers fresh users, sets up roster links through peer clients and logs the app in while
 * recording its outgoing presences. It then clicks buttons and checks the visible button set and
 * the effect on the other side.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.meldarel.LiveServerTest;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PresenceRequests;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add, remove, accept, block and unblock from the chat's shortcut bar and from a profile. */
public class BlockingTest extends LiveServerTest {

	/**
	 * Filled from Smack's threads while the test reads it, hence copy-on-write.
	 */
	private final List<Presence> sent = new CopyOnWriteArrayList<>();

	/** Logs a in, recording the presences the app sends. */
	private void logInRecording(User a) throws Exception {
		logIn(a);
		// Added after logIn, so only presences caused by the clicks are recorded.
		JoChatUtils.connection.addPacketSendingListener(p -> sent.add((Presence) p), new PacketTypeFilter(Presence.class));
	}

	private boolean sentTo(User u, Presence.Type... types) {
		// True only if every given type went to u at least once, in any order; with no types given
		// it is true.
		return Arrays.stream(types).allMatch(t -> sent.stream().anyMatch(p -> p.getType() == t && u.jid().equals(p.getTo())));
	}

	/** The shown buttons: add, remove, block, unblock. */
	private static String buttons(Activity screen) {
		// Fixed order add, remove, block, unblock, joined by single spaces; for example, visible
		// add and block give "add_friend block_friend", and nothing visible gives "".
		String shown = "";
		for (int id : new int[] { R.id.add_friend, R.id.remove_friend, R.id.block_friend, R.id.unblock_friend }) {
			shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? screen.getResources().getResourceEntryName(id) + " " : "";
		}
		return shown.trim();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Idles after the click, so handlers posted by it run before the next assertion.
		idle();
	}

	private OthersProfileActivity openProfile(User u) {
		Intent i = new Intent(app, OthersProfileActivity.class).putExtra("jid", u.jid()).putExtra("nickname", u.nickname);
		OthersProfileActivity profile = Robolectric.buildActivity(OthersProfileActivity.class, i).setup().get();
		idle();
		return profile;
	}

	private boolean got(User from, String body) {
		// Searches the app's stored messages from that user, so a message counts only once the app
		// has saved it.
		return PrivateMsgsDataSource.getInstance(app).getAllMessages(from.jid()).stream().anyMatch(m -> body.equals(m.getMsg()));
	}

	@Test
	public void shortcutBarBlocksUnblocksAddsAndRemoves() throws Exception {
		User a = register("bla"), b = register("blb");
		// a follows b but b does not follow back, so the bar offers add next to block.
		follow(a, b);
		logInRecording(a);
		XMPPTCPConnection pb = peer(b);
		pb.getRoster();
		List<Message> toB = received(pb);
		PrivateChatActivity chat = openChat(b);
		View bar = chat.findViewById(R.id.add_block_shortcut);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("add_friend block_friend", buttons(chat));

		click(chat, R.id.block_friend);
		assertEquals("unblock_friend", buttons(chat));
		pb.sendPacket(chatMessage(b, a, "while blocked"));
		// b gets an error reply instead of a receiving the message.
		waitFor("the server refuses b's message", () -> toB.stream().anyMatch(m -> m.getType() == Message.Type.error));
		click(chat, R.id.unblock_friend);
		assertEquals("add_friend block_friend", buttons(chat));
		pb.sendPacket(chatMessage(b, a, "after unblock"));
		waitFor("b's message after the unblock", () -> got(b, "after unblock"));
		// Checked after the later message has arrived, so the blocked one has had time to arrive
		// too.
		assertFalse("b's message while blocked", got(b, "while blocked"));

		click(chat, R.id.add_friend);
		assertTrue(sentTo(b, Presence.Type.subscribe, Presence.Type.subscribed));
		waitFor("friends both ways: the bar hides", () -> bar.getVisibility() == View.GONE
				&& typeOf(JoChatUtils.connection, b) == ItemType.both && typeOf(pb, a) == ItemType.both);
		click(chat, R.id.block_friend);
		// Blocking a mutual friend brings the hidden bar back, now offering remove and unblock.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("remove_friend unblock_friend", buttons(chat));
		click(chat, R.id.remove_friend);
		// sent; the server stand-in drops them while b is blocked (see the report)
		waitFor("unsubscribe and unsubscribed", () -> sentTo(b, Presence.Type.unsubscribe, Presence.Type.unsubscribed));
	}

	@Test
	public void profileRemovesAcceptsBlocksAndUnblocks() throws Exception {
		User a = register("bpa"), b = register("bpb"), c = register("bpc");
		// b is mutual and c is only followed by a, which gives the two button sets checked below.
		makeFriends(a, b);
		follow(a, c);
		logInRecording(a);
		XMPPTCPConnection pb = peer(b);
		pb.getRoster();
		OthersProfileActivity profile = openProfile(b);
		assertEquals("remove_friend block_friend", buttons(profile));

		click(profile, R.id.block_friend);
		assertEquals("remove_friend unblock_friend", buttons(profile));
		PrivacyListManager lists = PrivacyListManager.getInstanceFor(JoChatUtils.connection);
		assertEquals("blocked", lists.getDefaultList().getName());
		assertEquals(b.jid(), lists.getPrivacyList("blocked").getItems().get(0).getValue());
		click(profile, R.id.unblock_friend);
		assertEquals("remove_friend block_friend", buttons(profile));
		// Unblocking removes the list entirely rather than emptying it.
		assertEquals(0, lists.getPrivacyLists().length);
		click(profile, R.id.block_friend);
		// The chat button on a blocked user asks first; confirming the dialog unblocks, as the
		// checks after it show.
		click(profile, R.id.chat_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("remove_friend block_friend", buttons(profile));
		assertEquals(0, lists.getPrivacyLists().length);

		click(profile, R.id.remove_friend);
		assertTrue(sentTo(b, Presence.Type.unsubscribe, Presence.Type.unsubscribed));
		// Checked on b's side, where a's entry drops to none once both presences have arrived.
		waitFor("b no longer a friend", () -> pb.getRoster().getEntry(a.jid()).getType() == ItemType.none);
		waitFor("only block left", () -> "block_friend".equals(buttons(profile)));

		OthersProfileActivity followed = openProfile(c);
		assertEquals("add_friend block_friend", buttons(followed));
		click(followed, R.id.add_friend);
		assertTrue(sentTo(c, Presence.Type.subscribe, Presence.Type.subscribed));
		XMPPTCPConnection pc = peer(c);
		waitFor("friends both ways", () -> typeOf(JoChatUtils.connection, c) == ItemType.both && typeOf(pc, a) == ItemType.both);

		// a refusal to one who has no roster entry (yet) is sent all the same
		User d = register("bpd");
		// Called directly, not through a screen.
		PresenceRequests.rejectFriend(d.jid());
		assertTrue(sentTo(d, Presence.Type.unsubscribe, Presence.Type.unsubscribed));
	}
}
