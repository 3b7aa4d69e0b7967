package com.meldarel.iraqchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.support_classes.VCardPacketHandler;
import com.meldarel.vo.VCardVo;
import com.facebook.AppEventsLogger;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The user's own profile. It shows the stored vCard, asks the server for the current one
 * (PacketsHandler calls fillInfo when it arrives and stops the title progress), and saves the
 * vCard to the server and the local table; a newly picked photo is also uploaded in full size.
 */
public class EditProfileActivity extends Activity {

	private static final String TAG = "EditProfileActivity";
	static final int REQUEST_SELECT_PHOTO = 1;
	public static String jid;
	static TextView nickname;
	static EditText status, age, city;
	static RadioButton male, female;
	static ImageView profileImg;
	// the vCard avatar (small) and, when a new photo was picked, the picture to upload
	static byte[] avatar, photo;
	static String su;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// before setContentView
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_edit_profile);

		jid = SettingsVO.getInstance(this).getUsername() + "@" + getString(R.string.server_name);
		nickname = (TextView) findViewById(R.id.nickname);
		status = (EditText) findViewById(R.id.status);
		age = (EditText) findViewById(R.id.age);
		city = (EditText) findViewById(R.id.location);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		profileImg = (ImageView) findViewById(R.id.profile_img);

		// the registered nickname; the server keeps it unique
		nickname.setText(SettingsVO.getInstance(this).getNickname());
		avatar = null;
		photo = null;
		su = null;
		VCardVo v = ProfileTabDataSource.getInstance(getApplicationContext()).getVCardFromDB(jid);
		if (v != null) {
			fillInfo(v);
		}
		setProgressBarIndeterminateVisibility(true);
		new GetVcardAsyncTask(jid).execute();
	}

	public static void fillInfo(VCardVo v) {
		status.setText(v.getStatus());
		age.setText(v.getAge());
		city.setText(v.getCity());
		if (v.getGender().equals("1")) {
			female.setChecked(true);
		} else if (v.getGender().equals("0")) {
			male.setChecked(true);
		}
		su = v.getSu();
		// a newly picked photo stays
		if (photo == null && v.getAvatar() != null && v.getAvatar().length > 0) {
			avatar = v.getAvatar();
			profileImg.setImageBitmap(JoChatUtils.byteArrayToBitmap(avatar));
		}
	}

	/**
	 * The avatar control: pick a picture from the gallery.
	 */
	public void selectPhoto(View v) {
		Intent pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("image/*");
		startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.select_file)),
				REQUEST_SELECT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_PHOTO && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			try {
				Bitmap picked = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				// 640 wide for the uploaded photo, 150 for the vCard avatar
				photo = JoChatUtils.bitmapToByteArray(scale(picked, 640));
				Bitmap small = scale(picked, 150);
				avatar = JoChatUtils.bitmapToByteArray(small);
				profileImg.setImageBitmap(small);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the aspect ratio; the longer side becomes at most max.
	 */
	private Bitmap scale(Bitmap b, int max) {
		int width = b.getWidth();
		int height = b.getHeight();
		if (width <= max && height <= max) {
			return b;
		}
		float ratio = (float) max / Math.max(width, height);
		return Bitmap.createScaledBitmap(b, Math.round(width * ratio), Math.round(height * ratio), true);
	}

	/**
	 * The save control.
	 */
	public void saveProfile(View v) {
		String gender = female.isChecked() ? "1" : male.isChecked() ? "0" : "";
		VCardVo card = new VCardVo(avatar, status.getText().toString().trim(),
				SettingsVO.getInstance(this).getNickname(), age.getText().toString().trim(), gender,
				city.getText().toString().trim(), su);
		new SaveProfileAsyncTask(card, photo).execute();
	}

	/**
	 * Saves the vCard with the fields PacketsHandler.processVCard reads, then stores it locally
	 * and, for a new photo, uploads it as <username>.jpg.
	 */
	class SaveProfileAsyncTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog pd;
		VCardVo v;
		byte[] picture;

		SaveProfileAsyncTask(VCardVo v, byte[] picture) {
			this.v = v;
			this.picture = picture;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = JoChatUtils.showGeneralProgressDialog(getString(R.string.processing),
					getString(R.string.please_wait), false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VCard vCard = new VCard();
			vCard.setField(VCardVo.FIELD_NICKNAME, v.getNickname());
			vCard.setField(VCardVo.FIELD_STATUS, v.getStatus());
			vCard.setField(VCardVo.FIELD_AGE, v.getAge());
			vCard.setField(VCardVo.FIELD_GENDER, v.getGender());
			vCard.setField(VCardVo.FIELD_CITY, v.getCity());
			// the SU flag is not edited here: keep what the stored vCard had
			if (v.getSu() != null && !v.getSu().equals("")) {
				vCard.setField("su", v.getSu());
			}
			if (v.getAvatar() != null && v.getAvatar().length > 0) {
				vCard.setAvatar(v.getAvatar(), "image/jpeg");
			}
			try {
				vCard.save(JoChatUtils.connection);
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
				return false;
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
				return false;
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				return false;
			}
			new VCardPacketHandler(getApplicationContext()).saveVCardRecordToDB(jid, v.getStatus(),
					v.getAvatar(), v.getNickname(), v.getAge(), v.getGender(), v.getCity(), v.getSu());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			super.onPostExecute(saved);
			JoChatUtils.dismissDialog(pd);
			if (!saved) {
				JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
				return;
			}
			if (v.getAvatar() != null && v.getAvatar().length > 0) {
				MainActivity.bitmapsTempStorage.put(jid, JoChatUtils.byteArrayToBitmap(v.getAvatar()));
			}
			if (picture != null) {
				PrivateChatActivity.originalImageByteArray = picture;
				PrivateChatActivity.pca.new uploadProfilePhotoAsyncTask().execute();
			}
			// after registration there is no main screen yet; from "More" it is underneath
			if (JoChatUtils.mainActivity == null) {
				ActivitiesNavigation.showMainActivity();
			}
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		JoChatUtils.currentContext = EditProfileActivity.this;
		try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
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
}
