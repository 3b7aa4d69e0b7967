/*
 * Checks where the splash screen leads. A new user goes to the terms, and after agreeing to the
 * phone number screen; a registered user gets the connection service, which logs in and opens the
 * main screen. A newer version on the server brings up an update dialog. Robolectric only queues
 * started activities and services, so the tests take them off the application's shadow and build
 * them by hand.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.registration.PhoneNumberActivity;
import com.meldarel.registration.TearmsAndConditionsActivity;
import com.meldarel.services.XmppConnectionService;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.xmpp_operations.XmppConnSingleton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start, and the login through the server stand-in. */
public class StartTest extends LiveServerTest {

	private Intent nextActivity() throws Exception {
		// The splash starts its next screen after background work, so this waits until one is
		// queued and then takes it off the queue.
		waitFor("a screen to start", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void newUserIsLedToTheTermsThenToThePhoneNumber() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("1.0 *** 1", ((TextView) splash.findViewById(R.id.version)).getText().toString());
		assertEquals(TearmsAndConditionsActivity.class.getName(), nextActivity().getComponent().getClassName());
		// The splash also creates the JoChat folder in external storage.
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "JoChat").isDirectory());

		JoChatUtils.currentContext = null;
		// Marks the terms as agreed directly in the "settings" preferences, so the second splash
		// skips the terms screen.
		app.getSharedPreferences("settings", 0).edit().putBoolean("agreed", true).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(PhoneNumberActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void registeredUserLogsInThroughTheServiceAndReachesTheMainScreen() throws Exception {
		User u = register("start");
		signInAs(u);
		get("regist_su?username=" + u.number + "&type=AndroidIAP&date=''&exp_date=''&active=1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor("the connection service", () -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		// The queued service is created and started by hand with start id 1, since Robolectric
		// never runs it.
		Robolectric.buildService(XmppConnectionService.class, service).create().startCommand(0, 1);

		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(JoChatUtils.connection.isAuthenticated());
		assertEquals(u.jid() + "/phone", JoChatUtils.connection.getUser());
		// The singleton hands out the same connection the service stored in JoChatUtils.
		assertTrue(XmppConnSingleton.getConnection(app) == JoChatUtils.connection);
		waitFor("the SU state from the server", () -> "1".equals(JoChatUtils.suState));
	}

	@Test
	public void newerVersionOnTheServerAsksForAnUpdate() throws Exception {
		File version = new File("stubs/run/data/app_version");
		// Serves "2" as the app version, which is newer than the app's; the finally block deletes
		// the file so other tests see the usual version.
		Files.write(version.toPath(), "2".getBytes());
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The positive button opens the app's store page as a view intent.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.meldarel.iraqchat", store.getDataString());
		} finally {
			version.delete();
		}
	}
}
