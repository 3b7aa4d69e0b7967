package com.meldarel.http_async_tasks;

import android.os.AsyncTask;
import android.os.Environment;

import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the full picture of a received picture message into <external storage>/JoChat/, where
 * PrivateMessagesAdapter shows it instead of the thumbnail.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "ImageDownloader";
	String fileName;

	public ImageDownloader(String fileName) {
		this.fileName = fileName;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File folder = new File(Environment.getExternalStorageDirectory() + "/JoChat/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String url = JoChatUtils.appContext.getString(R.string.http_jochatapp_com_uploads_) + fileName;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				// read whole before writing, so a broken download leaves no half file
				byte[] image = EntityUtils.toByteArray(response.getEntity());
				FileOutputStream out = new FileOutputStream(new File(folder, fileName));
				out.write(image);
				out.close();
				return true;
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		super.onPostExecute(downloaded);
		// the open conversation draws the picture from the file now
		if (downloaded && JoChatUtils.currentContext instanceof PrivateChatActivity
				&& PrivateChatActivity.adapter != null) {
			PrivateChatActivity.adapter.notifyDataSetChanged();
		}
	}
}
