/*
 * Keeps one shared Smack XMPP TCP connection in a static field and moves it one step forward on
 * each call to getConnection. The first call builds the configuration and connects. A later call
 * reconnects if the link dropped, or logs in if it is unauthenticated. Once authenticated, it runs
 * the post-login loading and shows the main activity. The last context passed in is kept
 * statically and used by the listeners, login and roster setup, so the helper methods assume
 * getConnection has already created the connection.
 */
package com.meldarel.xmpp_operations;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.meldarel.iraqchat.BuildConfig;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.ConnectionHandler;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PacketsHandler;
import com.meldarel.support_classes.PrivacyListManagerHandler;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.support_classes.SettingsVO;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import javax.security.sasl.SaslException;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class XmppConnSingleton extends Application {

	/**
	 * Null until setupConnection runs; the other methods dereference it without checking.
	 */
	static XMPPTCPConnection connection;
	private static final String TAG = "XmppConnSingleton";
	/**
	 * Overwritten on every getConnection call; read by setupConnection, LoginUser and
	 * requestRoaster.
	 */
	public static Context c;

	private XmppConnSingleton() {
		// Exists only to defeat instantiation.

	}

	/**
	 * Performs one transition per call, so the returned connection may still be unconnected or
	 * unauthenticated; a NoSuchAlgorithmException from login is printed, not thrown.
	 */
	public static XMPPConnection getConnection(Context co)
			throws SmackException, IOException, XMPPException {
		c = co;
		if (connection == null) {

			setupConnection(setupConnectionConfig(c));
		} else if (!connection.isConnected()) {
			connection.connect();

		} else if (!connection.isAuthenticated()) {

			try {
				XmppConnSingleton.LoginUser();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		} else {
			// Reached only when already connected and authenticated; finishes the current activity
			// before showing the main one.
			afterLoginOperations();
			if (JoChatUtils.currentContext != null) {
				((Activity) JoChatUtils.currentContext).finish();
				ActivitiesNavigation.showMainActivity();
			}

		}

		return connection;
	}

	public static void afterLoginOperations() throws SmackException.NoResponseException,
			XMPPException.XMPPErrorException, SmackException.NotConnectedException {
		XmppConnSingleton.requestRoaster();
		XmppConnSingleton.getPrivacyList();
		XmppConnSingleton.loadMyVcard();
		JoChatUtils.sendSUStateRequest(connection);
		ProcessBilling.getInstance(true);
	}

	/**
	 * Checks JoChatUtils.connection rather than this class's field and does nothing unless it is
	 * authenticated; items of the "blocked" list are appended to MainActivity.blockedUsers.
	 */
	public static void getPrivacyList() {
		try {
			if (JoChatUtils.connection != null
					&& JoChatUtils.connection.isAuthenticated()) {
				PrivacyListManager pm = PrivacyListManager
						.getInstanceFor(JoChatUtils.connection);
				pm.addListener(new PrivacyListManagerHandler());
				PrivacyList privacyList = pm.getPrivacyList("blocked");
				pm.setDefaultListName("blocked");
				if (privacyList != null) {
					List<PrivacyItem> items = privacyList.getItems();
					for (PrivacyItem pi : items) {
						MainActivity.blockedUsers.add(pi);
					}

				}
			}
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Host, port and service name come from string resources; the port string must parse as an
	 * integer or NumberFormatException is thrown.
	 */
	public static ConnectionConfiguration setupConnectionConfig(Context context) {
		ConnectionConfiguration connConfig = new ConnectionConfiguration(
				context.getString(R.string.host), Integer.parseInt(context
						.getString(R.string.secured_port)),
				context.getString(R.string.server_name));

		// The default SSL factory wraps the socket in TLS from the start, which is why in-stream
		// TLS negotiation is disabled below.
		connConfig.setSocketFactory(SSLSocketFactory.getDefault());
		connConfig.setDebuggerEnabled(BuildConfig.DEBUG);
		connConfig.setReconnectionAllowed(true);
		connConfig.setRosterLoadedAtLogin(true);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Passes a fresh ProviderManager to ServicesProviderController each time a configuration
		// is built.
		ServicesProviderController.configure(new ProviderManager());
		Log.i(TAG, "ConnectionConfiguration method");
		return connConfig;
	}

	public static void setupConnection(ConnectionConfiguration connConfig)
			throws SmackException, IOException, XMPPException {
		connection = new XMPPTCPConnection(connConfig);
		// Listeners are attached before connect so they see the first connection's events; an
		// AndFilter with no inner filters accepts every packet.
		connection.addConnectionListener(new ConnectionHandler(c));
		connection.addPacketListener(PacketsHandler.getInstance(c),
				new AndFilter());
		connection.connect();
		Log.i(TAG, "setup connection method");
	}

	public static void LoginUser() throws NoSuchAlgorithmException,
			SaslException, XMPPException, SmackException, IOException {

		// The JID is the stored username plus "@" and the server name; this needs setupConnection
		// to have run first.
		String password = JoChatUtils.getEncryptedPassword(c);
		String jid = SettingsVO.getInstance(c).getUsername()
				+ "@"
				+ c.getString(R.string.server_name);
		String resource = c.getString(R.string.resource_string);

		connection.login(jid, password, resource);

	}

	public static void closeConnection() throws SmackException.NotConnectedException {
		connection.disconnect();
	}

	public static void requestRoaster() {
		// Only registers PacketsHandler as the roster listener; the configuration already loads
		// the roster at login.
		Roster roster = connection.getRoster();
		roster.addRosterListener(PacketsHandler.getInstance(c));

	}

	public static void loadMyVcard() throws SmackException.NoResponseException,
			XMPPException.XMPPErrorException, SmackException.NotConnectedException {
		// Loading with no user given fetches the logged-in account's own vCard.
		VCard v = new VCard();
		v.load(connection);
	}

}
