/*
 * Static helpers working on shared globals. currentContext supplies the context for toasts,
 * progress dialogs, keyboard hiding, screen width and language changes. The connection field feeds
 * the presence sends and the last-activity query, and these do nothing or return -1 while it is
 * missing or not authenticated. runOnMainThread lets background code show toasts, dismiss dialogs
 * and update the tab icon. Sound and vibration follow the alert setting read from SettingsVO.
 */
package com.meldarel.support_classes;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.meldarel.http_async_tasks.InAppPurchaseRegisterAsyncTask;
import com.meldarel.iqchat.custom_provider.SuState;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * The app's shared state and helpers. The screens and the connection service reach each other
 * through these static fields.
 */
public class JoChatUtils {

	private static final String TAG = "JoChatUtils";
	/**
	 * Notification channel id; showNotification creates the channel on API 26 and later before
	 * building with it.
	 */
	private static final String CHANNEL_ID = "messages";
	// the activity in front, set in each onResume
	public static Context currentContext;
	/**
	 * Fallback context for toasts when no screen is registered.
	 */
	public static Context appContext;
	public static MainActivity mainActivity;
	// set by ConnectionHandler.connected
	public static XMPPConnection connection;
	// "1" for a super user, as the server or the billing says
	public static String suState = "0";
	public static String lat;
	/**
	 * Both stay null until getMyLocation finds a fix; a call that finds none keeps the old values.
	 */
	public static String lon;
	// the room joined now, if inRoom
	public static String roomID;
	public static boolean inRoom = false;
	// open MainActivity once the login is done
	public static boolean showMainActivity = false;
	// MainActivity is rebuilt on its next resume (after a language change)
	public static boolean recreatMainActivity = false;

