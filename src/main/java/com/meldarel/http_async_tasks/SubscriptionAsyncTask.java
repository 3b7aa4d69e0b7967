/*
 * Sends a subscription request with action=1 for the stored username to a URL taken from a string
 * resource, then always opens AfterRegistActivity. doInBackground reads the body of a 200 response
 * into the static requestResult and returns it. onPostExecute only logs that value, so navigation
 * never depends on the server's answer.
 */
package com.meldarel.http_async_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.meldarel.iraqchat.AfterRegistActivity;
import com.meldarel.iraqchat.R;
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

public class SubscriptionAsyncTask extends AsyncTask<String, Void, String>
{
	ProgressDialog pd;
	/**
	 * Static and shared. This class does not reset it before a request, so after a failed request
	 * doInBackground returns whatever an earlier run stored.
	 */
	public static String requestResult;
	protected static final String TAG = "SubscriptionAsyncTask";
	String msisdn;
	Context c;
	
	public SubscriptionAsyncTask(Context c)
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
	protected String doInBackground(String... params) 
	{
		// The task takes the number from SettingsVO and ignores any argument passed to execute.
		// The stored username must be non-null, because trim() runs before the try block. The URL
		// has the form prefix + number + "&action=1" and carries no random parameter.
		msisdn = SettingsVO.getInstance(JoChatUtils.currentContext).getUsername();
		String url = JoChatUtils.currentContext.getString(R.string.subscription_web_service);
		url+= msisdn.trim();
		url+="&action=1";
		
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpget = new HttpGet(url); 
		// Execute the request
		HttpResponse response;
		try 
		{
		    response = httpclient.execute(httpget);
		    // Examine the response status
		    StatusLine sl = response.getStatusLine();
		    // A non-200 status is rethrown as an IOException after the entity stream is closed, so
		    // it is handled like a network failure.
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
		Log.i(TAG, "result" + result);
		super.onPostExecute(result);
		JoChatUtils.dismissDialog(pd);
		// This step runs for every result, including null, so a failed request still leads to
		// AfterRegistActivity.
		Intent i = new Intent(JoChatUtils.currentContext,AfterRegistActivity.class);
		JoChatUtils.currentContext.startActivity(i);
	}

}
