/*
 * Sends pictures between two mutual contacts on a live server and checks both ends. One test picks
 * a gallery item and then a camera shot in the chat with b. It then reads what b's connection
 * received: a 320 wide Base64 thumbnail in the message, and a 640 wide file under the same name,
 * both on disk and on the backend. The other test uploads a picture as b, sends the matching
 * message, and follows it to the full-screen view.
 */
package com.meldarel.iraqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldarel.LiveServerTest;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pictures in a private chat. */
public class PicturesTest extends LiveServerTest {

	/**
	 * Pictures are saved in this folder under the file name carried in the message.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "JoChat");
	private User a, b;

	@Before
	public void friendsLoggedIn() throws Exception {
		folder.mkdirs(); // made at the start (CheckAppVersion)
		ResolveInfo camera = new ResolveInfo(); // the device has a camera app
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Makes an ACTION_IMAGE_CAPTURE intent resolve to an activity, so the camera choice has
		// something to start.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		a = register("pia");
		b = register("pib");
		makeFriends(a, b);
		logIn(a);
	}

	private static List<Message> pictures(List<Message> got) {
		// Keeps only messages with a fileName property, dropping plain text and chat states.
		return got.stream().filter(m -> JivePropertiesManager.getProperty(m, "fileName") != null).collect(Collectors.toList());
	}

	/** Picks "send image", then the source (0 camera, 1 gallery); returns the request the chat started. */
	private static Intent pickSource(PrivateChatActivity chat, int source) {
		shadowOf(chat).clickMenuItem(R.id.send_image);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	private static int width(byte[] jpeg) {
		// Decodes the JPEG to read its width; bytes that do not decode give null and the test
		// fails here.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	/** b got the picture: the thumbnail 320 wide in the message, the 640 wide upload under its file name. */
	private void checkSent(Message m) throws Exception {
		// The thumbnail travels inside the message as Base64 text under the data property.
		byte[] thumbnail = Base64.decode((String) JivePropertiesManager.getProperty(m, "data"), Base64.DEFAULT);
		assertEquals(320, width(thumbnail));
		String name = (String) JivePropertiesManager.getProperty(m, "fileName");
		assertTrue(new File(folder, name).exists());
		// The full picture is fetched back from the backend's uploads folder by the same name.
		assertEquals(640, width(new URL(BACKEND + "uploads/" + name).openStream().readAllBytes()));
	}

	@Test
	public void pictureFromTheGalleryOrTheCameraIsSentToAFriend() throws Exception {
		List<Message> got = received(peer(b));
		PrivateChatActivity chat = openChat(b);
		Intent gallery = pickSource(chat, 1);
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "7.jpg");
		photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// The picked item is a row inserted into the media store; the picker answers with its
		// content URI as the result data.
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor("the picture at b", () -> pictures(got).size() == 1);
		checkSent(pictures(got).get(0));

		// The camera answers with no data intent.
		shadowOf(chat).receiveResult(pickSource(chat, 0), Activity.RESULT_OK, null);
		waitFor("the photo at b", () -> pictures(got).size() == 2);
		checkSent(pictures(got).get(1));
		// Waiting two more seconds and still counting two shows neither picture went out twice;
		// the local history holds exactly those two.
		Thread.sleep(2000);
		assertEquals("each picture once", 2, pictures(got).size());
		assertEquals(2, PrivateMsgsDataSource.getInstance(app).getAllMessages(b.jid()).size());

		User c = register("pic");
		// a follows c without c following back, so c is not a mutual contact.
		follow(a, c);
		PrivateChatActivity notMutual = openChat(c);
		shadowOf(notMutual).receiveResult(pickSource(notMutual, 0), Activity.RESULT_OK, null);
		assertTrue("only to a mutual contact", PrivateMsgsDataSource.getInstance(app).getAllMessages(c.jid()).isEmpty());
		// a picker's answer with no file path behind it (a documents provider, say) is no crash
		shadowOf(notMutual).receiveResult(pickSource(notMutual, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.documents/7")));
	}

	@Test
	public void receivedPictureIsDownloadedShownAndOpensFullScreen() throws Exception {
		// The upload name starts with b's number; the message below carries the same name, which
		// the app fetches the file by.
		String name = b.number + "_20240101_12000000.jpg";
		HttpPost post = new HttpPost(BACKEND + "send_image");
		MultipartEntity parts = new MultipartEntity();
		// The full picture is 640 by 480; the message carries only a 320 by 240 thumbnail.
		parts.addPart("file", new ByteArrayBody(picture(640, 480), "image/jpeg", name));
		post.setEntity(parts);
		assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());

		PrivateChatActivity chat = openChat(b);
		Message m = chatMessage(b, a, "Image File");
		JivePropertiesManager.addProperty(m, "data", Base64.encodeToString(picture(320, 240), Base64.NO_WRAP));
		JivePropertiesManager.addProperty(m, "fileName", name);
		peer(b).sendPacket(m);
		// Done once the full picture is saved in the folder and the chat shows it as its only row.
		waitFor("the download", () -> new File(folder, name).exists() && PrivateChatActivity.adapter.getCount() == 1);
		ListView list = (ListView) chat.findViewById(R.id.messages_list);
		// Builds the row view straight from the adapter, then taps its picture to start the
		// full-screen activity.
		View row = PrivateChatActivity.adapter.getView(0, null, list);
		row.findViewById(R.id.img).performClick();
		Intent big = shadowOf(chat).getNextStartedActivity();
		assertEquals(name, big.getStringExtra("filename"));
		BigLocalImageActivity screen = Robolectric.buildActivity(BigLocalImageActivity.class, big).setup().get();
		ImageView img = (ImageView) screen.findViewById(R.id.img);
		// 640 wide means the full-screen view shows the downloaded file and not the 320 wide
		// thumbnail.
		assertEquals(640, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
	}
}
