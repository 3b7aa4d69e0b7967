/*
 * Tests a private chat on a live server from the logged-in user's side, with peer connections
 * sending as the other users. Setup makes a notification sound playable and records every media
 * player the app creates, so soundPlayed can tell whether an alert sounded. The send helper types
 * into the chat box and judges a send by whether the local history grew. The dialog helper resets
 * the shadow dialog on each call, so every check sees only the latest attempt.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldarel.LiveServerTest;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.sqlite_db.MySQLiteHelper;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.sqlite_db.PrivateMsgsTable;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PacketsHandler;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.tabs_fragments.ChatsFragment;
import com.meldarel.vo.PrivateMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The private chat (history, send rules, receiving, typing, offline delivery). */
public class PrivateChatTest extends LiveServerTest {

	/**
	 * Filled by the create listener with the shadow of every media player the app creates.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	@Before
	public void deviceHasANotificationSound() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Both streams get a non-zero volume before the app plays any sound.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Every source gets a 500 ms duration and no preparation delay, so a player can be
		// prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	private boolean soundPlayed() {
		return sounds.stream().anyMatch(s -> s.getState() == ShadowMediaPlayer.State.STARTED);
	}

	private List<PrivateMessage> history(User u) {
		return PrivateMsgsDataSource.getInstance(app).getAllMessages(u.jid());
	}

	private static Message state(User from, User to, ChatState state) {
		// A body-less chat message carrying only a chat state and the sender's nickname.
		Message m = new Message(to.jid(), Message.Type.chat);
		m.addExtension(new ChatStateExtension(state));
		m.addExtension(new Nick(from.nickname));
		return m;
	}

	private static String subtitle(PrivateChatActivity chat) {
		return String.valueOf(chat.getSupportActionBar().getSubtitle());
	}

	private static void type(PrivateChatActivity chat, String text) {
		EditText box = (EditText) chat.findViewById(R.id.msg_et);
		box.setText(text);
		// the send button sits next to the text box
		((ViewGroup) box.getParent()).getChildAt(1).performClick();
	}

	@Test
	public void chatWithAFriend() throws Exception {
		User a = register("pca"), b = register("pcb");
		makeFriends(a, b);
		XMPPTCPConnection pb = peer(b);
		pb.sendPacket(chatMessage(b, a, "while you were away"));
		Thread.sleep(2000);
		// Taken after the offline message was sent; this fixed-width pattern sorts as text in time
		// order, so compareTo below compares times.
		String beforeLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		logIn(a);
		waitFor("the offline message", () -> history(b).size() == 1);
		// A date before the login shows the stored message kept its sending time, not the time it
		// arrived.
		assertTrue("kept its time", history(b).get(0).getDate().compareTo(beforeLogin) < 0);

		List<Message> got = received(pb);
		PrivateChatActivity chat = openChat(b);
		assertEquals(b.nickname, chat.getTitle());
		assertEquals("online", subtitle(chat));
		// The one row is the message that waited offline.
		assertEquals(1, PrivateChatActivity.adapter.getCount());

		type(chat, "hello b");
		waitFor("the message at the peer", () -> got.stream().anyMatch(m -> "hello b".equals(m.getBody())));
		assertTrue(got.stream().anyMatch(m -> "hello b".equals(m.getBody())
				&& a.nickname.equals(((Nick) m.getExtension(Nick.NAMESPACE)).getName())));
		// Typing also sent a composing chat state to b.
		assertTrue("composing sent", got.stream().anyMatch(m -> m.getExtension("composing", "http://jabber.org/protocol/chatstates") != null));
		assertEquals(2, PrivateChatActivity.adapter.getCount());

		pb.sendPacket(state(b, a, ChatState.composing));
		waitFor("typing…", () -> "typing…".equals(subtitle(chat)));
		pb.sendPacket(state(b, a, ChatState.paused));
		waitFor("the last-seen text", () -> !"typing…".equals(subtitle(chat)));
		assertTrue(subtitle(chat), subtitle(chat).equals("online") || subtitle(chat).startsWith("last seen "));
		Message receipt = new Message(a.jid(), Message.Type.chat); // no body, no chat state
		receipt.setFrom(b.jid() + "/peer");
		// Handled directly on the test thread; the count reaching 3 and not 4 after the next reply
		// shows it added no row.
		PacketsHandler.getInstance(app).processPrivateMessage(receipt);

		// Cleared so only a sound played for the coming reply counts.
		sounds.clear();
		pb.sendPacket(chatMessage(b, a, "hi a"));
		waitFor("the reply on screen", () -> PrivateChatActivity.adapter.getCount() == 3);
		assertTrue(soundPlayed());
		// The new-message flag stays 0 for a message that arrives in the open chat.
		assertEquals("0", InboxTabDataSource.getInstance(app).getHasNewMessage(b.jid()));
		// the messages' table has its status column
		assertEquals(3, new MySQLiteHelper(app).getReadableDatabase().rawQuery("select status from " + PrivateMsgsTable.TABLE_PRIVATE_MSGS, null).getCount());
	}

	/**
	 * The last chat opened by sends, kept so a test can read its subtitle afterwards.
	 */
	private PrivateChatActivity chat;

