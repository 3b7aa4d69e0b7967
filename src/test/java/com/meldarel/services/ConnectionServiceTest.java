/*
 * Tests the connection service from boot: boot sends the boot broadcast, takes the service it
 * starts and starts it by hand, since Robolectric doesn't. Tests wait on JoChatUtils' static
 * connection. until polls without running the main looper while the login runs on other threads,
 * and waitFor is used where looper work must run. Peer connections from LiveServerTest set up the
 * server-side state (privacy list, vCard, roster) or watch the app's presence. StoreStandIn is
 * reset before each test and the ProcessBilling helper cleared after it.
 */
package com.meldarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;
import com.meldarel.LiveServerTest;
import com.meldarel.iqchat.custom_provider.SuState;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.xmpp_operations.XmppConnSingleton;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The boot receiver starts the connection service, which logs in and keeps the connection. */
public class ConnectionServiceTest extends LiveServerTest {

	@Before
	public void resetStore() throws Exception {
		StoreStandIn.reset();
	}

	@After
	public void disposeBilling() throws Exception {
		// The static billing helper is cleared after each test: the reconnect test waits for it to
		// be set as the sign that the login ended, and a leftover would pass that wait too early.
		setStatic(ProcessBilling.class, "mHelper", null);
	}

	/** The phone has booted: the manifest's receiver starts the service the way Android would. */
	private void boot() {
		// The broadcast goes to the manifest's receiver, and idle delivers it so the service start
		// is queued.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(XmppConnectionService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(XmppConnectionService.class, service).create().startCommand(0, 1);
	}

	/** Waits without running the main looper. */
	private static void until(String what, Callable<Boolean> condition) throws Exception {
		// Checks every 50 ms for up to 15 s and fails naming what it waited for; only background
		// threads can make the condition true, since the looper never runs here.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	private static boolean loggedIn() {
		return JoChatUtils.connection != null && JoChatUtils.connection.isAuthenticated();
	}

	private static String suOnServer(XMPPTCPConnection c) throws Exception {
		// Sends an SuState query and returns the server's answer; nextResultOrThrow throws on an
		// error reply or a timeout.
		return ((SuState) c.createPacketCollectorAndSend(new SuState()).nextResultOrThrow()).getSuState();
	}

	@Test
	public void unregisteredUserGetsNoConnection() throws Exception {
		boot();
		// Half a second is left for any login to begin; both static connections must still be null
		// for an unregistered user.
		Thread.sleep(500);
		assertNull(getStatic(XmppConnSingleton.class, "connection"));
		assertNull(JoChatUtils.connection);
	}

	@Test
	public void registeredUserLogsInWithItsPrivacyListVCardRosterAndSuState() throws Exception {
		User u = register("conn");
		User blocked = register("blkd");
		User friend = register("frnd");
		XMPPTCPConnection other = peer(u);
		// A list named "blocked" with one deny item (allow false, order 1) for the blocked user's
		// address.
		PrivacyListManager.getInstanceFor(other).createPrivacyList("blocked",
				Arrays.asList(new PrivacyItem(PrivacyItem.Type.jid, blocked.jid(), false, 1)));
		VCard card = new VCard();
		card.setField("status", "set elsewhere");
		// The status is saved from another session, so the app can only get it by loading the
		// vCard at login.
		card.save(other);
		get("regist_su?username=" + u.number + "&type=AndroidIAP&date=''&exp_date=''&active=1");
		// Binds the store's billing intent to StoreStandIn, so ProcessBilling's queries are
		// answered in the same process.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StoreStandIn.class.getName()), new StoreStandIn(app));
		signInAs(u);
		// the app's session alone: the server lets no one change the default list beside another session
		other.disconnect();
		boot();
		until("the login and the server's SU state", () -> loggedIn() && "1".equals(JoChatUtils.suState));
		assertEquals(u.jid() + "/phone", JoChatUtils.connection.getUser());
		// The login reads the privacy list into MainActivity.blockedUsers.
		assertEquals(1, MainActivity.blockedUsers.size());
		assertEquals(blocked.jid(), MainActivity.blockedUsers.get(0).getValue());
		assertTrue(JoChatUtils.isBlockedUser(blocked.jid()));
		until("the own vCard in the profile table", () -> ProfileTabDataSource.getInstance(app).getVCardFromDB(u.jid()) != null);
		assertEquals("set elsewhere", ProfileTabDataSource.getInstance(app).getVCardFromDB(u.jid()).getStatus());

		// A new session adds a roster entry after the login, which the app's roster listener must
		// pick up.
		other = peer(u);
		other.getRoster().createEntry(friend.jid(), "frnd", null);
		waitFor("the roster listener to list the new entry", () -> MainActivity.friendsList.containsKey(friend.jid()));

		// the store answers "not purchased": the SU state falls back and the backend is told so
		waitFor("the billing query", () -> "0".equals(JoChatUtils.suState));
		XMPPTCPConnection again = other;
		// The app reports the fallback to the backend, and the server then answers "0" as well.
		waitFor("the SU registration page told 0", () -> "0".equals(suOnServer(again)));
	}

