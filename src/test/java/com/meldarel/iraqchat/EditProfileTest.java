/*
 * Follows a new user from the waiting screen after registration, through the connection service,
 * to the profile editor, which the test fills in with a picked photo and saves. It then checks the
 * vCard on the server, the copy in the local profile table and the photo uploaded to the backend.
 * Finally it reopens the editor from the main screen's More page and checks that saving there only
 * closes it.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.services.XmppConnectionService;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.vo.VCardVo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;


import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** After registration the login opens the own profile; it is saved and opened again from "More". */
public class EditProfileTest extends LiveServerTest {

	private static View withText(View root, String text) {
		// Depth-first search, parent before children, returning the first TextView whose text
		// equals the given text exactly, or null when there is none.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = withText(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static void click(Activity a, int text) {
		((Button) withText(a.getWindow().getDecorView(), a.getString(text))).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileSavedAfterRegistrationReachesServerTableAndUploadsThenMoreShowsIt() throws Exception {
		User u = register("prof");
		signInAs(u);
		// AfterRegistActivity starts the connection service, and Robolectric only records that
		// start, so the test builds the service itself from the recorded intent and starts it with
		// no flags and start id 1.
		ActivityController<AfterRegistActivity> waiting = Robolectric.buildActivity(AfterRegistActivity.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(XmppConnectionService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(XmppConnectionService.class, service).create().startCommand(0, 1);
		EditProfileActivity edit = next(EditProfileActivity.class).get();
		assertTrue(waiting.get().isFinishing());
		assertEquals(u.nickname, text(edit, R.id.nickname));

		((EditText) edit.findViewById(R.id.status)).setText("On my way");
		((EditText) edit.findViewById(R.id.age)).setText("27");
		((EditText) edit.findViewById(R.id.location)).setText("Basra");
		edit.findViewById(R.id.female).performClick();
		File picture = File.createTempFile("photo", ".jpg");
		java.nio.file.Files.write(picture.toPath(), picture(1280, 960));
		edit.findViewById(R.id.profile_img).performClick();
		// The photo picker is only recorded; receiveResult hands the editor the temp file as if
		// the user had picked it.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Clears the screens started so far, so next() below takes the one that saving starts.
		shadowOf(app).clearNextStartedActivities();
		click(edit, R.string.edit_profile_save);
		ActivityController<MainActivity> main = next(MainActivity.class);
		assertTrue(edit.isFinishing());

		VCard server = new VCard();
		// Loaded through a peer of another freshly registered user, so it shows what the server
		// gives to others.
		server.load(peer(register("viewer")), u.jid());
		assertEquals(u.nickname, server.getField("nickname"));
		assertEquals("On my way", server.getField("status"));
		assertEquals("27", server.getField("age"));
		// Choosing female is stored as gender "1".
		assertEquals("1", server.getField("gender"));
		assertEquals("Basra", server.getField("city"));
		assertNotNull(server.getAvatar());
		VCardVo local = ProfileTabDataSource.getInstance(app).getVCardFromDB(u.jid());
		assertEquals("On my way|27|1|Basra", local.getStatus() + "|" + local.getAge() + "|" + local.getGender() + "|" + local.getCity());
		assertArrayEquals(server.getAvatar(), local.getAvatar());
		waitFor("the photo upload", () -> {
			// Polls the backend's uploads path until it serves the same bytes the app kept in
			// originalImageByteArray; a 404 surfaces as FileNotFoundException and means the upload
			// is not there yet.
			try (InputStream in = new URL(BACKEND + "uploads/" + u.number + ".jpg").openStream()) {
				return java.util.Arrays.equals(PrivateChatActivity.originalImageByteArray, in.readAllBytes());
			} catch (java.io.FileNotFoundException e) {
				return false;
			}
		});

		// Page 4 is the More page, which holds the edit-profile label.
		MainActivity.pager.setCurrentItem(4);
		idle();
		click(main.get(), R.string.label_edit_profile);
		EditProfileActivity again = next(EditProfileActivity.class).get();
		assertEquals("On my way", text(again, R.id.status));
		assertEquals("27", text(again, R.id.age));
		assertEquals("Basra", text(again, R.id.location));
		assertTrue(((RadioButton) again.findViewById(R.id.female)).isChecked());
		shadowOf(app).clearNextStartedActivities();
		click(again, R.string.edit_profile_save);
		waitFor("the screen to close", again::isFinishing);
		// Saving from there opens no new screen, unlike the first save after registration.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
