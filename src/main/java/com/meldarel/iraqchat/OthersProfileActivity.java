/*
 * Shows another chat user's profile, chosen by the "nickname" and "jid" intent extras, and offers
 * chat, friend, block, unblock and report actions on that user. onCreate binds the views into
 * static fields. onResume then makes this activity JoChatUtils.currentContext, and showBlock picks
 * the visible action buttons from the roster entry and the shared MainActivity.blockedUsers
 * privacy list. fillInfo fills the views from the locally stored VCardVo, and a GetVcardAsyncTask
 * is started for the same jid. Because jid, nickname, the views, entry and bm are static, the
 * static methods act on whichever instance last ran onCreate.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PresenceRequests;
import com.meldarel.support_classes.ProcessBilling;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.vo.VCardVo;
import com.facebook.AppEventsLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class OthersProfileActivity extends Activity implements View.OnTouchListener {

	/**
	 * True from onStart to onStop, so other code can check whether this screen is visible.
	 */
	public static boolean isActive = false;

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

	/**
	 * These are set in onCreate so the static fillInfo can reach them without an instance; they
	 * keep pointing at the views of the last created instance.
	 */
	static ImageView blur, profileImg;
	static ImageView suLogo;
	ImageView blurImg;
	Button accept, reject, remove, add, report;
	static TextView nick, status, age, gender, location;
	public static String nickname, jid;
	static Button chatBtn;
	static LinearLayout addRemoveLayout, acceptRejectLayout, lower;
	/**
	 * The roster entry for jid; startChat and showBlock re-read it before each use, so it is never
	 * trusted across calls.
	 */
	static RosterEntry entry;
	/**
	 * The last scaled avatar, kept so byteArrayToBitmap can recycle it before decoding the next
	 * one.
	 */
	static Bitmap bm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_profile);
		lower = (LinearLayout) findViewById(R.id.lower);
		// lower and addRemoveLayout are the same layout; addFriend finds its buttons through this
		// alias.
		addRemoveLayout = lower; // holds the add and remove buttons

		// The activity needs extras holding "nickname" and "jid". Without extras b is null and
		// getString throws, and a missing nickname makes the equals check below throw.
		Bundle b = getIntent().getExtras();
		nickname = b.getString("nickname");
		jid = b.getString("jid");

		this.setTitle(nickname);
		// hide the lower actions when viewing one's own profile
		if (nickname
				.equals(SettingsVO.getInstance(OthersProfileActivity.this)
						.getNickname())) {
			lower.setVisibility(View.GONE);
		}
		profileImg = (ImageView) findViewById(R.id.profile_img);
		suLogo = (ImageView) findViewById(R.id.su_logo);
		blur = (ImageView) findViewById(R.id.blured_img);
		nick = (TextView) findViewById(R.id.nickname);
		status = (TextView) findViewById(R.id.status);
		age = (TextView) findViewById(R.id.age);
		gender = (TextView) findViewById(R.id.gender);
		location = (TextView) findViewById(R.id.location);
		chatBtn = (Button) findViewById(R.id.chat_btn);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout;
	 * enableButton reverses it.
	 */
	public static void disableButton(View v) {
		v.setVisibility(View.GONE);
	}

	public static void enableButton(View v) {
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * After confirmation, removes every privacy item whose value equals jid, pushes the "blocked"
	 * list to the server, then refreshes the buttons. On a failure the exception is only printed
	 * and the local removal stays in place.
	 */
	private void showUnblockDialog() {
		new AlertDialog.Builder(OthersProfileActivity.this)
				.setTitle(getString(R.string.unblock_) + nickname)
				.setMessage(getString(R.string.unblock_the_user))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The loop iterates a copy, so removing from blockedUsers inside
								// it does not throw ConcurrentModificationException.
								for (PrivacyItem pi : new ArrayList<PrivacyItem>(MainActivity.blockedUsers))
									if (pi.getValue().equals(jid))
										MainActivity.blockedUsers.remove(pi);
								try {
									PrivacyListManager.getInstanceFor(
											JoChatUtils.connection)
											.updatePrivacyList("blocked",
													MainActivity.blockedUsers);
									showBlock();
								} catch (SmackException.NoResponseException e) {
									e.printStackTrace();
								} catch (XMPPException.XMPPErrorException e) {
									e.printStackTrace();
								} catch (SmackException.NotConnectedException e) {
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

	static ServiceConnection mServiceConn;
	static IInAppBillingService mService;
	public static final String SKU_IRAQ_CHAT_MONTHLY_SUB = "iraqchat_monthly_sub";

	/**
	 * Chooses between chat and a prompt. A blocked user gets the unblock dialog; suState "1" opens
	 * the chat whatever the roster state. With suState "0", roster types both and to open the
	 * chat, while a null entry, from or none show the subscription dialog. For example, suState
	 * "0" with type from shows the dialog. Any other suState value does nothing.
	 */
	public void startChat(View v) {
		entry = JoChatUtils.connection.getRoster().getEntry(jid);
		boolean blockedUser = JoChatUtils.isBlockedUser(jid);
		if (blockedUser) {
			showUnblockDialog();
		} else if (JoChatUtils.suState.equals("1")) {
			ActivitiesNavigation
					.showPrivateChatActivity(jid, nickname, "");
			// The profile is finished, so going back from the chat skips it.
			finish();
		} else if (JoChatUtils.suState.equals("0")) {

			if (entry == null) {
				ProcessBilling.getInstance(false).showSuperUserSubDialog(
						OthersProfileActivity.this);
			} else{
			if (entry.getType() == RosterPacket.ItemType.both) {
				ActivitiesNavigation.showPrivateChatActivity(jid, nickname,
						"");
				finish();
			} else if (entry.getType() == RosterPacket.ItemType.from) {
				ProcessBilling.getInstance(false).showSuperUserSubDialog(
						OthersProfileActivity.this);
			} else if (entry.getType() == RosterPacket.ItemType.to) {
				ActivitiesNavigation.showPrivateChatActivity(jid, nickname,
						"");
				finish();
			} else if (entry.getType() == RosterPacket.ItemType.none) {
				ProcessBilling.getInstance(false).showSuperUserSubDialog(
						OthersProfileActivity.this);
			}
			}
		}

	}

	// Shows the add/remove/block/unblock buttons matching the roster
	// subscription and block state of the viewed user.
	public static void showBlock() {
		// All four buttons are looked up through JoChatUtils.currentContext, so this must run
		// after onResume has set it to this activity. Otherwise findViewById searches another
		// activity and can return null.
		final boolean blockedUser = JoChatUtils.isBlockedUser(jid);
		final View addFriend = ((Activity) JoChatUtils.currentContext)
				.findViewById(R.id.add_friend);
		final View removeFriend = ((Activity) JoChatUtils.currentContext)
				.findViewById(R.id.remove_friend);
		final View blockFriend = ((Activity) JoChatUtils.currentContext)
				.findViewById(R.id.block_friend);
		final View unblockFriend = ((Activity) JoChatUtils.currentContext)
				.findViewById(R.id.unblock_friend);
		// The entry is re-read here, so the buttons follow the latest roster state after an add or
		// remove.
		entry = JoChatUtils.connection.getRoster().getEntry(jid);

		((Activity) JoChatUtils.currentContext).runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, jid);
				// Add is shown only for type to, and remove only for both. Null, none and from
				// hide both. In every branch exactly one of block and unblock is shown, chosen
				// only by blockedUser. For example, type both with a blocked user shows remove and
				// unblock.
				if (entry == null || entry.getType() == RosterPacket.ItemType.none) {
					disableButton(addFriend);
					disableButton(removeFriend);
					if (blockedUser) {
						disableButton(blockFriend);
						enableButton(unblockFriend);
					} else {
						disableButton(unblockFriend);
						enableButton(blockFriend);
					}
				} else if (entry.getType() == RosterPacket.ItemType.from) {
					disableButton(addFriend);
					disableButton(removeFriend);
					if (blockedUser) {
						disableButton(blockFriend);
						enableButton(unblockFriend);
					} else {
						disableButton(unblockFriend);
						enableButton(blockFriend);
					}
				} else if (entry.getType() == RosterPacket.ItemType.to) {
					enableButton(addFriend);
					disableButton(removeFriend);
					if (blockedUser) {
						disableButton(blockFriend);
						enableButton(unblockFriend);
					} else {
						disableButton(unblockFriend);
						enableButton(blockFriend);
					}
				} else if (entry.getType() == RosterPacket.ItemType.both) {
					enableButton(removeFriend);
					disableButton(addFriend);
					if (blockedUser) {
						disableButton(blockFriend);
						enableButton(unblockFriend);
					} else {
						disableButton(unblockFriend);
						enableButton(blockFriend);
					}
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

		// This must come before showBlock, which finds its views through currentContext.
		JoChatUtils.currentContext = OthersProfileActivity.this;
		showBlock();
		fillInfo();
		// The cached vCard is shown first by fillInfo; the server copy is requested asynchronously
		// afterwards.
		new GetVcardAsyncTask(jid).execute();
		try {
			// Presence is set to available on resume and to away in onUserLeaveHint.
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			JoChatUtils.sendAwayPresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}

	private static final String TAG = "OthersProfileActivity";

	/**
	 * Recycles the previous avatar, then decodes the bytes and scales the result to a fixed
	 * 150x150, ignoring aspect ratio. bm ends up holding the scaled copy.
	 */
	private static Bitmap byteArrayToBitmap(byte[] bytes) {
		if (bm != null) {
			bm.recycle();
			bm = null;
		}
		bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		bm = Bitmap.createScaledBitmap(bm, 150, 150, true);
		return bm;

	}

	/**
	 * Reads the vCard for jid from ProfileTabDataSource. A missing row is replaced by an all-null
	 * VCardVo, so every text is blanked and the logo is hidden.
	 */
	public static void fillInfo() {

		ProfileTabDataSource profileDB = ProfileTabDataSource
				.getInstance(JoChatUtils.appContext);
		VCardVo v = profileDB.getVCardFromDB(jid);
		if (v == null) {
			v = new VCardVo(null, null, null, null, null, null, null);
		}
		if (v.getAvatar() != null) {

			profileImg.setImageBitmap(byteArrayToBitmap(v.getAvatar()));
			// showBiggerImage reads the jid back from this tag; the image is enabled only when an
			// avatar exists.
			profileImg.setTag(jid);
			profileImg.setEnabled(true);
		} else {
			profileImg.setEnabled(false);
		}

		nick.setText(nickname);

		if (v.getStatus() != null)
			status.setText(v.getStatus());
		else
			status.setText("");

		if (v.getAge() != null)
			age.setText(v.getAge());
		else
			age.setText("");

		// Null or "" gives a blank gender, "0" gives male, and any other value gives female.
		if (v.getGender() == null || v.getGender().equals("")) {
			gender.setText("");
		} else if (v.getGender().equals("0")) {
			gender.setText(R.string.male);
		} else {
			gender.setText(R.string.female);
		}

		if (v.getCity() != null) {
			location.setText(v.getCity());
		} else {
			location.setText("");
		}
		// The logo shows only when su equals "1"; null or any other value hides it.
		if (v.getSu() != null) {
			if (v.getSu().equals("1")) {
				suLogo.setVisibility(View.VISIBLE);
			} else
				suLogo.setVisibility(View.GONE);
		} else {
			suLogo.setVisibility(View.GONE);
		}

	}

	/**
	 * Loads the vCard of jid over the shared connection into a local VCard; failures are only
	 * printed.
	 */
	public static void getVCard(String jid) {
		Log.i(TAG, "getvcard");
		VCard vcard = new VCard();
		try {
			vcard.load(JoChatUtils.connection, jid);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	public void showBiggerImage(View v) {
		// The tag holds the jid set by fillInfo.
		String jid = (String) v.getTag();
		ActivitiesNavigation.showBiggerImage(jid);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Works only while connected. The buttons are swapped at once instead of re-reading the
	 * roster, and any failure shows add again. NotConnectedException must be caught before
	 * SmackException because it is a subclass.
	 */
	public void addFriend(View v) {
		try {
			if (JoChatUtils.connection.isConnected()) {
				PresenceRequests.addFriend(jid);
				disableButton(addRemoveLayout.findViewById(R.id.add_friend));
				enableButton(addRemoveLayout.findViewById(R.id.remove_friend));
			}
		} catch (SmackException.NotConnectedException e) {
			enableButton(addRemoveLayout.findViewById(R.id.add_friend));
			e.printStackTrace();
		} catch (SmackException e) {
			enableButton(addRemoveLayout.findViewById(R.id.add_friend));
			e.printStackTrace();
		} catch (IOException e) {
			enableButton(addRemoveLayout.findViewById(R.id.add_friend));
			e.printStackTrace();
		} catch (XMPPException e) {
			enableButton(addRemoveLayout.findViewById(R.id.add_friend));
			e.printStackTrace();
		}
	}

	/**
	 * Builds the report URL from a template: "***" becomes the own username plus "@" plus
	 * server_name, and "xxxx" becomes the viewed jid. A progress dialog shows from onStart until
	 * onFinish. onFinish runs after success or failure, so the thank-you toast appears either way.
	 */
	public void reportUser(View v) {
		String url = getString(R.string.report_user_link).replace(
				"***",
				SettingsVO.getInstance(JoChatUtils.currentContext)
						.getUsername() + "@" + getString(R.string.server_name)).replace("xxxx", jid);
		Log.i("url", url);
		final ProgressDialog pd = new ProgressDialog(OthersProfileActivity.this);
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {

					}

					private void initProgressDialog() {
						pd.setTitle(getString(R.string.processing));
						pd.setMessage(getString(R.string.please_wait));
						pd.setCancelable(false);
						pd.setIndeterminate(true);
						pd.show();
					}

					private void dismissProgressDialog() {
						if (pd != null)
							pd.dismiss();
					}

					@Override
					public void onStart() {
						Log.e("", "onstart");
						initProgressDialog();
					}

					// when the response comes as failed
					@Override
					public void onFailure(Throwable error, String content) {
						// A failure is only logged; the user still sees the thank-you toast from
						// onFinish.
						super.onFailure(error, content);
						Log.i("on failure", "" + content);
						error.printStackTrace();
					}

					// When the response comes as finished
					public void onFinish() {
						super.onFinish();
						dismissProgressDialog();
						JoChatUtils.ShowToast(getString(R.string.thank_you),
								Toast.LENGTH_LONG);
					}
				});

	}

	public void removeFriend(View v) {
		try {
			if (JoChatUtils.connection.isConnected()) {
				PresenceRequests.removeFriend(jid);
				// showBlock re-reads the roster, so the buttons show whatever state the server has
				// applied.
				showBlock();
			}
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is passed to the superclass only when ProcessBilling does not claim it as a
		// billing result.
		if (!ProcessBilling.isItInAppBillingRelatedResult(requestCode,
				resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void acceptFriend(View v) {
		try {
			if (JoChatUtils.connection.isConnected()) {
				// Accepting sends the same request as adding a friend.
				PresenceRequests.addFriend(jid);
				showBlock();
			}
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	public void report(View v) {

	}

	public void blockUser(View v) {
		// A deny rule (allow false) for this jid with order 1.
		PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, jid, false, 1);
		// The item is added locally first so the pushed list includes it. Each failure removes it
		// again, so the local list matches what the server accepted.
		MainActivity.blockedUsers.add(item);
		try {
			PrivacyListManager.getInstanceFor(JoChatUtils.connection)
					.updatePrivacyList("blocked", MainActivity.blockedUsers);
			// "blocked" is made the default list so the server applies it without an explicit
			// activation.
			PrivacyListManager.getInstanceFor(JoChatUtils.connection)
					.setDefaultListName("blocked");
			showBlock();
		} catch (SmackException.NoResponseException e1) {
			e1.printStackTrace();
			MainActivity.blockedUsers.remove(item);
		} catch (XMPPException.XMPPErrorException e1) {
			e1.printStackTrace();
			MainActivity.blockedUsers.remove(item);
		} catch (SmackException.NotConnectedException e1) {
			e1.printStackTrace();
			MainActivity.blockedUsers.remove(item);
		}
	}

	public void unblockUser(View v) {
		// This is the same removal as the confirmed path in showUnblockDialog, without the prompt.
		for (PrivacyItem pi : new ArrayList<PrivacyItem>(MainActivity.blockedUsers))
			if (pi.getValue().equals(jid))
				MainActivity.blockedUsers.remove(pi);
		try {
			PrivacyListManager.getInstanceFor(JoChatUtils.connection)
					.updatePrivacyList("blocked", MainActivity.blockedUsers);
			showBlock();
		} catch (SmackException.NoResponseException e1) {
			e1.printStackTrace();
		} catch (XMPPException.XMPPErrorException e1) {
			e1.printStackTrace();
		} catch (SmackException.NotConnectedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == findViewById(R.id.add_friend)
				|| v == findViewById(R.id.remove_friend)) {

		} else if (v == findViewById(R.id.report)) {

		}
		// Returning false leaves the touch unconsumed, so normal click handling still runs.
		return false;
	}
}
