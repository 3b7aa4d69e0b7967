/*
 * Shows pending roster entries as rows, each with an avatar, name, bare JID and accept and reject
 * buttons. getView reuses inflated rows through a RequestsHolder kept in the row's tag. It removes
 * the resource part from the JID and then looks for an avatar in three places: first the shared
 * bitmap map on MainActivity, then the profile database, and otherwise it shows a default image
 * while GetVcardAsyncTask fetches the vCard. The buttons call acceptRequest or rejectRequest.
 * These act only while JoChatUtils.connection is connected, send the change through
 * PresenceRequests and reload the roster, and call RequestsFragment.updateList when that change
 * throws.
 */
package com.meldarel.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.PresenceRequests;
import com.meldarel.tabs_fragments.RequestsFragment;
import com.meldarel.vo.VCardVo;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.SmackException.NotLoggedInException;
import org.jivesoftware.smack.XMPPException;

public class RequestsAdapter extends BaseAdapter {

	/**
	 * Entries shown one per row, in list order; the list passed to the constructor is stored as
	 * given.
	 */
	ArrayList<RosterEntry> data;
	
	public RequestsAdapter(){
		
	}
	
	public RequestsAdapter(ArrayList<RosterEntry> list){
		data = list;
	}
	
	@Override
	public int getCount() {
		return data.size();		
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the index of the first entry equal to the one at this position, so equal entries
		// at positions 1 and 3 both yield id 1.
		return data.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RequestsHolder holder = null;
        
        if (row == null){
        	// The inflater comes from JoChatUtils.currentContext cast to Activity, so that context
        	// must be an Activity whenever a row is first built.
        	LayoutInflater inflater = ((Activity)JoChatUtils.currentContext).getLayoutInflater();
            row = inflater.inflate(R.layout.request_custom_layout, parent, false);
            holder = new RequestsHolder();
            holder.profileImg = (ImageView) row.findViewById(R.id.chatter_img);
            holder.name = (TextView) row.findViewById(R.id.chatter_name);
            holder.jid = (TextView) row.findViewById(R.id.chatter_jid);
            holder.accept = (Button) row.findViewById(R.id.accept_btn);
            holder.reject = (Button) row.findViewById(R.id.reject_btn);
            row.setTag(holder);
        }else{
        	holder = (RequestsHolder)row.getTag();
        }
        final RosterEntry entry = (RosterEntry)getItem(position);
        String jid = entry.getUser();
        
        // Drops the resource suffix, so "user@host/res" becomes "user@host", which is the form
        // used as the cache and database key below.
        if (jid.contains("/"))
        {
        	jid = jid.substring(0, jid.indexOf("/"));        	
        }
        
        // A final copy is needed because the anonymous click listeners below capture it.
        final String jidTemp = jid;
        //get the image from DB
        if (MainActivity.bitmapsTempStorage.containsKey(jid))
        { 
        	// A cache hit skips the database and the bitmap decoding entirely.
        	holder.profileImg.setImageBitmap(MainActivity.bitmapsTempStorage.get(jid));
        }
        else if( ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid) )
        {
			// An empty or missing avatar falls back to the default image; otherwise the decoded
			// bitmap is shown and also stored in the shared map so that later rows with this JID
			// skip the database.
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(jid);
        	byte[] img = v.getAvatar();
        	if(img == null || img.length == 0)
        	{
        		holder.profileImg.setImageResource(R.drawable.profile);
        	}
        	else
        	{
        		holder.profileImg.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
        		MainActivity.bitmapsTempStorage.put(jid, JoChatUtils.byteArrayToBitmap(img));
        	}
        }
        else 
        {
        	// The JID has no stored vCard yet, so the default image stays while GetVcardAsyncTask
        	// fetches it in the background.
        	holder.profileImg.setImageResource(R.drawable.profile);
        	new GetVcardAsyncTask(jid).execute();        	
        }
        
        // The listeners are set again on every bind, so a recycled row's image and buttons act on
        // the current entry, not the one the row showed before.
        holder.profileImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivitiesNavigation.showProfileActivity(entry.getName(), jidTemp);
			}        	
        });
        holder.name.setText(entry.getName());
        holder.jid.setText(jid);
        
        holder.accept.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				acceptRequest(jidTemp);	
			}        	
        });
        
        holder.reject.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
        		rejectRequest(jidTemp);
			}        	
        });
        
		return row;
	}
	
	/**
	 * Does nothing while disconnected. Failures of the roster reload are only printed. Failures
	 * thrown by addFriend call RequestsFragment.updateList before printing. NotConnectedException
	 * is caught before SmackException because Java requires a subclass to be caught ahead of its
	 * superclass.
	 */
	public void acceptRequest(String jid)
	{
		try
		{
			if( JoChatUtils.connection.isConnected() ){
				PresenceRequests.addFriend(jid);	
				try {
					JoChatUtils.connection.getRoster().reload();
				} catch (NotLoggedInException e) {
					e.printStackTrace();
				} catch (NotConnectedException e) {
					e.printStackTrace();
				}
			}
		} catch (NotConnectedException e1) {
			RequestsFragment.updateList();
			e1.printStackTrace();
		} catch (SmackException e1) {
			RequestsFragment.updateList();
			e1.printStackTrace();
		} catch (IOException e1) {
			RequestsFragment.updateList();
			e1.printStackTrace();
		} catch (XMPPException e1) {
			RequestsFragment.updateList();			
			e1.printStackTrace();
		}
	}
	
	/**
	 * Mirrors acceptRequest, except that PresenceRequests.removeFriend is called instead of
	 * addFriend. Its exception handling and list refresh are the same.
	 */
	public void rejectRequest(String jid)
	{
		try
		{
			if( JoChatUtils.connection.isConnected() ){
				PresenceRequests.removeFriend(jid);
				try {
					JoChatUtils.connection.getRoster().reload();
				} catch (NotLoggedInException e) {
					e.printStackTrace();
				} catch (NotConnectedException e) {
					e.printStackTrace();
				}
			}
		} catch (NotConnectedException e1) {
			RequestsFragment.updateList();
			e1.printStackTrace();
		} catch (SmackException e1) {
			RequestsFragment.updateList();
			e1.printStackTrace();
		} catch (IOException e1) {
			RequestsFragment.updateList();
			e1.printStackTrace();
		} catch (XMPPException e1) {
			RequestsFragment.updateList();			
			e1.printStackTrace();
		}
	}
	
	/**
	 * Holds the views looked up once when a row is inflated, so rebinding a recycled row avoids
	 * findViewById.
	 */
	static class RequestsHolder	{
		ImageView profileImg;
		TextView name;
		TextView jid;
		Button accept, reject;
	}
}
