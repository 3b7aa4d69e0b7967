/*
 * Checks the friends page and the contacts screen that the new-message menu item opens. Both must
 * list only b, the mutual friend, and not c, whom a merely follows. b's row must show the nickname
 * fetched from the backend, plus the SU badge and photo from b's saved vCard. checkAndTapB holds
 * the checks shared by the two screens. The last part runs GetRosterNicknameAsyncTask against an
 * unreachable backend, with an earlier result left in place, to show that a failed request does
 * not reuse it.
 */
package com.meldarel.tabs_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.http_async_tasks.GetRosterNicknameAsyncTask;
import com.meldarel.iraqchat.ContactsActivity;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The friends page and the "new message" list (mutual contacts only). */
public class FriendsTest extends LiveServerTest {

	/**
	 * Set by the test before checkAndTapB runs, since the helper compares against it.
	 */
	private User b;

	/** Checks b's row (photo, SU badge, nickname from the backend) and that a tap opens the chat. */
	private void checkAndTapB(Activity screen, ListView list) throws Exception {
		// Waits for three conditions together: exactly one row, the roster name updated to b's
		// nickname, and b's vCard stored in the profile database.
		waitFor("b's nickname and profile", () -> list.getAdapter().getCount() == 1
				&& b.nickname.equals(((RosterEntry) list.getAdapter().getItem(0)).getName())
				&& ProfileTabDataSource.getInstance(app).jidExistInDB(b.jid()));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(b.nickname, ((TextView) row.findViewById(R.id.member_name)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.suImg).getVisibility());
		// 48 is the width of the avatar b saved, so the row shows b's own photo rather than a
		// default.
		assertEquals(48, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.member_img)).getDrawable()).getBitmap().getWidth());
		list.performItemClick(row, 0, 0);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b.jid(), chat.getStringExtra("jid"));
		assertEquals(b.nickname, chat.getStringExtra("nickname"));
	}

	@Test
	public void friendsPageAndNewMessageListMutualFriendsAndOpenAChat() throws Exception {
		User a = register("fra"), c = register("frc");
		b = register("frb");
		makeFriends(a, b);
		follow(a, c);
		VCard v = new VCard();
		v.setAvatar(picture(48, 32));
		// The "su" field of "1" is what makes the SU badge visible in b's row.
		v.setField("su", "1");
		v.save(peer(b));
		logIn(a);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Index 3 is the page that holds the friends list R.id.list.
		MainActivity.pager.setCurrentItem(3);
		idle();
		checkAndTapB(main, (ListView) main.findViewById(R.id.list));

		shadowOf(main).clickMenuItem(R.id.new_msg);
		Intent contacts = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
		ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class, contacts).setup().get();
		checkAndTapB(screen, (ListView) screen.findViewById(R.id.friends_list));
		// Tapping a contact also finishes the contacts screen.
		assertTrue(screen.isFinishing());

		// c's nickname asked with the backend out of reach, after b's was answered: c does not get b's
		GetRosterNicknameAsyncTask.requestResult = b.nickname;
		RosterEntry e = JoChatUtils.connection.getRoster().getEntry(c.jid());
		// The context given to the task has "localhost:5280" replaced by "localhost:1", so the
		// nickname request cannot reach the backend.
		new GetRosterNicknameAsyncTask(c.jid(), e, replacing(main, "localhost:5280", "localhost:1")).execute();
		waitFor("the failure told", () -> main.getString(R.string.error_processing_request).equals(ShadowToast.getTextOfLatestToast()));
		// The sleep and idle give the task's remaining main-thread steps time to run before the
		// name is checked.
		Thread.sleep(300);
		idle();
		assertNotEquals(b.nickname, e.getName());
	}
}
