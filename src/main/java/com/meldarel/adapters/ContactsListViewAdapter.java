/*
 * Binds roster entries to list rows showing a nickname, a bare jid, an avatar and an su badge.
 * Each row is first reset to defaults. The stored vCard is checked next, and its avatar is decoded
 * and put into MainActivity.bitmapsTempStorage. Only jids with no stored vCard fall back to that
 * in-memory map. On a cache miss, a GetVcardAsyncTask is started, gated by
 * GetVcardAsyncTask.isNewRequest.
 */
package com.meldarel.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

import org.jivesoftware.smack.RosterEntry;

public class ContactsListViewAdapter extends BaseAdapter {
	
	ArrayList<RosterEntry> data;
	
	public ContactsListViewAdapter(ArrayList<RosterEntry> data) {
		this.data = data;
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
		return data.indexOf(getItem(position));
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ContactHolder holder = null;
		
		if (row == null) {
			// currentContext must be an Activity here, or the cast throws.
			LayoutInflater inflater = ((Activity) JoChatUtils.currentContext).getLayoutInflater();
			row = inflater.inflate(R.layout.contact_list_tem_custom_view, parent, false);
			
			holder = new ContactHolder();
			holder.profileImg = (ImageView) row.findViewById(R.id.member_img);
			holder.name = (TextView) row.findViewById(R.id.member_name);
			holder.jid = (TextView) row.findViewById(R.id.jid);
			holder.suImg = (ImageView) row.findViewById(R.id.suImg);
			
			row.setTag(holder);
		} else {
			holder = (ContactHolder) row.getTag();
		}
		
		RosterEntry o = data.get(position); 
		String jid = o.getUser();
		String nick = o.getName();
		
		// Strips the resource after "/" so the DB and cache are keyed by the bare jid.
		if (jid.contains("/")) {
			jid = jid.substring(0, jid.indexOf("/"));
		}
		
		// The reset comes before any lookup, so a recycled row without a vCard avatar or su flag
		// shows the defaults instead of the previous contact's.
		holder.profileImg.setImageResource(R.drawable.profile);
		holder.suImg.setVisibility(View.GONE);
		holder.jid.setText(jid);
		holder.name.setText(nick);
		
		if (ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid)) {
			
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(jid);
			
			if (v != null) {	
				byte[] img = v.getAvatar();
				
				if (img != null && img.length != 0) {
					holder.profileImg.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
					MainActivity.bitmapsTempStorage.put(jid, JoChatUtils.byteArrayToBitmap(img));
				}
				
				// With su null the badge stays GONE; "1" shows it; any other value leaves it GONE
				// from the reset.
				if (v.getSu() == null) {
					holder.suImg.setVisibility(View.GONE);
				} else if (v.getSu().equals("1"))  {
					holder.suImg.setVisibility(View.VISIBLE);
				}
			} 
		} else {
			
			if (MainActivity.bitmapsTempStorage.containsKey(jid)) {
				
				holder.profileImg.setImageBitmap(MainActivity.bitmapsTempStorage.get(jid));
				
			} else {
				
				// A fetch is started only when isNewRequest returns true for this jid.
				if (GetVcardAsyncTask.isNewRequest(jid)) {
					new GetVcardAsyncTask(jid).execute();
				}
				
			}
		}
			
		return row;
	}

	static class ContactHolder
	{ 
		ImageView profileImg;
		TextView name;
		TextView jid;
		ImageView suImg;
	}

}
