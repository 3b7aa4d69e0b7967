/*
 * Registers the account by sending a nickname, the stored username and the stored password to a
 * registration URL. The account is marked registered only when the server answers exactly "1". The
 * nickname is trimmed and URL-encoded into the query string, while the password travels as a UTF-8
 * form-encoded POST body. A non-200 status or network error leaves the result null.
 * handleRequestResult dismisses the progress dialog on every branch and either opens
 * AfterRegistActivity or shows an error toast.
 */
package com.meldarel.http_async_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegistNewAccountAsyncTask extends AsyncTask<String, Void, String> 
{
	
	ProgressDialog pd;
	/**
	 * Static and shared by all instances; it is reset to null at the start of each request, so a
	 * failed request returns null rather than an earlier body.
	 */
	public static String requestResult;
	protected static final String TAG = "RegistNewAccountAsuncTask";
	Context c;
	public RegistNewAccountAsyncTask(Context c)
	{
		this.c = c;
	}
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		pd = JoChatUtils.showGeneralProgressDialog(JoChatUtils.currentContext.getString(R.string.processing) , 
				JoChatUtils.currentContext.getString(R.string.please_wait), false);
	}
	@Override
	protected String doInBackground(String... params) 
	{
		// Only params[0] is read. It must be non-null, because trim() runs before the try block.
		String nickname = params[0];
		requestResult = null;
		String url = JoChatUtils.currentContext.getString(R.string.rna);
		// Example: " my nick " is trimmed to "my nick", which Uri.encode turns into "my%20nick".
		// The msisdn that follows is appended exactly as stored.
		url+= Uri.encode(nickname.trim());
		url+="&msisdn="+SettingsVO.getInstance(JoChatUtils.currentContext).getUsername();
		url+="&random=" +JoChatUtils.createRandomNumber();
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object: the password goes in the body, out of the URL
		HttpPost httppost = new HttpPost(url); 
		// Execute the request
		HttpResponse response;
		try 
		{
		    // If the UTF-8 encoding is rejected, UrlEncodedFormEntity throws
		    // UnsupportedEncodingException, a subclass of IOException, so the IOException branch
		    // below catches it.
		    httppost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password",
		    		SettingsVO.getInstance(JoChatUtils.currentContext).getPassword())), "UTF-8"));
		    response = httpclient.execute(httppost);
		    // Examine the response status
		    StatusLine sl = response.getStatusLine();
		    // A non-200 status closes the entity stream and is rethrown as an IOException, so it
		    // is handled like a network error and requestResult stays null.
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
		// Unlike the PIN task, onPostExecute does not dismiss the dialog itself; each branch of
		// handleRequestResult does.
		handleRequestResult(result);
	}
	
	private void handleRequestResult(String response)
	{
		if(response == null )
		{
			JoChatUtils.dismissDialog(pd);
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}else if(response.equals("1"))
		{
			SettingsVO.getInstance(JoChatUtils.currentContext).setRegistered(true);
			JoChatUtils.dismissDialog(pd);
			Log.i(TAG, "registration was successfuly done");
			Intent i = new Intent(JoChatUtils.currentContext,AfterRegistActivity.class);
			JoChatUtils.currentContext.startActivity(i);
		}else
		{
			JoChatUtils.dismissDialog(pd);
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}
	}

}