	@Test
	public void connectionClosedOnErrorIsOpenedAgain() throws Exception {
		User u = register("recn");
		signInAs(u);
		boot();
		// the billing helper is the last thing the login starts
		until("the login", () -> loggedIn() && getStatic(ProcessBilling.class, "mHelper") != null);
		// Cast to the TCP connection so its socket can be read by reflection.
		XMPPTCPConnection c = (XMPPTCPConnection) JoChatUtils.connection;
		// Smack's own reconnection taken out: only the app's ConnectionHandler may reconnect
		((java.util.Collection<?>) field(XMPPConnection.class, c, "connectionListeners")).removeIf(l -> l instanceof ReconnectionManager);
		Socket broken = socket(c);
		// Closing the socket underneath the connection stands for a network failure.
		broken.close();
		// a blocked read may not notice; the app's next stanza fails on the dead socket
		try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			// the reader noticed first
		}
		// A new socket object behind an authenticated connection shows the app logged in again.
		until("the login on a new socket", () -> loggedIn() && socket(c) != broken);
	}

	@Test
	public void leavingWithHomeSendsAwayAndComingBackSendsAvailable() throws Exception {
		User u = register("pres");
		User watcher = register("wtch");
		XMPPTCPConnection w = peer(watcher);
		// Both sides add each other, and the test waits until the watcher's entry has a
		// subscription, so the watcher receives the app's presence.
		peer(u).getRoster().createEntry(watcher.jid(), "wtch", null);
		w.getRoster().createEntry(u.jid(), "pres", null);
		until("the watcher's subscription", () -> w.getRoster().getEntry(u.jid()) != null
				&& w.getRoster().getEntry(u.jid()).getType() != org.jivesoftware.smack.packet.RosterPacket.ItemType.none);
		signInAs(u);
		boot();
		// the login ends with Smack's own "available"
		until("the login's presence", () -> w.getRoster().getPresenceResource(u.jid() + "/phone").isAvailable()
				&& w.getRoster().getPresenceResource(u.jid() + "/phone").getMode() == null);
		// Only presences from the app's resource count, and the collector is made after the
		// login's presence so that presence isn't seen again.
		PacketCollector seen = w.createPacketCollector(new AndFilter(new PacketTypeFilter(Presence.class),
				new FromMatchesFilter(u.jid() + "/phone", false)));

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Opening the main screen sends "available", not "away".
		assertFalse(nextIsAway(seen));
		// userLeaving, as when Home is pressed, followed by stop must send "away".
		main.userLeaving().pause().stop();
		assertTrue(nextIsAway(seen));
		main.restart().resume();
		assertFalse(nextIsAway(seen));
	}

	/** Whether the next "available" or "away" presence the watcher sees is away. */
	private static boolean nextIsAway(PacketCollector seen) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			// Idles the looper every round, since presences may be sent from main-thread work.
			// Non-available types are skipped, each poll lasts 200 ms, and the wait fails after 15
			// s.
			idle();
			Presence p = (Presence) seen.nextResult(200);
			if (p != null && p.getType() == Presence.Type.available) {
				return p.getMode() == Presence.Mode.away;
			}
		}
		throw new AssertionError("no presence seen");
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		// Reads a private field by reflection; this is how the test reaches Smack's listener list
		// and the connection's socket.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Socket socket(XMPPTCPConnection c) throws Exception {
		return (Socket) field(XMPPTCPConnection.class, c, "socket");
	}
}
