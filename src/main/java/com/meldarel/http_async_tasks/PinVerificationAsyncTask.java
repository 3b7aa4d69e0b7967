/*
 * Sends a PIN together with the stored username to a verification URL taken from a string
 * resource, then acts on the plain-text body the server returns. doInBackground builds a GET URL,
 * reads the body of a 200 response into requestResult and returns it. A non-200 status, protocol
 * or I/O error leaves the result null. onPostExecute dismisses the progress dialog and passes the
 * body and the PIN to handleRequestResult, which decides between an invalid-PIN message, a general
 * error and moving on to the nickname screen.
 */
package com.meldarel.http_async_tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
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

public class PinVerificationAsyncTask  extends AsyncTask<String, Void, String> 
{
	ProgressDialog pd;
	/**
	 * Static, so every instance shares the last body received. It is reset to null at the start of
	 * each request, so a failed request never returns an earlier answer.
	 */
	public static String requestResult;
	protected static final String TAG = "PinVerificationAsyncTask";
	String pin;
	Context c;
	/**
	 * c is used only to save the password; the dialog, the URL resource and navigation all go
	 * through JoChatUtils.currentContext.
	 */
	public PinVerificationAsyncTask(Context c)
	{
		this.c = c;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = JoChatUtils.showGeneralProgressDialog(JoChatUtils.currentContext.getString(R.string.processing) , 
				JoChatUtils.currentContext.getString(R.string.please_wait), false);
	}
	@Override
	protected String doInBackground(String... pin) 
	{
		// Only the first argument is read. The PIN is kept in a field so onPostExecute can hand it
		// on to handleRequestResult.
		this.pin = pin[0];
		requestResult = null;
		Log.i(TAG, "verifying pin");
		String url = JoChatUtils.currentContext.getString(R.string.pv);
		// The resource string is a prefix and the username is appended directly, so the final URL
		// has the form prefix + username + "&pinCode=1234&random=N".
		url+= SettingsVO.getInstance(JoChatUtils.currentContext).getUsername();
		url+="&pinCode="+this.pin;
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
		    // A non-200 status closes the entity stream and is turned into an IOException carrying
		    // the reason phrase. It then takes the same catch path as a network failure, and
		    // requestResult stays null.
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
		    // The body is kept exactly as received, with no trimming, so handleRequestResult needs
		    // an exact "0" or "-1" to recognise those answers.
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
		Log.i(TAG, "result" + result);
		super.onPostExecute(result);
		JoChatUtils.dismissDialog(pd);
		handleRequestResult(result,pin);
	}
	
	private void handleRequestResult(String response, String pin)
	{
		// "0".equals is null-safe, and the null check must come before response.equals("-1"). Any
		// other body, even an empty one, counts as success. Example: for body "abc" and PIN
		// "1234", the task calls savePassword("1234") and showNicknameActivity("abc"), then
		// finishes the current activity.
		if("0".equals(response))
		{
			JoChatUtils.ShowToast(R.string.invalid_pin, Toast.LENGTH_LONG);
		}else if(response==null || response.equals("-1"))
		{
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}else
		{
			SettingsVO.getInstance(c).savePassword(pin);
			ActivitiesNavigation.showNicknameActivity(response);
			((Activity)JoChatUtils.currentContext).finish();
		}
	}

}
