/*
 * Saves the phone number given as the first argument as the username, then queries a verification
 * URL about it. The number is stored in SettingsVO before the request, so it stays saved even if
 * the request fails. doInBackground reads a 200 response body into requestResult. onPostExecute
 * dismisses the dialog and, for any non-null body, opens PIN verification and finishes the current
 * activity; a null result leaves the user on the current screen.
 */
package com.meldarel.http_async_tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VerifyNumberAsyncTask  extends AsyncTask<String, Void, String> 
{
	ProgressDialog pd;
	public static String requestResult;
	protected static final String TAG = "VerifyNumberAsyncTask";
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = JoChatUtils.showGeneralProgressDialog(JoChatUtils.currentContext.getString(R.string.processing) , 
				JoChatUtils.currentContext.getString(R.string.please_wait), false);
	}
	@Override
	protected String doInBackground(String... msisdn) 
	{
		// Reset so a failed request returns null instead of a body left over from an earlier
		// instance.
		requestResult = null;
		String url = JoChatUtils.currentContext.getString(R.string.mv);
		SettingsVO.getInstance(JoChatUtils.currentContext).saveUsername(msisdn[0]);
		// The URL uses the username read back after saving, not msisdn[0] directly. The PIN and
		// registration tasks later read the same stored value. The result has the form prefix +
		// number + "&random=N".
		url+= SettingsVO.getInstance(JoChatUtils.currentContext).getUsername();
		url+="&random=" +JoChatUtils.createRandomNumber();
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpget = new HttpGet(url); 
		// Execute the request
		HttpResponse response;
		try {
		    response = httpclient.execute(httpget);
		    // Examine the response status
		    StatusLine sl = response.getStatusLine();
		    // A non-200 status closes the entity stream and is rethrown as an IOException, so
		    // requestResult stays null and the user stays on this screen.
		    if(sl.getStatusCode() != 200) 
		    {
		    	InputStream st = response.getEntity().getContent();
		    	st.close();
		    	throw new IOException(sl.getReasonPhrase());
		    }
		    HttpEntity entity = response.getEntity();

		    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		    entity.writeTo(ostream);
		    ostream.close();
		    requestResult = ostream.toString();

		} catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			JoChatUtils.dismissDialog(pd);
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (IOException e) 
		{
			e.printStackTrace();
			JoChatUtils.dismissDialog(pd);
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}
		return requestResult;
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		JoChatUtils.dismissDialog(pd);
		// Any body counts as success, even an empty string or "-1". Only a failed request (null)
		// keeps the user here, where the toast shown in doInBackground is the only feedback.
		if (result != null) {
			ActivitiesNavigation.showPinVerificationActivity();
			((Activity)JoChatUtils.currentContext).finish();
		}
	}

}
