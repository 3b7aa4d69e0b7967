/*
 * Reports an in-app purchase state for a username to an HTTP server with a single GET request.
 * onPreExecute reads the base URL from a string resource and prepares a date format.
 * doInBackground appends the username, a fixed type, quoted empty date fields and the active flag,
 * then stores the response body in the static requestResult. A non-200 status or a network error
 * shows an error toast and leaves requestResult as it was, since nothing here resets it.
 */
package com.meldarel.http_async_tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InAppPurchaseRegisterAsyncTask extends AsyncTask<Void, Void, Void>{
	protected static final String TAG = "InAppPurchaseRegisterAsyncTask";
	String username;
	String active;
	SimpleDateFormat dateFormat;
	HttpResponse response;
	/**
	 * Created with the task object rather than when the task runs, so each instance has its own
	 * client.
	 */
	HttpClient httpclient = new DefaultHttpClient();
	String url;
	public static String requestResult;

	public InAppPurchaseRegisterAsyncTask(String username, String active) {
		this.username= username;
		this.active= active;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		url= JoChatUtils.appContext.getString(R.string.regist_su_link);
		dateFormat= new SimpleDateFormat("yyyy/MM/dd");
	}

	@Override
	protected Void doInBackground(Void... params) {

		//get a date to represent "today"
		Date today = new Date();

		dateFormat.format(today);
		//get today and add one month
		Date date2 = DateUtils.addMonths(today, 1);
		dateFormat.format(date2);

		// username and active are appended without URL encoding, so they must already be valid in
		// a query string. For example, "u1" and "1" give
		// "...username=u1&type=AndroidIAP&date=''&exp_date=''&active=1".
		url= url+"username="+username+"&type=AndroidIAP&date="+
				"''"+"&exp_date="+"''"
				+"&active="+active;

		try {
			response =   httpclient.execute(new HttpGet(url));

			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == 200){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				requestResult = out.toString();
			} else{
				//Closes the connection.
				response.getEntity().getContent().close();
				JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		} catch (IOException e) {
			e.printStackTrace();
			JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

}
