/*
 * Exercises the main screen's More page (pager page 4) for a freshly registered, logged-in user.
 * Tests find its entries by their visible text, click them and build whichever activity the click
 * started from the captured intent. The alerts test has a second user send chat messages, then
 * checks through Robolectric's vibrator and media player shadows whether an incoming message
 * buzzes and rings. The language test follows the settings screen through its restart and then
 * brings the main screen back in the new language.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ToggleButton;

import com.meldarel.LiveServerTest;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Settings (alerts, language) and about us, from the More page. */
public class SettingsTest extends LiveServerTest {

	private User me;
	private ActivityController<MainActivity> main;

	/**
	 * Builds a fresh user and main screen for every test; the main controller is kept so tests can
	 * pause and resume it.
	 */
	@Before
	public void openTheMorePage() throws Exception {
		me = register("sett");
		logIn(me);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.pager.setCurrentItem(4);
		idle();
	}

	private static View find(ActivityController<?> a, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the content view by visible text; the first match wins, and null comes back
		// when nothing matches.
		a.get().findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	private ActivityController<SettingsActivity> openSettings() {
		find(main, main.get().getString(R.string.settings)).performClick();
		// Started activities are queued on the application's shadow instead of run, so the target
		// class is checked before the settings screen is built by hand.
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
	}

	@Test
	public void alertsToggleTurnsSoundAndVibrationOffAndOn() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		ToggleButton toggle = (ToggleButton) settings.get().findViewById(R.id.togglebutton);
		// Alerts start out on; the click below turns them off, and SettingsVO shows the stored
		// value.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(SettingsVO.getInstance(app).isNotificationAlertsOn());

		User b = register("sett");
		XMPPTCPConnection peer = peer(b);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Makes the default notification sound playable for the shadow player (60000 ms long, no
		// prepare delay), so the app's player can reach the STARTED state.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new MediaInfo(60000, 0));
		// Records every player the app creates, so the test can count the sounds.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The first pass runs with alerts off from the click above and the second with them on,
		// because each pass ends by toggling; so vibration and sound must equal on.
		for (boolean on : new boolean[] {false, true}) {
			ActionBar.Tab chats = MainActivity.actionBar.getTabAt(2);
			// Puts the chats tab back to its plain icon, so the wait below only passes on this
			// message's unread mark.
			chats.setIcon(R.drawable.chat);
			Message m = new Message(me.jid(), Message.Type.chat);
			m.setBody("alert " + on);
			m.addExtension(new Nick(b.nickname));
			peer.sendPacket(m);
			// The unread mark shows the message was handled, so by then any vibration or sound has
			// begun.
			waitFor("the message's unread mark", () -> shadowOf(chats.getIcon()).getCreatedFromResId() == R.drawable.chat_active);
			assertEquals(on, shadowOf(vibrator).isVibrating());
			// With alerts on, exactly one player must exist and be playing; with them off, none
			// may be created.
			assertEquals(on, sounds.size() == 1 && sounds.get(0).getState() == ShadowMediaPlayer.State.STARTED);
			toggle.performClick();
		}
	}

	@Test
	public void languageSwitchesTheSettingsAndRebuildsTheMainScreen() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		// The Arabic choice is hidden at first; choosing English finishes the screen and starts it
		// again, and the restarted screen shows the Arabic choice.
		assertEquals(View.GONE, settings.get().findViewById(R.id.arabic_language_layout).getVisibility());
		find(settings, "English").performClick();
		assertTrue(settings.get().isFinishing());
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertEquals(View.VISIBLE, settings.get().findViewById(R.id.arabic_language_layout).getVisibility());

		// Choosing Arabic updates the open screen in place, as its title shows.
		find(settings, "العربية").performClick();
		idle();
		assertEquals("الإعدادات", settings.get().getTitle().toString());
		// Pausing and resuming makes the main screen rebuild for the new language, and the
		// recreatMainActivity flag is cleared once that rebuild has run.
		main.pause().resume();
		idle();
		MainActivity.pager.setCurrentItem(4);
		idle();
		assertTrue(find(main, "تعديل الملف الشخصي") != null);
		assertFalse(JoChatUtils.recreatMainActivity);
	}

	@Test
	public void aboutUsOpensTheWebPage() {
		// About us starts a view intent for the web page and opens no screen of the app.
		find(main, main.get().getString(R.string.label_about_us)).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.chatapp.example", web.getDataString());
	}
}
