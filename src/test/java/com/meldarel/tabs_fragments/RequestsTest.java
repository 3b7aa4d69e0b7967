/*
 * Checks the requests tab, which lists roster entries of type "to" with accept and reject buttons.
 * User u logs in and follows two peers, whose clients approve. The test then checks the rows, the
 * friend's stored nickname and photo, and that tapping the avatar opens the profile. It also
 * checks the exact packets each button sends, which a sending listener records and sent drains.
 * type reads u's roster, and row finds the on-screen child that shows a jid.
 */
package com.meldarel.tabs_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.OthersProfileActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The requests tab lists the roster entries of type "to", with accept and reject. */
public class RequestsTest extends LiveServerTest {

	@Before
	public void resetRequests() {
		// RequestsFragment.data is static, so rows from an earlier test would otherwise remain.
		RequestsFragment.data.clear();
	}

	/** What the app sent since the last call: presence types to the jid, "roster-get" for a reload. */
	private String sent(List<Packet> packets, String jid) {
		StringBuilder seen = new StringBuilder();
		// Iterating a synchronized list needs this lock because the listener adds from the
		// connection's thread; clearing inside the same lock means no packet is lost between
		// reading and clearing.
		synchronized (packets) {
			for (Packet p : packets) {
				// For example, an accept click yields "subscribe subscribed roster-get".
				if (p instanceof Presence && jid.equals(p.getTo())) {
					seen.append(((Presence) p).getType()).append(' ');
				} else if (p instanceof RosterPacket && ((IQ) p).getType() == IQ.Type.GET) {
					seen.append("roster-get ");
				}
			}
			packets.clear();
		}
		return seen.toString().trim();
	}

	private static RosterPacket.ItemType type(String jid) {
		RosterEntry e = JoChatUtils.connection.getRoster().getEntry(jid);
		// Returns null when u's roster has no entry for the jid.
		return e == null ? null : e.getType();
	}

	/** The row of the list that shows the jid's entry. */
	private static View row(ListView list, String jid) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i shows adapter position firstVisible + i; only laid-out rows are searched,
			// and null is returned when the jid is not on screen.
			if (jid.equals(((RosterEntry) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getUser())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void listsTheFollowedUsersWhoApprovedAndAcceptsOrRejects() throws Exception {
		User u = register("req"), friend = register("friend"), other = register("reqo");
		logIn(u);
		XMPPTCPConnection cardClient = peer(friend);
		VCard card = new VCard();
		card.setField("nickname", friend.nickname);
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		card.setAvatar(JoChatUtils.bitmapToByteArray(photo));
		card.save(cardClient);
		cardClient.disconnect(); // follow's clients take the same resource

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 5 is the requests tab.
		MainActivity.actionBar.getTabAt(5).select();
		idle();
		View page = main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof RequestsFragment).findFirst().get().getView();
		ListView list = (ListView) page.findViewById(R.id.list);
		assertEquals(0, list.getCount());
		// the user saw the friend's profile (its vCard is stored); u's other client asked the two
		// for their presence and their clients approved: "to" entries
		new GetVcardAsyncTask(friend.jid()).execute();
		waitFor("the friend's vCard", () -> ProfileTabDataSource.getInstance(app).jidExistInDB(friend.jid()));
		follow(u, friend);
		follow(u, other);
		XMPPTCPConnection friendClient = peer(friend), otherClient = peer(other);
		// Waits for both rows and for the friend's row to show the vCard nickname rather than a
		// placeholder.
		waitFor("the request rows", () -> list.getChildCount() == 2 && row(list, friend.jid()) != null
				&& friend.nickname.equals(((TextView) row(list, friend.jid()).findViewById(R.id.chatter_name)).getText().toString()));
		View row = row(list, friend.jid());
		ImageView avatar = (ImageView) row.findViewById(R.id.chatter_img);
		// A non-default drawable shows that the saved 8×8 photo is used.
		assertNotEquals(R.drawable.profile, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		avatar.performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(OthersProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend.jid(), profile.getStringExtra("jid"));
		assertEquals(friend.nickname, profile.getStringExtra("nickname"));

		// accept: subscribe and subscribed, then a roster reload; both sides "both", the row goes
		List<Packet> packets = Collections.synchronizedList(new ArrayList<Packet>());
		// A null filter means every sent packet is recorded.
		JoChatUtils.connection.addPacketSendingListener(p -> packets.add(p), null);
		row.findViewById(R.id.accept_btn).performClick();
		// Checked straight after the click, so the three packets must be sent before performClick
		// returns.
		assertEquals("subscribe subscribed roster-get", sent(packets, friend.jid()));
		waitFor("friends both ways", () -> type(friend.jid()) == RosterPacket.ItemType.both
				&& typeOf(friendClient, u) == RosterPacket.ItemType.both);
		waitFor("the accepted row to go", () -> list.getChildCount() == 1 && row(list, other.jid()) != null);

		// reject: unsubscribe and unsubscribed; the row goes
		packets.clear();
		row(list, other.jid()).findViewById(R.id.reject_btn).performClick();
		assertEquals("unsubscribe unsubscribed roster-get", sent(packets, other.jid()));
		waitFor("the row to go", () -> list.getChildCount() == 0);
		assertEquals(RosterPacket.ItemType.none, type(other.jid()));
		waitFor("the other's roster", () -> typeOf(otherClient, u) == RosterPacket.ItemType.none);
		// With no rows left, the empty view shows.
		assertEquals(View.VISIBLE, page.findViewById(R.id.emptyView).getVisibility());
	}
}
