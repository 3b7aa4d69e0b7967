/*
 * Opens another user's profile on a live server as the logged-in user, building it in openProfile
 * from the same jid and nickname extras the member lists send. Background AsyncTasks are held by a
 * swapped executor and started later on their own threads. A test can then see first what the
 * screen shows from the local store, and then what the server's vCard or uploaded photo replaces
 * it with. Other tests take the chat button through the block, JoChatUtils.suState and
 * subscription checks, and the report action.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.LiveServerTest;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.VCardPacketHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile, its chat and report actions, and the bigger photo. */
public class ProfileTest extends LiveServerTest {

	private User me, other;

	@Before
	public void logInTwoUsers() throws Exception {
		me = register("prof");
		other = register("prof");
		logIn(me);
		resetBilling();
	}

	private OthersProfileActivity openProfile(User u) {
		Intent i = new Intent(app, OthersProfileActivity.class).putExtra("nickname", u.nickname).putExtra("jid", u.jid());
		return Robolectric.buildActivity(OthersProfileActivity.class, i).setup().get();
	}

	private static String text(OthersProfileActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int width(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device: a page that is none gives no picture
	public void showsTheStoredVCardThenTheServersAndOpensTheUploadedPhoto() throws Exception {
		// The server's vCard differs from the stored record in every shown field, so each field
		// tells which source is on screen.
		VCard card = new VCard();
		card.setField("nickname", other.nickname);
		card.setField("status", "at the server");
		card.setField("age", "31");
		card.setField("gender", "1");
		card.setField("city", "Basra");
		card.setField("su", "1");
		card.setAvatar(picture(20, 20));
		card.save(peer(other));
		// Stored gender 0 is expected to show as Male and the server's 1 as Female; the stored
		// null su leaves the logo hidden, while the server's 1 shows it.
		new VCardPacketHandler(app).saveVCardRecordToDB(other.jid(), "stored", picture(10, 10), other.nickname, "30", "0", "Mosul", null);

		List<Runnable> held = new ArrayList<>();
		// Tasks queued while the screen is built are held, not run, so the first checks see only
		// the stored record; reset() restores the normal executor.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		OthersProfileActivity profile = openProfile(other);
		ShadowPausedAsyncTask.reset();
		assertEquals("stored", text(profile, R.id.status));
		assertEquals("Male", text(profile, R.id.gender));
		assertEquals(View.GONE, profile.findViewById(R.id.su_logo).getVisibility());
		// Each held task then runs on its own thread, off the main thread.
		held.forEach(task -> new Thread(task).start());
		waitFor("the vCard from the server", () -> "at the server".equals(text(profile, R.id.status)));
		assertEquals(other.nickname, text(profile, R.id.nickname));
		assertEquals("31", text(profile, R.id.age));
		assertEquals("Female", text(profile, R.id.gender));
		assertEquals("Basra", text(profile, R.id.location));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.su_logo).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.lower).getVisibility());

		// no photo uploaded yet: the stored avatar stays
		BiggerImageActivity none = Robolectric.buildActivity(BiggerImageActivity.class, new Intent().putExtra("jid", other.jid())).setup().get();
		waitFor("the failed download", () -> none.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
		// 20 wide is the server vCard's avatar, not the 10 px stored one, so the profile fetch
		// replaced the stored picture.
		assertEquals(20, width((ImageView) none.findViewById(R.id.img)));

		HttpPost post = new HttpPost(BACKEND + "send_image");
		// The full photo is uploaded under the other user's number with a .jpg ending, 40 by 30.
		post.setEntity(MultipartEntityBuilder.create().addBinaryBody("photo", picture(40, 30), ContentType.create("image/jpeg"), other.number + ".jpg").build());
		new DefaultHttpClient().execute(post);
		profile.findViewById(R.id.profile_img).performClick();
		Intent bigger = shadowOf(app).getNextStartedActivity();
		assertEquals(BiggerImageActivity.class.getName(), bigger.getComponent().getClassName());
		held.clear();
		// Held again so the screen first shows the 20 px avatar and only then the 40 px download.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		BiggerImageActivity big = Robolectric.buildActivity(BiggerImageActivity.class, bigger).setup().get();
		ShadowPausedAsyncTask.reset();
		ImageView img = (ImageView) big.findViewById(R.id.img);
		assertEquals(20, width(img));
		held.forEach(task -> new Thread(task).start());
		waitFor("the uploaded photo", () -> width(img) == 40);
	}

	@Test
	public void chatFollowsTheBlockSuAndSubscriptionRules() throws Exception {
		XMPPTCPConnection otherPeer = peer(other);
		otherPeer.getRoster();
		OthersProfileActivity profile = openProfile(other);
		View chat = profile.findViewById(R.id.chat_btn);

		profile.findViewById(R.id.block_friend).performClick();
		PrivacyListManager lists = PrivacyListManager.getInstanceFor(JoChatUtils.connection);
		// Blocking writes a privacy list named blocked whose first item is the other user's jid.
		assertEquals(other.jid(), lists.getPrivacyList("blocked").getItems().get(0).getValue());
		chat.performClick();
		AlertDialog unblock = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(unblock.isShowing());
		unblock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(MainActivity.blockedUsers.isEmpty());
		// Unblocking empties the block list kept by MainActivity and leaves the server with no
		// privacy lists.
		assertEquals(0, lists.getPrivacyLists().length);

		chat.performClick();
		Dialog su = ShadowDialog.getLatestDialog();
		assertTrue(su.isShowing() && su.findViewById(R.id.confirm_text) != null);
		// Unblocked but with no subscription, the chat button shows the confirm dialog and starts
		// nothing.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		JoChatUtils.suState = "1";
		chat.performClick();
		assertEquals(other.jid(), shadowOf(app).getNextStartedActivity().getStringExtra("jid"));

		JoChatUtils.suState = "0";
		// An outgoing subscription, once the roster shows it as type to, lets a chat open even
		// with suState 0.
		JoChatUtils.connection.getRoster().createEntry(other.jid(), other.nickname, null);
		waitFor("the subscription to the other user", () -> {
			RosterEntry e = JoChatUtils.connection.getRoster().getEntry(other.jid());
			return e != null && e.getType() == RosterPacket.ItemType.to;
		});
		OthersProfileActivity again = openProfile(other);
		// addFriend is called directly with its button, as its click handler would call it.
		again.addFriend(again.findViewById(R.id.add_friend));
		assertEquals(View.VISIBLE, again.findViewById(R.id.remove_friend).getVisibility());
		again.findViewById(R.id.chat_btn).performClick();
		Intent privateChat = shadowOf(app).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), privateChat.getComponent().getClassName());
		assertEquals(other.nickname, privateChat.getStringExtra("nickname"));
	}

	@Test
	public void reportIsRecordedAndThankedAndOwnProfileHasNoActions() throws Exception {
		OthersProfileActivity profile = openProfile(other);
		profile.findViewById(R.id.report).performClick();
		waitFor("the thanks", () -> profile.getString(R.string.thank_you).equals(ShadowToast.getTextOfLatestToast()));
		// The report must appear in the reports file as a line of a space, the reporter's jid, a
		// space and the reported jid, ended by a newline.
		assertTrue(new String(Files.readAllBytes(new File("stubs/run/data/reports.txt").toPath())).contains(" " + me.jid() + " " + other.jid() + "\n"));

		// A profile of the logged-in user hides the whole action area.
		assertEquals(View.GONE, openProfile(me).findViewById(R.id.lower).getVisibility());
	}
}
