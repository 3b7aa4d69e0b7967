/*
 * Reacts to XMPP connection events. Once a socket connects, it stores the connection in
 * JoChatUtils and logs in. Once authentication succeeds, it runs post-login work and routes the
 * user to the next screen based on JoChatUtils.currentContext. When the connection closes with an
 * error, it requests a new connection on a background thread; the other callbacks only log.
 */
package com.meldarel.support_classes;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.meldarel.iraqchat.AfterRegistActivity;
import com.meldarel.xmpp_operations.XmppConnSingleton;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.security.sasl.SaslException;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;

public class ConnectionHandler implements ConnectionListener {

	protected final static String TAG = ConnectionHandler.class.getName();
	Context c;

	public ConnectionHandler(Context context) {
		super();
		Log.i("Connection handler", "constructor");
		c = context;
	}

	@Override
	public void connected(final XMPPConnection connection) {
		Log.i("connected method", "connected");
		// Stored first, so JoChatUtils.connection already refers to this connection when LoginUser
		// runs.
		JoChatUtils.connection = connection;
		// Login failures are only printed; nothing here closes the connection or changes screen.
		try {
			XmppConnSingleton.LoginUser();
		} catch (SaslException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void authenticated(XMPPConnection connection) {
		Log.i("authenticated method", "authenticated");
		try {
			XmppConnSingleton.afterLoginOperations();
			// With a current context the user is routed by which screen it is; without one, only
			// an away presence is sent.
			if (JoChatUtils.currentContext != null) {
				// login after registration -> go to edit profile activity
				if (JoChatUtils.currentContext instanceof AfterRegistActivity) {
					((Activity) JoChatUtils.currentContext).finish();
					// Opened after the after-registration screen is finished, so it replaces that
					// screen instead of stacking on it.
					ActivitiesNavigation.showEditProfile();
				}
				// otherwise go to main activity if requested
				else if (JoChatUtils.showMainActivity) {
					if (JoChatUtils.currentContext != null) {
						((Activity) JoChatUtils.currentContext).finish();
					}
					// Cleared so later authentications, such as after a reconnect, do not reopen
					// the main screen.
					JoChatUtils.showMainActivity = false;

					// send available presence
					ActivitiesNavigation.showMainActivity();
					try {
						JoChatUtils.sendAvailablePresence();
					} catch (NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}

			else {
				// send away presence
				JoChatUtils.sendAwayPresence();
			}
		} catch (NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPErrorException e) {
			// On an XMPP error during post-login work, the current screen is closed and
			// registration restarts at the phone number step; with no current context, only the
			// trace is printed.
			if (JoChatUtils.currentContext != null) {
				((Activity) JoChatUtils.currentContext).finish();
				// return to phone number registration
				ActivitiesNavigation.showPhoneNumberActivity();
			}
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectionClosed() {
		Log.i("Connection listener", "connectionClosed");

	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.i("Connection listener", "connectionClosedOnError");
		// Reconnection runs on a new thread so this callback returns at once; failures are logged
		// and printed, and nothing retries.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Uses appContext rather than currentContext, so the call does not depend on
					// which screen is open.
					XmppConnSingleton.getConnection(JoChatUtils.appContext);
				} catch (SmackException e) {
					Log.i(TAG, "SmackException");
					e.printStackTrace();
				} catch (IOException e) {
					Log.i(TAG, "IOException");
					e.printStackTrace();
				} catch (XMPPException e) {
					Log.i(TAG, "XMPPException");
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.i("Connection listener", "reconnectingIn");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.i("Connection listener", "reconnectionSuccessful");

	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.i("Connection listener", "reconnectionFailed");

	}

}
