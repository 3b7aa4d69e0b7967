/*
 * Checks with an HTTP server whether a nickname is free and, if it is, saves it and starts account
 * registration. onPreExecute shows a progress dialog. doInBackground builds a GET URL from a
 * string resource plus the trimmed, encoded nickname and a random parameter, and stores the
 * response body in the static requestResult. onPostExecute dismisses the dialog and passes the
 * body to handleRequestResult, which reads "1" as taken, "0" as free, and null or "-1" as an
 * error. The nickname field is set on the worker thread and read after completion, so execute must
 * receive the nickname as its first argument.
 */
package com.meldarel.http_async_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckUsernameAvailabilityOnServerAsyncTask extends AsyncTask<String, Void, String>{
	protected static final String TAG = "CheckUsernameAvailabilityOnServerAsyncTask";
	/**
	 * Static, so every instance shares it; it is reset to null at the start of each request so
	 * that a failed request returns null instead of an earlier body.
	 */
	public static String requestResult;
	ProgressDialog pd;
	String nickname;
	Context c;

	public CheckUsernameAvailabilityOnServerAsyncTask(Context c){
		this.c= c;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd= JoChatUtils.showGeneralProgressDialog(JoChatUtils.currentContext.getString(R.string.processing), JoChatUtils.currentContext.getString(R.string.please_wait), false);
	}
	@Override
	protected String doInBackground(String... nickname) {
		this.nickname= nickname[0];
		requestResult = null;
		Log.i(TAG, this.nickname);

		String url = JoChatUtils.currentContext.getString(R.string.check_username)+
				Uri.encode(this.nickname.trim());
		// Appends a value from createRandomNumber, so two checks of the same nickname produce
		// different URLs.
		url= url+"&random="+JoChatUtils.createRandomNumber();

		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response =  httpclient.execute(new HttpGet(url));

			StatusLine statusLine = response.getStatusLine();
			// Any status other than 200 closes the body stream and is turned into an IOException,
			// so it takes the same error path as a network failure and leaves requestResult null.
			if(statusLine.getStatusCode() == 200){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				requestResult = out.toString();
			} else{
				//Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			JoChatUtils.dismissDialog(pd);
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (IOException e) {
			e.printStackTrace();
			JoChatUtils.dismissDialog(pd);
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}
		return requestResult;
	}
	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "result"+result);
		super.onPostExecute(result);
		JoChatUtils.dismissDialog(pd);
		handleRequestResult(result, nickname);
	}
	private void handleRequestResult(String result, String nickname) {
		// For example, "0" saves the nickname, turns notification alerts on and launches
		// RegistNewAccountAsyncTask. A body other than "1", "0", "-1" or null passes through with
		// no toast and no action.
		if(result!=null&&!result.equals("-1")){
			if(result.equals("1")){
				JoChatUtils.ShowToast(R.string.user_name_is_not_a_vailable, Toast.LENGTH_LONG);
			}else if(result.equals("0")){
				Log.i(TAG,"nickname is available");
				//save chosen user name
				SettingsVO.getInstance(JoChatUtils.currentContext).saveNickname(nickname);
				SettingsVO.getInstance(JoChatUtils.currentContext).setNotificationAlertsOn(true);
				
				new RegistNewAccountAsyncTask(c).execute(nickname,null,null);
			}
		}else{
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}
	}
}