	/**
	 * Runs r now when on the main thread, else posts it there.
	 */
	private static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			// Off the main thread the runnable is queued and runs later, after the caller has
			// returned.
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public static void changeDefaultLanguage(String language) {
		Locale locale = new Locale(language);
		// The new default also drives getDate, which formats with Locale.getDefault().
		Locale.setDefault(locale);
		// the application's resources and those of the screen in front
		Resources[] all = { currentContext.getApplicationContext().getResources(), currentContext.getResources() };
		for (Resources res : all) {
			// Works on a copy, so the configuration held by the Resources is not edited in place.
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	public static void resetScreen(Activity activity) {
		// Rebuilding the activity reloads its views with the new locale's strings.
		activity.recreate();
	}

	/**
	 * Fills lat and lon from the last known location, GPS first, then the network provider.
	 */
	public static void getMyLocation(Context c) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Reads cached fixes only and starts no location request, so the result can be old or
			// missing.
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				lat = String.valueOf(location.getLatitude());
				lon = String.valueOf(location.getLongitude());
			}
		} catch (SecurityException e) {
			// location permission not granted
			e.printStackTrace();
		}
	}

	public static void sendAvailablePresence() throws NotConnectedException {
		if (connection != null && connection.isAuthenticated()) {
			connection.sendPacket(new Presence(Presence.Type.available));
		}
	}

	public static void sendAwayPresence() throws NotConnectedException {
		if (connection != null && connection.isAuthenticated()) {
			// In XMPP, "away" is an available presence with the away mode.
			Presence presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.away);
			connection.sendPacket(presence);
		}
	}

	// called from doInBackground too
	public static void dismissDialog(final ProgressDialog pd) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing for a null dialog or one already closed.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		});
	}

	public static void ShowToast(final int resId, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Context c = currentContext != null ? currentContext : appContext;
				Toast.makeText(c, resId, duration).show();
			}
		});
	}

	public static void ShowToast(final String text, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Context c = currentContext != null ? currentContext : appContext;
				Toast.makeText(c, text, duration).show();
			}
		});
	}

	public static ProgressDialog showGeneralProgressDialog(String title, String message, boolean cancelable) {
		// Indeterminate; currentContext must be the activity in front for the dialog to show.
		return ProgressDialog.show(currentContext, title, message, true, cancelable);
	}

	/**
	 * XEP-0012 idle time in seconds: 0 when online, negative when it could not be had.
	 */
	public static long getLastActivity(String jid) {
		if (connection == null || !connection.isAuthenticated()) {
			// Not connected reads as -1, the same as a failed query.
			return -1;
		}
		try {
			return LastActivityManager.getInstanceFor(connection).getLastActivity(jid).getIdleTime();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		return -1;
	}

	// the last-seen text
	public static String parseDate(long time) {
		// 12-hour clock with AM/PM, day before month; 14:05 prints as "02:05 PM".
		return getDate(time, "dd/MM hh:mm a");
	}

	public static String getDate(long milliSeconds, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
		return formatter.format(new Date(milliSeconds));
	}

	/**
	 * Notification 0; a tap opens MainActivity with the given action ("0" opens the chats tab).
	 */
	public static void showNotification(String title, String text, int icon, String action, Context c) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(c, MainActivity.class);
		intent.setAction(action);
		// NEW_TASK lets a non-activity context such as a service start it; CLEAR_TOP reuses a
		// running MainActivity and drops the screens above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Added only from API 23, where the flag first exists.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Intents that differ only in extras would share one PendingIntent. Here they differ by
		// action, so each action keeps its own.
		PendingIntent pi = PendingIntent.getActivity(c, 0, intent, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// silent channel: playSound and vibrate give the alert, as the settings allow
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					c.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(c, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(c);
		}
		builder.setContentTitle(title).setContentText(text).setSmallIcon(icon)
				.setContentIntent(pi).setAutoCancel(true);
		// The fixed id 0 means each new notification replaces the last one.
		nm.notify(0, builder.build());
	}

	public static void playSound(Context c) {
		if (SettingsVO.getInstance(c).isNotificationAlertsOn()) {
			Ringtone r = RingtoneManager.getRingtone(c,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (r != null) {
				r.play();
			}
		}
	}

	public static void vibrate(Context c) {
		if (SettingsVO.getInstance(c).isNotificationAlertsOn()) {
			Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				// Vibrates for 500 milliseconds.
				v.vibrate(500);
			}
		}
	}

	/**
	 * Marks the chats tab (index 2) as having unread messages; selecting the tab sets its icons
	 * again (TabChangedListener).
	 */
	public static void updateChatTabIcon(final int unread) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when MainActivity has no action bar or fewer than three tabs.
				if (MainActivity.actionBar != null && MainActivity.actionBar.getTabCount() > 2) {
					ActionBar.Tab tab = MainActivity.actionBar.getTabAt(2);
					tab.setIcon(unread > 0 ? R.drawable.chat_active : R.drawable.chat);
				}
			}
		});
	}

	public static void changeMainActivityTitle(String title) {
		if (mainActivity != null) {
			mainActivity.setTitle(title);
		}
	}

	public static Bitmap byteArrayToBitmap(byte[] bytes) {
		// Returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 is lossy and drops transparency.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		// NO_WRAP gives one line with no breaks; base64ToBitmap decodes it with DEFAULT.
		return Base64.encodeToString(bitmapToByteArray(bitmap), Base64.NO_WRAP);
	}

	public static Bitmap base64ToBitmap(String data) {
		return byteArrayToBitmap(Base64.decode(data, Base64.DEFAULT));
	}

	public static Bitmap fileToBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static int getDeviceScreenWidth() {
		// Width in pixels of the screen the current context belongs to.
		return currentContext.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Drops the cached avatars when a list screen pauses. They are not recycled: views of a
	 * screen that comes back may still draw them; the adapters fill the cache again.
	 */
	public static void recycleBitmap() {
		MainActivity.bitmapsTempStorage.clear();
	}

	public static boolean isBlockedUser(String jid) {
		// Exact string match against each privacy item's value.
		for (PrivacyItem item : MainActivity.blockedUsers) {
			if (jid.equals(item.getValue())) {
				return true;
			}
		}
		return false;
	}

	// the reply reaches PacketsHandler.processIQ
	public static void sendSUStateRequest(XMPPConnection conn) throws NotConnectedException {
		conn.sendPacket(new SuState());
	}

	public static void callSURegistLink(String username, String active) {
		new InAppPurchaseRegisterAsyncTask(username, active).execute();
	}

	/**
	 * The XMPP password: lowercase hex MD5 of the stored password, as the backend sets it at
	 * registration.
	 */
	public static String getEncryptedPassword(Context c) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// MD5 gives 16 bytes, which the loop writes as 32 hex characters.
		byte[] digest = md.digest(SettingsVO.getInstance(c).getPassword().getBytes(Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// The mask maps each byte to 0..255, so a byte of -1 prints as "ff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	// cache buster for the backend's URLs
	public static int createRandomNumber() {
		// Ranges from 0 to Integer.MAX_VALUE - 1 and is never negative.
		return new Random().nextInt(Integer.MAX_VALUE);
	}

	public static void hideSoftKeyboard() {
		// The cast requires currentContext to be an Activity.
		Activity activity = (Activity) currentContext;
		View view = activity.getCurrentFocus();
		// Does nothing when no view in the window has focus.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
