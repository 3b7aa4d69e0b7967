/*
 * Runs a member search screen. Text from the field is sent to the server's user search service
 * over the shared XMPP connection, either from the keyboard's search action or from searchUser.
 * Each result row becomes a SearchUserVO in the static listArray, and that list backs the
 * ListView. search does the request in an AsyncTask: onPreExecute reads the text and empties the
 * list on the UI thread, doInBackground fills a private list, and onPostExecute swaps that list in
 * and re-enables the button. Tapping a row opens the member's profile with the name and jid shown
 * in that row.
 */
package com.meldarel.iraqchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.adapters.SearchAdapter;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.SearchUserVO;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener{

	EditText criteria;
	ImageButton imgBtnSearch;
	/**
	 * Static so the task's onPreExecute can store the dialog and onPostExecute can dismiss that
	 * same dialog.
	 */
	public static ProgressDialog pd;
	ListView list;
	/**
	 * True only between onStart and onStop of this screen.
	 */
	public static boolean isActive = false;
	/**
	 * Static, so its contents outlive any one activity instance. The adapter wraps this same list,
	 * so each change here is followed by notifyDataSetChanged.
	 */
	public static ArrayList<SearchUserVO> listArray = new ArrayList<SearchUserVO>();
	public static SearchAdapter adapter;
	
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
    protected void onResume() {
    	super.onResume();
    	 AppEventsLogger.activateApp(this,
                 getString(R.string.facebook_app_id));
    	JoChatUtils.currentContext = this;
		 // Sent on every resume, so a return after onUserLeaveHint marks the user available again.
		 // A lost connection is only logged.
		 try {
			JoChatUtils.sendAvailablePresence();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onUserLeaveHint() {
    	 // Away presence is sent before the screen goes to the background by the user's choice.
    	 try {
 			JoChatUtils.sendAwayPresence();
 		} catch (SmackException.NotConnectedException e) {
 			e.printStackTrace();
 		}
    	super.onUserLeaveHint();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);		
		setTitle(R.string.search_members);
		criteria = (EditText)findViewById(R.id.searchET);
		imgBtnSearch = (ImageButton)findViewById(R.id.search_btn);
		list = (ListView)findViewById(R.id.search_result);
		// Rebuilt on each onCreate, so the static adapter always points at the newest instance
		// while still showing the shared listArray.
		adapter = new SearchAdapter(SearchActivity.this, R.layout.online_member_custom_item, listArray);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		criteria.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        boolean handled = false;
		        // Only the search action is consumed. Returning false for other actions leaves
		        // them to the default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
		            handled = true;
		        }
		        return handled;
		    }
		});				
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this,
                getString(R.string.facebook_app_id));
	}

	
	public void search(){
		criteria.clearFocus();
		// The button stays disabled until onPostExecute, so a second search can't be started while
		// one is running.
		imgBtnSearch.setEnabled(false);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(criteria.getWindowToken(), 0);
		
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				
				// getSearchForm is a request to the server: it is made in doInBackground, off the
				// UI thread, whose errors it catches.
				UserSearchManager search = new UserSearchManager(JoChatUtils.connection);				
				ReportedData searchResults = null;
				Form searchForm;
				Form answerForm;
				String text;
				// the rows found, handed to the adapter's list on the UI thread
				ArrayList<SearchUserVO> found = new ArrayList<SearchUserVO>();
				@Override
				protected void onPreExecute() {
					pd = JoChatUtils.showGeneralProgressDialog(getString(R.string.processing), getString(R.string.please_wait), false);
					text = criteria.getText().toString();
					// Cleared on the UI thread and refilled in onPostExecute.
					listArray.clear();
					adapter.notifyDataSetChanged();
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// The service address joins a string resource prefix and the connection's
						// service name. For example, "search." and "chat.local" give
						// "search.chat.local". The same address is used again for the results
						// request.
						searchForm = search.getSearchForm(SearchActivity.this.getString(R.string.search_service_prefix)+ JoChatUtils.connection.getServiceName());
						answerForm = searchForm.createAnswerForm();
						// Ticks the Name field so the text is matched against names, then puts the
						// typed text in the search field.
						answerForm.setAnswer("Name", true);
						answerForm.setAnswer("search", text);
						searchResults = search.getSearchResults(answerForm, SearchActivity.this.getString(R.string.search_service_prefix)+ JoChatUtils.connection.getServiceName());
						// If no rows come back, found stays empty and the list is shown empty.
						if(searchResults.getRows() != null)
						{
						    List<ReportedData.Row> rows = searchResults.getRows();
						    SearchUserVO suvo;
						    for (ReportedData.Row row : rows)
						    {
						    	suvo = new SearchUserVO();
						        List<String> values = row.getValues("Name");
						        // If a row has several values, the last one wins. If it has none,
						        // the field is left unset. The jid loop below works the same way.
						        for (String name : values)
						        {
						            suvo.setName(name);
						        }
						        values = row.getValues("jid");
						        for (String jid : values)
						        {
						            suvo.setJid(jid);
						        }
						        found.add(suvo);
						    }

						}
					} catch (XMPPException e) {
						e.printStackTrace();
						JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
					} catch (SmackException.NoResponseException e) {
						e.printStackTrace();
						JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
						JoChatUtils.ShowToast(R.string.error_processing_request, Toast.LENGTH_LONG);
					}
					// When an exception is caught, the list stays empty and the error is told.
					// onPostExecute still refreshes it and re-enables the button.
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					JoChatUtils.dismissDialog(pd);
					// Clearing first makes each search replace the previous results instead of
					// appending to them.
					listArray.clear();
					listArray.addAll(found);
					adapter.notifyDataSetChanged();
					imgBtnSearch.setEnabled(true);
				}				
			};
			
			// The three nulls fill the unused Void parameters.
			task.execute(null, null, null);
			
	}
	
	/**
	 * Takes a View only so it can be used as a click handler; it just runs search.
	 */
	public void searchUser(View v){
		search();
	}
	
	public void onBackPressed(){
		super.onBackPressed();
		// Because listArray is static, clearing it here makes the next opening start with no old
		// results.
		if(!listArray.isEmpty()) listArray.clear();
		adapter.notifyDataSetChanged();
	    finish();     	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Name and jid are read from the tapped row's own views, not looked up in listArray by
		// position.
		String nickname = (String)((TextView)view.findViewById(R.id.member_name)).getText();
		String jid = (String)((TextView)view.findViewById(R.id.jid)).getText();
		JoChatUtils.connection.getRoster().getEntry(jid);
		ActivitiesNavigation.showProfileActivity(nickname,jid);
	}
	
}
