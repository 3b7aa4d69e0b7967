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
import com.meldarel.support_classes.PresenceRequests;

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

/** Job 13: the requests tab lists the roster entries of type "to", with accept and reject. */
public class RequestsTest extends LiveServerTest {

	@Before
	public void resetRequests() {
		RequestsFragment.data.clear();
	}

	/** What the app sent since the last call: presence types to the jid, "roster-get" for a reload. */
	private String sent(List<Packet> packets, String jid) {
		StringBuilder seen = new StringBuilder();
		synchronized (packets) {
			for (Packet p : packets) {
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
		return e == null ? null : e.getType();
	}

	@Test
	public void listsTheAddedUserWhoApprovedAndAcceptsOrRejects() throws Exception {
		User u = register("req");
		User friend = register("friend");
		logIn(u);
		XMPPTCPConnection friendClient = peer(friend);
		friendClient.getRoster(); // Smack's roster answers subscription requests (accept_all)
		VCard card = new VCard();
		card.setField("nickname", friend.nickname);
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		card.setAvatar(JoChatUtils.bitmapToByteArray(photo));
		card.save(friendClient);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.actionBar.getTabAt(5).select();
		idle();
		View page = main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof RequestsFragment).findFirst().get().getView();
		ListView list = (ListView) page.findViewById(R.id.list);
		assertEquals(0, list.getCount());
		// the user saw the friend's profile (its vCard is stored) and added the friend, whose
		// client approved by default
		new GetVcardAsyncTask(friend.jid()).execute();
		waitFor("the friend's vCard", () -> ProfileTabDataSource.getInstance(app).jidExistInDB(friend.jid()));
		PresenceRequests.addFriend(friend.jid());
		waitFor("the request row", () -> list.getChildCount() == 1
				&& friend.nickname.equals(((TextView) list.getChildAt(0).findViewById(R.id.chatter_name)).getText().toString()));
		assertEquals(RosterPacket.ItemType.to, type(friend.jid()));
		assertEquals(RosterPacket.ItemType.from, friendClient.getRoster().getEntry(u.jid()).getType());
		View row = list.getChildAt(0);
		ImageView avatar = (ImageView) row.findViewById(R.id.chatter_img);
		assertNotEquals(R.drawable.profile, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		avatar.performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(OthersProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend.jid(), profile.getStringExtra("jid"));
		assertEquals(friend.nickname, profile.getStringExtra("nickname"));

		// accept: subscribe and subscribed, then a roster reload
		List<Packet> packets = Collections.synchronizedList(new ArrayList<Packet>());
		JoChatUtils.connection.addPacketSendingListener(p -> packets.add(p), null);
		row.findViewById(R.id.accept_btn).performClick();
		assertEquals("subscribe subscribed roster-get", sent(packets, friend.jid()));

		// reject: unsubscribe and unsubscribed; the row goes
		row = list.getChildAt(0);
		row.findViewById(R.id.reject_btn).performClick();
		assertEquals("unsubscribe unsubscribed roster-get", sent(packets, friend.jid()));
		waitFor("the row to go", () -> list.getChildCount() == 0);
		assertEquals(RosterPacket.ItemType.none, type(friend.jid()));
		waitFor("the friend's roster", () -> friendClient.getRoster().getEntry(u.jid()).getType() == RosterPacket.ItemType.none);
		assertEquals(View.VISIBLE, page.findViewById(R.id.emptyView).getVisibility());
	}
}
