/*
 * Base class for tests that run the app against a server on localhost. Static helpers register
 * fresh users over the backend's HTTP routes, store one as the signed-in user, log the app in on a
 * thread of its own and open plain Smack clients as peers. Each test starts in resetAppState,
 * which clears the app's static fields (several through reflection), and ends in disconnect, which
 * lets running tasks finish and then closes the app's connection and every peer. The waiting
 * helpers keep idling the main looper, so work that background threads post to it still runs.
 */
package com.meldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.tabs_fragments.RoomsFragment;
import com.meldarel.xmpp_operations.XmppConnSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: they talk to the live server stand-in (bash stubs/server.sh start) on localhost.
 * Gives a fresh user registered through the backend's own routes, a plain Smack peer, and resets the
 * app's static state around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveServerTest {

	/**
	 * All HTTP helpers append their route and query to this base.
	 */
	public static final String BACKEND = "http://localhost:5280/app/";
	private static final Random RANDOM = new Random();
	protected Application app;
	/**
	 * Every client that peer() opens is kept here, so disconnect can close it even when the test
	 * failed midway.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	/** A user registered through mv, the SMS outbox, pv and rna, as the registration screens do. */
	public static class User {
		public String number, pin, nickname;

		public String jid() {
			return number + "@localhost";
		}
	}

	@Before
	public void resetAppState() throws Exception {
		// Robolectric gives each test a fresh application, but static fields outlive it in the
		// same JVM. Every static that ties the app to a context, connection, screen or room is
		// therefore reset before the test runs.
		app = RuntimeEnvironment.getApplication();
		JoChatUtils.currentContext = null;
		JoChatUtils.appContext = app;
		JoChatUtils.mainActivity = null;
		JoChatUtils.connection = null;
		JoChatUtils.suState = "0";
		JoChatUtils.roomID = null;
		JoChatUtils.inRoom = false;
		JoChatUtils.showMainActivity = false;
		JoChatUtils.recreatMainActivity = false;
		MainActivity.friendsList.clear();
		MainActivity.blockedUsers.clear();
		MainActivity.bitmapsTempStorage.clear();
		MainActivity.m = null;
		MainActivity.menuInflater = null;
		setStatic(XmppConnSingleton.class, "connection", null);
		// the data sources keep the database of the test before
		for (Class<?> c : new Class<?>[] { InboxTabDataSource.class, PrivateMsgsDataSource.class, ProfileTabDataSource.class }) {
			setStatic(c, "dbHelper", null);
		}
		resetBilling();
		// the rooms list fetches on its first resume
		RoomsFragment.rooms.clear();
		RoomsFragment.getRooms = true;
	}

	/** ProcessBilling's statics: every login sets up billing (the SU dialog too) and leaves a helper behind. */
	public static void resetBilling() throws Exception {
		// Each name must exist on ProcessBilling exactly as written, or getDeclaredField throws
		// and every test fails in setup.
		for (String name : new String[] { "mHelper", "activity", "dialog" }) {
			setStatic(ProcessBilling.class, name, null);
		}
		setStatic(ProcessBilling.class, "purchaseItems", false);
	}

	@After
	public void disconnect() throws Exception {
		// the test's own tasks end here, not in the next test, where they would redraw a closed screen
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls every 50 ms for at most 5 seconds; a task still running after that is left alone
		// and teardown goes on.
		for (long end = System.currentTimeMillis() + 5000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		// Runs the callbacks the finished tasks posted to the main thread before the connections
		// close.
		idle();
		// Read by reflection; it is still null when the app never connected during this test.
		XMPPConnection own = (XMPPConnection) getStatic(XmppConnSingleton.class, "connection");
		if (own != null && own.isConnected()) {
			((XMPPTCPConnection) own).disconnect();
		}
		for (XMPPConnection peer : peers) {
			if (peer.isConnected()) {
				((XMPPTCPConnection) peer).disconnect();
			}
		}
	}

	public static String get(String pathAndQuery) throws Exception {
		return post(pathAndQuery, null);
	}

	/** With a form body, a POST. */
	public static String post(String pathAndQuery, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + pathAndQuery).openConnection();
		// setDoOutput makes HttpURLConnection send a POST, and the form goes out as raw UTF-8
		// bytes with no further encoding, so callers pass it already in key=value form.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Codes of 400 and above are read from the error stream, so a failing route returns its
		// error body instead of throwing; getErrorStream can return null, which the loop below
		// treats as an empty body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** The screen with "from" read as "to" in every string: points the app at a backend or service that fails. */
	public static Context replacing(Activity a, String from, String to) {
		Resources r = a.getResources();
		@SuppressWarnings("deprecation")
		Resources replaced = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public CharSequence getText(int id) {
				// Only getText is overridden, so a lookup that bypasses it still sees the original
				// string; for example, from "localhost" and to "nowhere" turns every string naming
				// localhost into one naming nowhere.
				return r.getText(id).toString().replace(from, to);
			}
		};
		return new ContextWrapper(a) {
			@Override
			public Resources getResources() {
				return replaced;
			}
		};
	}

	public static String newNumber() {
		// nextInt(89999999) yields 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
		// every number has 12 digits; for example, a draw of 2345678 gives 964712345678.
		return "9647" + (10000000 + RANDOM.nextInt(89999999));
	}

	/** The last PIN the backend "texted" to the number (stubs/run/data/sms_outbox.txt). */
	public static String pinFor(String number) throws Exception {
		String pin = null;
		for (String line : Files.readAllLines(new File("stubs/run/data/sms_outbox.txt").toPath(), StandardCharsets.UTF_8)) {
			// The trailing space stops a number from matching a longer number that starts with it.
			// Later lines overwrite earlier ones, so the newest PIN wins, and null is returned
			// when the number never got one.
			if (line.startsWith(number + " ")) {
				pin = line.substring(number.length() + 1).trim();
			}
		}
		return pin;
	}

	public static User register(String nickname) throws Exception {
		User u = new User();
		u.number = newNumber();
		// The nickname gets the number's last six digits, so names vary with the number; for
		// example, "bla" with 964712345678 becomes bla345678.
		u.nickname = nickname + u.number.substring(6);
		get("mv?msisdn=" + u.number);
		u.pin = pinFor(u.number);
		get("pv?msisdn=" + u.number + "&pinCode=" + u.pin);
		assertTrue(post("rna?nickname=" + u.nickname + "&msisdn=" + u.number, "password=" + u.pin).equals("1"));
		return u;
	}

	/** Stores the user in the app's settings as the registration screens leave them. */
	public void signInAs(User u) {
		SettingsVO s = SettingsVO.getInstance(app);
		s.saveUsername(u.number);
		s.savePassword(u.pin);
		s.saveNickname(u.nickname);
		s.setAgreed(true);
		s.setRegistered(true);
	}

	/** The screen the app starts next, started as Android would start it. */
	public <T extends Activity> ActivityController<T> next(Class<T> screen) throws Exception {
		// peek waits without taking the intent, and only then is it taken, so a later next() sees
		// the screen after this one.
		waitFor("a screen to start", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup();
	}

	/** Starts the app's login as the user, the way the connection service does, on a thread of its own. */
	public Thread startLogIn(User u) {
		signInAs(u);
		// Runs off the test thread so the test can keep idling the main looper meanwhile; an
		// exception is only printed, so a failed login shows up as logIn's timeout or failing
		// assertion.
		Thread login = new Thread(() -> {
			try {
				XmppConnSingleton.getConnection(app);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		login.start();
		return login;
	}

	/** Logs the app in as the user and waits for the login's work. */
	public void logIn(User u) throws Exception {
		Thread login = startLogIn(u);
		// and the own vCard stored: the tables are made (one helper at a time)
		waitFor("the login", () -> !login.isAlive() && ProfileTabDataSource.getInstance(app).jidExistInDB(u.jid()));
		assertTrue(JoChatUtils.connection.isAuthenticated());
	}

	/** A second client: a plain Smack connection logged in as the user. */
	public XMPPTCPConnection peer(User u) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5223, "localhost");
		// Port 5223 with the default SSL socket factory means TLS starts on connect, so Smack's
		// own STARTTLS negotiation is turned off.
		config.setSocketFactory(SSLSocketFactory.getDefault());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection c = new XMPPTCPConnection(config);
		peers.add(c);
		c.connect();
		// Peers log in under resource "peer", with the MD5 hex of the PIN as the password.
		c.login(u.jid(), md5(u.pin), "peer");
		return c;
	}

	/** a asks u for its presence and u's client accepts: "to" for a ("both" if u followed a). */
	public void follow(User a, User u) throws Exception {
		XMPPTCPConnection pa = peer(a), pu = peer(u);
		pu.getRoster(); // a loaded roster accepts every request (Smack's default mode)
		pa.sendPacket(presence(Presence.Type.subscribe, u.jid()));
		waitFor("a follows u", () -> typeOf(pa, u) == RosterPacket.ItemType.to || typeOf(pa, u) == RosterPacket.ItemType.both);
		pa.disconnect();
		pu.disconnect();
	}

	/** Makes a and b mutual contacts ("both"). */
	public void makeFriends(User a, User b) throws Exception {
		follow(a, b);
		follow(b, a);
	}

	public static RosterPacket.ItemType typeOf(XMPPConnection c, User u) {
		return c.getRoster().getEntry(u.jid()) == null ? null : c.getRoster().getEntry(u.jid()).getType();
	}

	/** A chat message as the app sends it: body and the sender's nickname. */
	public static Message chatMessage(User from, User to, String body) {
		Message m = new Message(to.jid(), Message.Type.chat);
		m.setBody(body);
		m.addExtension(new Nick(from.nickname));
		return m;
	}

	/** The messages the connection receives from now on. */
	public static List<Message> received(XMPPConnection c) {
		// Copy-on-write because Smack adds messages from its listener thread while the test thread
		// iterates the list.
		List<Message> got = new CopyOnWriteArrayList<Message>();
		c.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		return got;
	}

	/** Opens the private chat with the user as ActivitiesNavigation.showPrivateChatActivity does. */
	public PrivateChatActivity openChat(User u) {
		Intent i = new Intent(app, PrivateChatActivity.class).putExtra("jid", u.jid()).putExtra("nickname", u.nickname)
				.putExtra("resource", "");
		PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, i).setup().get();
		idle();
		return chat;
	}

	/** A JPEG of that size. */
	public static byte[] picture(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed at quality 90; the content does not matter, only that the
		// bytes are a real JPEG of that size.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static Presence presence(Presence.Type type, String to) {
		Presence p = new Presence(type);
		p.setTo(to);
		return p;
	}

	public static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, 32 characters in all; %02x keeps
		// leading zeros and prints a negative byte as its unsigned value, so 10 gives 0a and -1
		// gives ff.
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Runs the main looper until the condition holds; fails after the time is up. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Allows 15 seconds; the condition is checked after each idle of the main looper, then
		// again 50 ms later.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		// An AssertionError, so JUnit reports a failure that names what was awaited.
		throw new AssertionError("timed out waiting for " + what);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Object getStatic(Class<?> c, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself, not inherited ones, and
		// setAccessible lets non-public fields be reached.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
