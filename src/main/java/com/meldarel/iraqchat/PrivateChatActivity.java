/*
 * Runs a one-to-one XMPP chat screen for the contact whose nickname, jid and resource arrive in
 * the launching intent, and keeps them, the message list and its adapter in static fields so other
 * classes can call addMessageOnScreen and sendMessage. onCreate has to run before those static
 * helpers and the typing notifications, since it builds the Chat they send through. Text is
 * checked, saved to the local message store and inbox table, then handed to
 * GetPrivateMessagesAsyncTask. Images from the camera or gallery are saved at 640x960, uploaded
 * over HTTP, and carry a base64 320x480 thumbnail; the message joins the list only after a 200
 * reply. The block, unblock, add and remove handlers change the shared privacy list or roster,
 * then addBlockShortcutController sets which buttons show.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.meldarel.adapters.PrivateMessagesAdapter;
import com.meldarel.http_async_tasks.GetPrivateMessagesAsyncTask;
import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PacketsHandler;
import com.meldarel.support_classes.PresenceRequests;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.vo.PrivateMessage;
import com.meldarel.vo.VCardVo;
import com.facebook.AppEventsLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivateChatActivity extends ActionBarActivity {

	private static final String TAG = "PrivateChatActivity";
	/**
	 * Request codes that onActivityResult matches to tell a camera result from a gallery pick.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int REQUEST_SELECT_FILE = 2;
	/**
	 * Contact identity set by getExtras on every onCreate; static, so static helpers use the
	 * contact of the most recently created chat screen.
	 */
	public static String nickname;
	public static String jid;
	public static String resource;
	Bundle extras;
	ActionBar actionbar;
	EditText msgBox;
	ListView list;
	public String fileName;
	/**
	 * Shared statically: initUIComponents wraps the one process-wide data list in a new adapter on
	 * each create.
	 */
	public static PrivateMessagesAdapter adapter;
	public static ArrayList<PrivateMessage> data = new ArrayList<>();
	RosterEntry entry;
	/**
	 * Created in initChatManager; sendMessage, sendComposingMessage and sendPausedMessage all go
	 * through it, so they need onCreate to have run.
	 */
	static Chat newChat;
	ChatManager chatmanager;
	/**
	 * Camera output location set in selectImageSource and read back in onActivityResult once the
	 * camera returns.
	 */
	Uri uriSavedImage;
	/**
	 * The 640x960 copy produced in onActivityResult; uploadImageAsyncTask encodes it on its
	 * background thread.
	 */
	Bitmap imageToUploadToServer;
	String mCurrentPhotoPath;
	/**
	 * Body of the "photo" part posted by uploadProfilePhotoAsyncTask.
	 */
	public static byte[] originalImageByteArray;
	static IInAppBillingService mService;
	static ServiceConnection mServiceConn;
	/**
	 * True between onStart and onStop; getLastSeen writes a visible status only while it is true.
	 */
	public static boolean isActive = false;
	/**
	 * Image message built by sendImageMsg, kept so uploadImageAsyncTask.onPostExecute can add it
	 * to the list once the upload succeeds.
	 */
	Message message;
	public static PrivateChatActivity pca = new PrivateChatActivity();

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_chat);
		// Must come first: the title, chat creation, roster lookup and vCard fetch all read
		// nickname or jid.
		getExtras();
		setTitle(nickname);
		setupActionbar();
		initUIComponents();
		initChatManager();
		// Null when the contact is not in the roster, and then setupTextChangedListener adds no
		// typing listener, so this lookup has to precede it.
		entry = JoChatUtils.connection.getRoster().getEntry(jid);
		setupTextChangedListener();
		getVCard();
	}

	@Override
	protected void onResume() {
		super.onResume();

		    // App-event logging activation, paired with the deactivateApp call in onPause.
		    AppEventsLogger.activateApp(this,
		    getString(R.string.facebook_app_id));
		    
		// SettingsVO lookups, the upload tasks and addMessageOnScreen read this context, so it
		// must point here before addMessageOnScreen runs.
		JoChatUtils.currentContext = PrivateChatActivity.this;
		addMessageOnScreen();
		// Refreshed on every resume because block state or subscription may have changed while the
		// screen was hidden.
		addBlockShortcutController();
		getLastSeen();
		try {
			// A failed presence send is only logged; the screen still resumes.
			JoChatUtils.sendAvailablePresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			// Marks the user away when leaving via home or another app; a lost connection is only
			// logged.
			JoChatUtils.sendAwayPresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	private void setupTextChangedListener() {
		if (entry != null) {
			msgBox.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// count is how many characters were just inserted, so typing "a" gives 1 and sends
				// composing, while a pure deletion gives 0 and sends paused; one stanza goes out
				// per change, and only while authenticated.
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (JoChatUtils.connection.isAuthenticated()) {
						if (count == 0) {
							try {
								sendPausedMessage();
							} catch (NotConnectedException e) {
								e.printStackTrace();
							}
						} else {

							try {
								sendComposingMessage();
							} catch (NotConnectedException e) {
								e.printStackTrace();
							}

						}
					}
				}
			});
		}
	}

	/**
	 * Sends a bodiless message to jid that carries the composing chat state and the user's own
	 * nickname, so the contact can show a typing indicator.
	 */
	private void sendComposingMessage() throws NotConnectedException {
		// 1- create a new message
		Message message = new Message(jid);
		// 2- add composing extension to message
		ChatStateExtension extension = new ChatStateExtension(
				ChatState.composing);
		message.addExtension(extension);
		
		Nick nick = new Nick(SettingsVO.getInstance(JoChatUtils.currentContext).getNickname());
		message.addExtension(nick);
		
		// 3- send message
		newChat.sendMessage(message);
	}

	/**
	 * Paused counterpart of sendComposingMessage; onBackPressed also sends it so the contact's
	 * indicator stops when the screen closes.
	 */
	private void sendPausedMessage() throws NotConnectedException {
		// 1- create a new message
		Message message = new Message(jid);
		// 2- add paused extension to message
		ChatStateExtension extension = new ChatStateExtension(ChatState.paused);

		message.addExtension(extension);
		// 3- add nick to message

		Nick nick = new Nick(SettingsVO.getInstance(JoChatUtils.currentContext).getNickname());
		message.addExtension(nick);
		// 4- send message
		newChat.sendMessage(message);
	}

	/**
	 * Shows the cached avatar from the local profile table at once when there is one, otherwise
	 * the placeholder from setupActionbar stays; either way GetVcardAsyncTask then fetches the
	 * card for jid.
	 */
	private void getVCard() {
		VCardVo vCard = ProfileTabDataSource.getInstance(getApplicationContext())
				.getVCardFromDB(jid);

		if (vCard != null && vCard.getAvatar() != null) {
			actionbar.setLogo(new BitmapDrawable(null, JoChatUtils
					.byteArrayToBitmap(vCard.getAvatar())));
		}
		new GetVcardAsyncTask(jid).execute();

	}

	private void initChatManager() {
		// Incoming messages on this chat go to the PacketsHandler listener rather than to this
		// activity.
		chatmanager = ChatManager.getInstanceFor(JoChatUtils.connection);
				newChat = chatmanager.createChat(jid,
				PacketsHandler.getInstance(getApplicationContext()));

	}

	private void initUIComponents() {
		list = (ListView) findViewById(R.id.messages_list);
		msgBox = (EditText) findViewById(R.id.msg_et);
		// The list view shows the static data list, which GetPrivateMessagesAsyncTask fills.
		adapter = new PrivateMessagesAdapter(data);
		list.setAdapter(adapter);
	}

	private void setupActionbar() {
		actionbar = getSupportActionBar();
		// Placeholder logo until getVCard finds a stored avatar; the up arrow enabled next opens
		// the contact's profile in onOptionsItemSelected.
		actionbar.setLogo(R.drawable.profile);
		actionbar.setDisplayHomeAsUpEnabled(true);

	}

	private void getExtras() {
		// The launching intent must carry an extras bundle; any key missing from it leaves that
		// field null.
		extras = getIntent().getExtras();
		nickname = extras.getString("nickname");
		jid = extras.getString("jid");
		resource = extras.getString("resource");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.private_chat, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		    AppEventsLogger.deactivateApp(this,
		    getString(R.string.facebook_app_id));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

		// The up arrow opens OthersProfileActivity for this contact instead of navigating back.
		case android.R.id.home:
			handled = true;
			Intent myIntent = new Intent(this, OthersProfileActivity.class);
			myIntent.putExtra("nickname", nickname);
			myIntent.putExtra("jid", jid);
			startActivity(myIntent);
			break;
		case R.id.send_image:
			Log.i("send image", "send image");
			selectImageSource();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Item 0 starts the camera and item 1 the gallery picker, so the order of send_image_array
	 * must match these cases; both report back through onActivityResult.
	 */
	public void selectImageSource() {

		final CharSequence[] optionsItems = getResources().getStringArray(
				R.array.send_image_array);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(optionsItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Ensure that there's a camera activity to handle the intent
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						// Create the File where the photo should go
						File photo = new File(
								android.os.Environment
										.getExternalStorageDirectory() + "/JoChat",
								"temp.jpg");
						// EXTRA_OUTPUT makes the camera write the full-resolution photo to this
						// file instead of returning a small preview, which is why onActivityResult
						// reads the file.
						uriSavedImage = Uri.fromFile(photo);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								uriSavedImage);
						startActivityForResult(takePictureIntent,
								REQUEST_IMAGE_CAPTURE);
					}
					break;

				case 1:
					Intent pickIntent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pickIntent.setType("image/*");
					startActivityForResult(Intent.createChooser(pickIntent,
							getString(R.string.select_file)),
							REQUEST_SELECT_FILE);
					break;

				}

			}
		});
		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Builds username_timestamp.jpg; Locale.US keeps ASCII digits on any device locale, and SS
	 * prints milliseconds with at least two digits, so 7 ms gives "07" and 345 ms gives "345". Two
	 * calls in the same millisecond give the same name and the second file replaces the first.
	 */
	private String createImageFileName() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSS",
				Locale.US).format(new Date());
		String imageFileName = SettingsVO.getInstance(this).getUsername()
				+ "_" + timeStamp + ".jpg";
		return imageFileName;
	}

	public byte[] convertSelectedImageToByteArray(Bitmap bMap) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100: largest output, yet still lossy.
		bMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * A ratio above maxWidth / maxHeight fixes the width at maxWidth, any other the height at
	 * maxHeight, so both stay within: with 640x960, 3000x4000 (0.75) becomes 640x853, 0.6 gives
	 * 576x960 and 1000x3000 becomes 320x960.
	 */
	public Bitmap resizeBitmap(Bitmap image, int maxWidth, int maxHeight) {
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float) width / (float) height;
		if (bitmapRatio > (float) maxWidth / maxHeight) {
			width = maxWidth;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxHeight;
			width = (int) (height * bitmapRatio);
		}

		Log.i("size after", width + "*" + height);
		// Scaling happens even when the image is already smaller than the bounds: 100x150 in
		// 640x960 has the same 0.6667 ratio, takes the else branch and grows to 640x960.
		image = Bitmap.createScaledBitmap(image, width, height, true);

		return image;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both super calls run whenever the billing helper does not claim the result.
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("onActivityResult", "result code is " + resultCode
				+ " request code is " + requestCode);

		// Pass on the activity result to the helper for handling
		if (!ProcessBilling.isItInAppBillingRelatedResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);

			if (resultCode == RESULT_OK) {

				if (requestCode == REQUEST_IMAGE_CAPTURE) {
					try {
						// Get the captured image from the saved file
						Bitmap selectedImageBitmap = MediaStore.Images.Media
								.getBitmap(getContentResolver(), uriSavedImage);

						File file = new File(Environment
								.getExternalStorageDirectory()
								+ "/JoChat/temp.jpg");
						file.delete();

						// Two sizes from one source: the 640x960 copy goes to the server through
						// uploadImageAsyncTask, the 320x480 thumbnail rides inside the chat
						// message.
						imageToUploadToServer = resizeBitmap(
								selectedImageBitmap, 640, 960);

						Bitmap thumbnail = resizeBitmap(selectedImageBitmap, 320,
								480);

						// Re-encoding the thumbnail at the lowest quality keeps the base64 text in
						// the message property small.
						Bitmap bitmapToSend = compressBitmap(thumbnail);

						// The saved file's name also becomes the upload part's file name and the
						// message's fileName property, linking the three.
						String fileName = saveBitmapToStorage(imageToUploadToServer);

						sendImageMsg(JoChatUtils.bitmapToBase64(bitmapToSend), fileName);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (requestCode == REQUEST_SELECT_FILE) {
					// Here data is the result Intent parameter, which hides the static message
					// list of the same name.
					Uri selectedImageUri = data.getData();

					getPath(selectedImageUri, this);

					try {
						// When an Image is picked
						// Get the Image from data

						Bitmap selectedImageBitmap = MediaStore.Images.Media
								.getBitmap(getContentResolver(),
										selectedImageUri);

						saveBitmapToStorage(selectedImageBitmap);

						// From here on the gallery path matches the camera path: same two sizes,
						// same compression, same send.
						imageToUploadToServer = resizeBitmap(
								selectedImageBitmap, 640, 960);

						Bitmap thumbnail = resizeBitmap(selectedImageBitmap, 320,
								480);

						Bitmap bitmapToSend = compressBitmap(thumbnail);

						String fileName = saveBitmapToStorage(imageToUploadToServer);

						sendImageMsg(JoChatUtils.bitmapToBase64(bitmapToSend), fileName);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
		 else {
		 Log.d(TAG, "onActivityResult handled by IABUtil.");
		 }
	}

	/**
	 * Encodes at JPEG quality 1 and decodes again; pixel dimensions stay the same, only detail is
	 * lost.
	 */
	private Bitmap compressBitmap(Bitmap bmp) {

		// re-encode at minimum JPEG quality to get a small thumbnail
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 1, baos);
		Bitmap decodedSmallBitmap = BitmapFactory
				.decodeStream(new ByteArrayInputStream(baos.toByteArray()));

		return decodedSmallBitmap;

	}

	/**
	 * Writes a JPEG at quality 70 into the app folder under external storage; if that folder does
	 * not exist FileOutputStream throws FileNotFoundException, which onActivityResult catches, and
	 * then no image message is sent.
	 */
	private String saveBitmapToStorage(Bitmap bmp) throws IOException {
		String name = createImageFileName();
		File image = new File(Environment.getExternalStorageDirectory()
				+ "/JoChat", name);
		FileOutputStream fOut = new FileOutputStream(image);
		bmp.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
		fOut.flush();
		fOut.close();
		return name;
	}

	/**
	 * Previews the bitmap in a cancellable dialog that has no buttons, so the user can only
	 * dismiss it.
	 */
	private void showConfirmationDialog(Bitmap bitmap) {
		LayoutInflater li = getLayoutInflater();
		// Inflating the Layout (Instantiates new View(s) from a Layout
		// resource)
		View dialoglayout = li.inflate(R.layout.send_image_confirmation_dialog,
				null);

		ImageView image = (ImageView) dialoglayout.findViewById(R.id.image);

		image.setImageBitmap(bitmap);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout).setCancelable(true)
				.setTitle("Are you sure ?");
		builder.show();

	}

	/**
	 * managedQuery leaves the cursor's lifetime to the activity. Returns the DATA column of the
	 * first row, or null where the provider gives no cursor, no such column or no row.
	 */
	public String getPath(Uri uri, Activity activity) {

		String[] projection = { MediaStore.MediaColumns.DATA };

		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

		// The null check comes first so a missing cursor yields -1, and the short-circuit in the
		// next test then never touches the cursor.
		int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

		if (column_index < 0 || !cursor.moveToFirst())
			return null;

		return cursor.getString(column_index);

	}

	/**
	 * Posts originalImageByteArray as a multipart "photo" part named after the username; the reply
	 * body is read fully and only the status code is logged.
	 */
	class uploadProfilePhotoAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			String upload_url = JoChatUtils.currentContext.getString(R.string.http_jochatapp_com_send_image_php);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(upload_url);
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			ByteArrayBody bab = new ByteArrayBody(originalImageByteArray,
					"image/jpeg", SettingsVO.getInstance(JoChatUtils.currentContext)
							.getUsername() + ".jpg");

			entity.addPart("photo", bab);

			postRequest.setEntity(entity);

			HttpResponse response;
			try {
				response = httpClient.execute(postRequest);

				// Reading the whole body consumes the entity, so the connection can be released.
				EntityUtils.toString(response.getEntity());

				Log.i(TAG, "upload response "
						+ response.getStatusLine().getStatusCode());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}
	}

	/**
	 * GONE takes the view out of layout, so the remaining buttons close the gap; VISIBLE in
	 * enableButton puts it back.
	 */
	public static void disableButton(View v) {
		v.setVisibility(View.GONE);

	}

	public static void enableButton(View v) {
		v.setVisibility(View.VISIBLE);

	}

	public void addBlockShortcutController() {
		// read again: the roster makes a new entry on every change
		entry = JoChatUtils.connection.getRoster().getEntry(jid);

		// Blocked: the shortcut bar shows with unblock in place of block and add, and remove
		// appears only for a mutual subscription; any other type leaves remove as it was.
		if (JoChatUtils.isBlockedUser(jid)) {
			Log.i("some info", "you blocked this user");
			// 1- show shortcut button
			findViewById(R.id.add_block_shortcut).setVisibility(View.VISIBLE);
			// 2- disable block
			disableButton(findViewById(R.id.block_friend));
			disableButton(findViewById(R.id.add_friend));
			// 3- enable unblock
			enableButton(findViewById(R.id.unblock_friend));

			if (entry != null) {

				if (entry.getType() == ItemType.both) {
					enableButton(findViewById(R.id.remove_friend));
				}
			}

		} else {

			if (entry != null) {
				Log.i("some info", entry.getType() + " ");
				// 3- disable unblock
				disableButton(findViewById(R.id.unblock_friend));
				// 2- enable block
				enableButton(findViewById(R.id.block_friend));

				if (entry != null) {

					// The bar hides for both, from and none; for "to" its visibility is left as it
					// was, with remove swapped for add.
					if (entry.getType() == ItemType.both) {
						findViewById(R.id.add_block_shortcut).setVisibility(View.GONE);
					} else if (entry != null && entry.getType() == ItemType.to) {
						disableButton(findViewById(R.id.remove_friend));
						enableButton(findViewById(R.id.add_friend));
					} else if (entry != null && entry.getType() == ItemType.from) {
						findViewById(R.id.add_block_shortcut).setVisibility(View.GONE);
					} else if (entry != null && entry.getType() == ItemType.none) {
						findViewById(R.id.add_block_shortcut).setVisibility(View.GONE);
					}
				}

			} else {
				// hide shortcut button
				findViewById(R.id.add_block_shortcut).setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * getLastActivity returns idle seconds for the contact; nothing is changed unless the
	 * connection is authenticated, and a negative value leaves the subtitle unchanged.
	 */
	public void getLastSeen() {

		String lastText = null;
		if (JoChatUtils.connection != null
				&& JoChatUtils.connection.isAuthenticated()) {

			long idleTime = JoChatUtils.getLastActivity(jid);
			// Zero means online; when the screen is not active lastText stays null and the
			// subtitle is cleared.
			if (idleTime == 0L) {
				if (isActive) {
					lastText = JoChatUtils.appContext.getString(R.string.online);
				}
				actionbar.setSubtitle(lastText);

			}
			if (idleTime > 0L) {
				
				// Idle seconds become a point in time: 90 idle seconds gives a timestamp 90000 ms
				// before now, which parseDate formats.
				long time = System.currentTimeMillis() - idleTime * 1000L;
				String date = JoChatUtils.parseDate(time);
				if (isActive) {
					lastText = JoChatUtils.appContext.getString(R.string.last_seen_) + date;
					actionbar.setSubtitle(lastText);

				}

			}

		}

	}

	/**
	 * Sends paused so the contact's typing indicator stops, clears the status subtitle and
	 * recycles the bitmap held by JoChatUtils; if not connected the subtitle and bitmap steps are
	 * skipped along with the paused message.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			sendPausedMessage();
			actionbar.setSubtitle("");
			JoChatUtils.recycleBitmap();

		} catch (NotConnectedException e) {
			e.printStackTrace();
		}

		finish();
	}
	
	/**
	 * Updates the inbox row when one already exists for jid, otherwise inserts a new one; both
	 * pass the app's resource string, not the contact's resource field.
	 */
	private void updateInboxTabRecord(String jid, String nickname, String lastMsg){
		if (InboxTabDataSource
				.getInstance(getApplicationContext())
				.jidExist(jid)) {
			InboxTabDataSource
					.getInstance(getApplicationContext())
					.updateRecord(
							jid,
							lastMsg,
							nickname,
							false,
							true,
							0,
							getString(R.string.resource),
							null,
							false);
		} else {
			InboxTabDataSource
					.getInstance(getApplicationContext())
					.saveNewRecord(
							jid,
							lastMsg,
							nickname,
							false,
							0,
							getString(R.string.resource),
							null,
							false);
		}
	}

	
	/**
	 * Send-button handler. Blocked contacts get the unblock dialog. A "to" or mutual subscription
	 * sends at once, while "from" sends only when suState is "1"; "none" or no roster entry with
	 * suState "1" first requests friendship, then sends. suState "0" shows the subscription dialog
	 * instead, and any other value does nothing, leaving the text in the box.
	 */
	public void checkSuSubStatusBeforeSendingMessage(View v) {
		if (JoChatUtils.isBlockedUser(jid)) {
			showUnblockDialog();
		} else {
			if (entry != null) {
				if (entry.getType() == ItemType.to) {
					sendMsg();
				} else if (entry.getType() == ItemType.from) {
					if (JoChatUtils.suState.equals("1")) {
						sendMsg();
					} else if (JoChatUtils.suState.equals("0")) {
						ProcessBilling.getInstance(false).showSuperUserSubDialog(this);
					}
				} else if (entry.getType() == ItemType.both) {
					sendMsg();
				} else if (entry.getType() == ItemType.none) {
					if (JoChatUtils.suState.equals("1")) {
						try {
							// If the friend request throws, sendMsg is skipped and the typed text
							// stays in the box.
							PresenceRequests.addFriend(jid);
							sendMsg();
						} catch (NotConnectedException e) {
							e.printStackTrace();
						} catch (SmackException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XMPPException e) {
							e.printStackTrace();
						}

					} else if (JoChatUtils.suState.equals("0")) {
						ProcessBilling.getInstance(false).showSuperUserSubDialog(this);
					}
				}
			} else {
				if (JoChatUtils.suState.equals("1")) {
					try {
						PresenceRequests.addFriend(jid);
						sendMsg();
					} catch (NotConnectedException e) {
						e.printStackTrace();
					} catch (SmackException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XMPPException e) {
						e.printStackTrace();
					}

				} else if (JoChatUtils.suState.equals("0")) {
					ProcessBilling.getInstance(false).showSuperUserSubDialog(this);
				}
			}
		}

	}

	private void showUnblockDialog() {

		new AlertDialog.Builder(this)
				.setTitle("Unblock " + nickname)
				.setMessage(getString(R.string.unblock_the_user))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// continue with unblocking
								for (PrivacyItem pi : new ArrayList<PrivacyItem>(MainActivity.blockedUsers)) {
									if (pi.getValue().equals(jid)) {
										MainActivity.blockedUsers.remove(pi);
									}
								}
								try {
									PrivacyListManager.getInstanceFor(
											JoChatUtils.connection)
											.updatePrivacyList("blocked",
													MainActivity.blockedUsers);
									// The buttons refresh only when the server accepted the new
									// list.
									addBlockShortcutController();
								} catch (NoResponseException e) {
									e.printStackTrace();
								} catch (XMPPErrorException e) {
									e.printStackTrace();
								} catch (NotConnectedException e) {
									e.printStackTrace();
								}

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * Needs a connected and authenticated session; blank text is dropped without clearing the box.
	 * A valid message is saved, recorded in the inbox with its body, then handed to
	 * addMessageToList.
	 */
	public void sendMsg() {
		
		String msg = msgBox.getText().toString();
		if (JoChatUtils.connection.isConnected()
				&& JoChatUtils.connection.isAuthenticated()) {
			JoChatUtils.connection.getRoster().getEntry(jid);
			if (isMessageValid(msg)) {
				Message message = prepareMessage(msg);
				PrivateMsgsDataSource.getInstance(getApplicationContext())
						.savePrivateMessage(message, true);
				updateInboxTabRecord(jid, nickname, message.getBody());
				addMessageToList(message);

			}
		}
	}

	/**
	 * Only a mutual subscription gets an image message; for any other type, or no roster entry,
	 * the saved image is neither sent nor uploaded. The body is "Image File" while the inbox shows
	 * "Image".
	 */
	public void sendImageMsg(String base64Thumbnail, String fileName) {

		if (JoChatUtils.connection.isConnected()
				&& JoChatUtils.connection.isAuthenticated()) {
			RosterEntry entry = JoChatUtils.connection.getRoster().getEntry(jid);
			if (entry != null) {
				if (entry.getType() == ItemType.both) {
					message = prepareMessage("Image File",
							base64Thumbnail, fileName);
					PrivateMsgsDataSource.getInstance(getApplicationContext())
							.savePrivateMessage(message, true);
					
					updateInboxTabRecord(jid, nickname, "Image");

					// The message joins the list in onPostExecute, only after the upload returns
					// 200.
					new uploadImageAsyncTask(fileName).execute();

				}

			}
		}
	}
	
	/**
	 * null, "" and "   " are rejected; " hi " passes, and the untrimmed text is what gets sent.
	 */
	public boolean isMessageValid(String msg){
		if (msg != null && !msg.trim().equals("")) {
			return true;
		}		
		return false;
	}

	private void addMessageToList(Message m) {
		GetPrivateMessagesAsyncTask task = new GetPrivateMessagesAsyncTask(
				jid, PrivateChatActivity.this, m);
		task.execute(null, null, null);

	}

	/**
	 * Blank text gives an empty Message with no recipient; in both cases the input box is cleared.
	 * The sender is username@server_name, and the thumbnail and file name ride as the "data" and
	 * "fileName" properties.
	 */
	private Message prepareMessage(String msg, String base64Thumbnail, String fileName) {
		Message m = new Message();
		if (msg != null && !msg.trim().equals("")) {

			m.setBody(msg);
			m.setTo(jid);
			m.setFrom(SettingsVO.getInstance(JoChatUtils.currentContext).getUsername()
					+ "@" + getString(R.string.server_name));
			JivePropertiesManager.addProperty(m, "data", base64Thumbnail);
			JivePropertiesManager.addProperty(m, "fileName", fileName);
			Nick nick = new Nick(
					SettingsVO.getInstance(JoChatUtils.currentContext).getNickname());
			m.addExtension(nick);
		}

		msgBox.setText("");
		return m;
	}

	/**
	 * Text-only twin of the method above: same sender, recipient and nickname, without the two
	 * properties.
	 */
	private Message prepareMessage(String msg) {
		Message m = new Message();
		if (msg != null && !msg.trim().equals("")) {

			m.setBody(msg);
			m.setTo(jid);
			m.setFrom(SettingsVO.getInstance(JoChatUtils.currentContext).getUsername()
					+ "@" + getString(R.string.server_name));
			Nick nick = new Nick(
					SettingsVO.getInstance(JoChatUtils.currentContext).getNickname());
			m.addExtension(nick);
		}

		msgBox.setText("");
		return m;
	}

	/**
	 * Goes through the chat made by the latest onCreate; when not connected the exception is only
	 * logged and the message is not sent.
	 */
	public static void sendMessage(Message m) {
		try {
			newChat.sendMessage(m);
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Static so other classes can refresh the open chat; the task reads jid and currentContext,
	 * which onCreate and onResume set.
	 */
	public static void addMessageOnScreen() {
		GetPrivateMessagesAsyncTask task = new GetPrivateMessagesAsyncTask(
				jid, JoChatUtils.currentContext, null);
		task.execute();

	}

	/**
	 * Denies the jid with order 1. The shared list is changed before the server call and put back
	 * when the update fails.
	 */
	public void blockUser(View v) {

		PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, jid, false, 1);
		MainActivity.blockedUsers.add(item);

		try {
			PrivacyListManager.getInstanceFor(JoChatUtils.connection)
					.updatePrivacyList("blocked", MainActivity.blockedUsers);
			// the default list, as the profile sets it, so it applies to the session
			PrivacyListManager.getInstanceFor(JoChatUtils.connection)
					.setDefaultListName("blocked");
			// Runs only when both server calls succeed; on failure the catch blocks below put the
			// list back.
			addBlockShortcutController();

		} catch (NoResponseException e) {
			e.printStackTrace();
			MainActivity.blockedUsers.remove(item);
		} catch (XMPPErrorException e) {
			e.printStackTrace();
			MainActivity.blockedUsers.remove(item);
		} catch (NotConnectedException e) {
			e.printStackTrace();
			MainActivity.blockedUsers.remove(item);
		}

	}

	/**
	 * Same steps as the unblock dialog without confirmation; the local removal stands even when
	 * the server update fails.
	 */
	public void unblockUser(View v) {

		for (PrivacyItem pi : new ArrayList<PrivacyItem>(MainActivity.blockedUsers)) {
			if (pi.getValue().equals(jid)) {
				MainActivity.blockedUsers.remove(pi);
			}
		}
		try {
			PrivacyListManager.getInstanceFor(JoChatUtils.connection)
					.updatePrivacyList("blocked", MainActivity.blockedUsers);

			addBlockShortcutController();
		} catch (NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPErrorException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}

	public void addFriend(View v) {

		try {
			// Sends the subscription request for jid, then redraws the buttons from the roster.
			PresenceRequests.addFriend(jid);
			addBlockShortcutController();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}

	}

	public void removeFriend(View v) {
		try {
			// The SmackException catch also covers NotConnectedException, which extends it.
			PresenceRequests.removeFriend(jid);
			addBlockShortcutController();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Encodes imageToUploadToServer at run time, so it uploads whatever that field holds when the
	 * background step starts, as part "file" under the saved file name.
	 */
	class uploadImageAsyncTask extends AsyncTask<Void, Void, HttpResponse> {
		HttpResponse response;
		String name;

		public uploadImageAsyncTask(String fileName) {
			name = fileName;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {

			String upload_url = JoChatUtils.currentContext.getString(R.string.http_jochatapp_com_send_image_php);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(upload_url);
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			ByteArrayBody bab = new ByteArrayBody(
					JoChatUtils.bitmapToByteArray(imageToUploadToServer),
					"image/jpeg", name);

			entity.addPart("file", bab);

			postRequest.setEntity(entity);

			try {
				// Kept in the field so onPostExecute can read it; on an exception it stays null
				// and the message is never added to the list.
				response = httpClient.execute(postRequest);

				EntityUtils.toString(response.getEntity());

				Log.i(TAG, "upload response "
						+ response.getStatusLine().getStatusCode());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;

		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			super.onPostExecute(result);

			// Adds whichever image message sendImageMsg stored last, and only on status 200.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				addMessageToList(message);
			}
		}

	}
}
