/*
 * Drives the online, nearby and search member screens against a live server, with me logged in and
 * two registered peers, b and c. Each test builds a screen with Robolectric and polls with waitFor
 * until the server's answer appears as rows. It then taps a row, and tapOpensProfileOf checks the
 * profile intent that tap started. The screens keep their rows in static lists that outlive a
 * test, so setup empties them first. Several checks run work off the main thread and assert that
 * the list changes only once the main looper runs.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.iqchat.custom_provider.NearbyUsers;
import com.meldarel.iqchat.custom_provider.OnlineUsers;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PacketsHandler;

import java.util.ArrayList;
import java.util.Random;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Online, nearby and searched members, each opening a profile. */
public class MembersTest extends LiveServerTest {

	private User me, b, c;

	@Before
	public void logInAndClearLists() throws Exception {
		// These lists are static and keep rows from earlier tests in the same JVM, so each is
		// emptied before fresh users are registered.
		OnlineActivity.data.clear();
		OnlineUsers.onlineUsers.clear();
		NearbyActivity.data.clear();
		NearbyUsers.nearbyUsers.clear();
		SearchActivity.listArray.clear();
		me = register("memb");
		b = register("memb");
		c = register("memb");
		logIn(me);
	}

	/** The list's row showing the jid, or null. */
	private static View row(ListView list, String jid) {
		shadowOf(list).populateItems(); // throws where the list changed off the main thread
		for (int i = 0; i < list.getChildCount(); i++) {
			if (jid.equals(((TextView) list.getChildAt(i).findViewById(R.id.jid)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void tapOpensProfileOf(ListView list, User u) {
		// performItemClick needs the adapter position, read back from the row view, so the item
		// listener sees what a real tap would give.
		View r = row(list, u.jid());
		list.performItemClick(r, list.getPositionForView(r), 0);
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(OthersProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(u.jid(), profile.getStringExtra("jid"));
		assertEquals(u.nickname, profile.getStringExtra("nickname"));
	}

	private static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void onlineListsTheOthersWithAvatarAndRefreshes() throws Exception {
		VCard card = new VCard();
		card.setField("nickname", b.nickname);
		card.setAvatar(picture(20, 20));
		card.save(peer(b));
		XMPPTCPConnection peerC = peer(c);

		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
		ListView list = (ListView) online.findViewById(R.id.list);
		waitFor("b and c online", () -> row(list, b.jid()) != null && row(list, c.jid()) != null);
		assertNull(row(list, me.jid()));
		assertEquals(c.nickname, text(row(list, c.jid()), R.id.member_name));
		// The row must show the 20 by 20 avatar saved in b's vCard above, decoded to a bitmap 20
		// wide rather than a default drawable.
		waitFor("b's avatar", () -> {
			ImageView img = (ImageView) row(list, b.jid()).findViewById(R.id.member_img);
			return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 20;
		});

		// a reply handled on Smack's thread changes the list on the main thread only
		OnlineUsers other = new OnlineUsers();
		other.setJid("other@localhost");
		OnlineUsers.onlineUsers.add(other);
		Thread reply = new Thread(() -> {
			try {
				// Run on a plain thread so the handler is called off the main thread, as Smack
				// would call it.
				PacketsHandler.getInstance(app).processPacket(new OnlineUsers());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		reply.start();
		reply.join();
		// Right after the thread ends the screen still holds b and c, 2 rows. Only after idle()
		// runs the main looper does it drop to 1, so the change was posted and not made on the
		// worker.
		assertEquals(2, OnlineActivity.data.size());
		idle();
		assertEquals(1, OnlineActivity.data.size());

		peerC.disconnect();
		// refreshed once a second, as the server ends c's session on its own time
		long[] refreshed = { 0 };
		waitFor("c gone after a refresh", () -> {
			if (System.currentTimeMillis() - refreshed[0] > 1000) {
				refreshed[0] = System.currentTimeMillis();
				shadowOf(online).clickMenuItem(R.id.refresh_online_members);
			}
			return row(list, b.jid()) != null && row(list, c.jid()) == null;
		});
		tapOpensProfileOf(list, b);
	}

	private void sendPosition(User u, double lat, double lon) throws Exception {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='com.nodexy.im.openfire.location'><item lon='" + lon + "' lat='" + lat + "'/></query>";
			}
		};
		// Sent from u's own connection; nextResultOrThrow blocks for the server's answer and
		// throws on an error or a timeout, so the position is stored before the test goes on.
		peer(u).createPacketCollectorAndSend(iq).nextResultOrThrow();
	}

	@Test
	public void nearbyListsOthersNearestFirstOrAsksForGps() throws Exception {
		// A random point with latitude 20 to 30 and longitude 40 to 50; b is placed 0.05° and c
		// 0.02° further north on the same longitude.
		double lat = 20 + new Random().nextDouble() * 10, lon = 40 + new Random().nextDouble() * 10;
		sendPosition(b, lat + 0.05, lon);
		sendPosition(c, lat + 0.02, lon);
		// The peers' query answers land in this same static list, as the check after the tap
		// shows, so it is emptied before the screen fills it.
		NearbyUsers.nearbyUsers.clear();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View content = main.findViewById(android.R.id.content);
		clickText(content, main.getString(R.string.label_show_nearby_members));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), intent.getComponent().getClassName());
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
		ListView list = (ListView) nearby.findViewById(R.id.list);
		waitFor("b and c nearby", () -> row(list, b.jid()) != null && row(list, c.jid()) != null);
		// c at 0.02° of latitude (about 2.2 km) must sit above b at 0.05° (about 5.6 km); the
		// screen shows them as 2.0 km and 6.0 km, whole kilometres.
		assertTrue(list.getPositionForView(row(list, c.jid())) < list.getPositionForView(row(list, b.jid())));
		assertEquals("2.0 km", text(row(list, c.jid()), R.id.distance));
		assertEquals("6.0 km", text(row(list, b.jid()), R.id.distance));
		tapOpensProfileOf(list, c);
		NearbyUsers.nearbyUsers.clear();
		// b's own query now answers with me at exactly the lat string, so opening the nearby
		// screen put my position on the server.
		sendPosition(b, lat + 0.05, lon);
		assertTrue(NearbyUsers.nearbyUsers.stream().anyMatch(u -> u.getJid().equals(me.jid()) && u.getLat().equals(String.valueOf(lat))));

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		JoChatUtils.currentContext = main;
		clickText(content, main.getString(R.string.label_show_nearby_members));
		AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(gps.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// The new fix is set before the settings screen answers, and lat + 1 must reach
		// JoChatUtils.lat even though that answer is RESULT_CANCELED, so the position is read
		// again on the result.
		here.setLatitude(lat + 1);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(main).receiveResult(settings, MainActivity.RESULT_CANCELED, null); // what that screen answers
		assertEquals(String.valueOf(lat + 1), JoChatUtils.lat);
	}

	@Test
	public void searchFindsByNicknamePartFromButtonOrKeyboard() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText criteria = (EditText) search.findViewById(R.id.searchET);
		View button = search.findViewById(R.id.search_btn);
		ListView list = (ListView) search.findViewById(R.id.search_result);

		// Drops the first three characters so only part of b's nickname is searched; c's row
		// staying out shows that part is b's alone.
		criteria.setText(b.nickname.substring(3));
		button.performClick();
		// The button stays disabled while a search runs and is enabled again when it ends, which
		// is what the wait watches.
		assertFalse(button.isEnabled());
		waitFor("the search", () -> button.isEnabled());
		assertEquals(b.nickname, text(row(list, b.jid()), R.id.member_name));
		assertNull(row(list, c.jid()));
		tapOpensProfileOf(list, b);

		criteria.setText(c.nickname.substring(3));
		criteria.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("the keyboard's search", () -> row(list, c.jid()) != null);
		assertNull(row(list, b.jid()));

		// the results reach the list on the main thread only
		criteria.setText(b.nickname.substring(3));
		button.performClick();
		// After a second with the main looper not run, the static results, which held c's row, are
		// empty: the search clears them at its start and fills them only on the main thread, which
		// the wait below lets through.
		Thread.sleep(1000);
		assertTrue(SearchActivity.listArray.isEmpty());
		waitFor("the search", () -> row(list, b.jid()) != null);

		// the connection lost: the search says so, ends and can be tried again
		((XMPPTCPConnection) JoChatUtils.connection).disconnect();
		button.performClick();
		waitFor("the failed search", () -> button.isEnabled());
		assertFalse(SearchActivity.pd.isShowing());
		assertEquals(search.getString(R.string.error_processing_request), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());

		// Leaving the screen empties the static results, so the next visit starts blank.
		search.onBackPressed();
		assertTrue(SearchActivity.listArray.isEmpty());
	}
}