	/** Sends the text from the chat with u; true when it went out (stored as sent). */
	private boolean sends(User u, String text) {
		chat = openChat(u);
		int before = history(u).size();
		type(chat, text);
		// idle() runs the main looper so the send and its store finish before the history is
		// counted again.
		idle();
		return history(u).size() > before;
	}

	private static boolean suDialogShown() {
		boolean shown = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.confirm_text) != null;
		// Reset so the next check cannot see a dialog left from this attempt.
		ShadowDialog.reset();
		return shown;
	}

	@Test
	public void sendRulesFollowTheSubscriptionTheSuStateAndTheBlock() throws Exception {
		User a = register("pra"), to = register("prt"), from = register("prf"), none = register("prn"),
				stranger = register("prs"), blocked = register("prk");
		// a subscribes to to, from subscribes to a, none gets an unanswered request, stranger has
		// no roster entry, and blocked is denied by a's blocked privacy list.
		follow(a, to);
		follow(from, a);
		XMPPTCPConnection pa = peer(a);
		pa.sendPacket(presence(Presence.Type.subscribe, none.jid())); // not answered: "none"
		PrivacyListManager.getInstanceFor(pa).updatePrivacyList("blocked",
				Arrays.asList(new PrivacyItem(PrivacyItem.Type.jid, blocked.jid(), false, 1)));
		waitFor("the request to none", () -> typeOf(pa, none) == ItemType.none);
		pa.disconnect();
		Thread.sleep(1500); // the last activity counts whole seconds
		logIn(a);

		assertTrue(sends(to, "to you"));
		// to has no connection open, so its chat shows a last-seen time and not online.
		assertTrue("offline contact", subtitle(chat).startsWith("last seen "));
		// A text of spaces only must not be stored as sent.
		assertFalse("blank", sends(to, "  "));
		// With no subscription to the contact, suState 0 stops the send and shows the confirm
		// dialog, and suState 1 lets it through without one.
		for (User u : new User[] { from, none, stranger }) {
			JoChatUtils.suState = "0";
			assertFalse(u.nickname, sends(u, "hi"));
			assertTrue(u.nickname, suDialogShown());
			JoChatUtils.suState = "1";
			assertTrue(u.nickname, sends(u, "hi"));
			assertFalse(suDialogShown());
		}
		// Sending to the stranger adds them to a's roster.
		waitFor("a request to the stranger", () -> JoChatUtils.connection.getRoster().getEntry(stranger.jid()) != null);
		assertFalse(sends(blocked, "hi"));
		AlertDialog unblock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.unblock_the_user), shadowOf(unblock).getMessage());
		// Confirming the dialog lifts the block, after which the same text goes out.
		unblock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(JoChatUtils.isBlockedUser(blocked.jid()));
		assertTrue(sends(blocked, "hi"));
	}

	/** The unread count the chats list shows for u; it is refreshed last. */
	private static int unread(User u) {
		// Sums over every chats-list row with u's jid, so two rows for one user would both count.
		return ChatsFragment.data.stream().filter(r -> r.getJid().equals(u.jid())).mapToInt(r -> r.getCount()).sum();
	}

	@Test
	public void messageElsewhereNotifiesAndMarksTheChatUnread() throws Exception {
		User a = register("pea"), b = register("peb");
		logIn(a);
		// The main screen is up but no chat with b is open, so b's messages arrive elsewhere.
		Robolectric.buildActivity(MainActivity.class).setup();
		XMPPTCPConnection pb = peer(b);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// With alerts off, a message must still post notification 0, but with no sound and no
		// vibration.
		SettingsVO.getInstance(app).setNotificationAlertsOn(false);
		pb.sendPacket(chatMessage(b, a, "one"));
		waitFor("the chats list", () -> unread(b) == 1);
		assertNotNull(shadowOf(notifications).getNotification(0));
		assertFalse(soundPlayed());
		assertFalse(shadowOf(vibrator).isVibrating());

		SettingsVO.getInstance(app).setNotificationAlertsOn(true);
		// Cancelled so the notification read below is the one for the second message.
		notifications.cancel(0);
		pb.sendPacket(chatMessage(b, a, "two"));
		waitFor("the second message", () -> unread(b) == 2);
		assertEquals(b.nickname + " sent you new messages",
				shadowOf(notifications).getNotification(0).extras.getString("android.text"));
		assertTrue(soundPlayed());
		// With alerts on it vibrates for 500 ms, and the inbox row is flagged as holding a new
		// message.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertEquals("1", InboxTabDataSource.getInstance(app).getHasNewMessage(b.jid()));
	}
}
