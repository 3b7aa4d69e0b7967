/*
 * Lists online users with name, jid, an avatar and an su badge. Rows are reset to the default
 * avatar and a hidden badge, then filled from the stored vCard, whose avatar is also placed in
 * MainActivity.bitmapsTempStorage. Users without a stored vCard use a bitmap from that map if
 * present. Otherwise a GetVcardAsyncTask is launched when GetVcardAsyncTask.isNewRequest returns
 * true.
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
import com.meldarel.iqchat.custom_provider.OnlineUsers;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

public class OnlineMemebersAdapter extends BaseAdapter {
	
	/**
	 * The initial empty list is overwritten by the constructor, so a null argument makes getCount
	 * throw.
	 */
	ArrayList<OnlineUsers> data = new ArrayList<OnlineUsers>();
	
	public OnlineMemebersAdapter(ArrayList<OnlineUsers> data) {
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
		OnlineMemberHolder holder = null;
		
		if (row == null) {
			// Inflating needs JoChatUtils.currentContext to be an Activity, or the cast fails.
			LayoutInflater inflater = ((Activity) JoChatUtils.currentContext).getLayoutInflater();
			row = inflater.inflate(R.layout.online_member_custom_item, parent, false);
			
			holder = new OnlineMemberHolder();
			holder.profileImg = (ImageView) row.findViewById(R.id.member_img);
			holder.suImage = (ImageView) row.findViewById(R.id.su_logo);
			holder.name = (TextView) row.findViewById(R.id.member_name);
			holder.jid = (TextView) row.findViewById(R.id.jid);
			row.setTag(holder);
		} else {
			holder = (OnlineMemberHolder) row.getTag();
		}
		
		OnlineUsers onlineMember = (OnlineUsers) getItem(position);
		
		// Resetting before the lookups keeps a recycled row from showing another member's avatar
		// or badge when this member has none.
		holder.profileImg.setImageResource(R.drawable.profile);
		holder.suImage.setVisibility(View.GONE);
		holder.name.setText(onlineMember.getName());
		holder.jid.setText(onlineMember.getJid());
		
		
		if (ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(onlineMember.getJid())) {
			
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(onlineMember.getJid());
			
			if (v != null) {	
				byte[] img = v.getAvatar();
				
				if (img != null && img.length != 0) {
					holder.profileImg.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
					// The bytes are decoded twice: once for the view and once for the shared cache
					// entry keyed by jid.
					MainActivity.bitmapsTempStorage.put(onlineMember.getJid(), JoChatUtils.byteArrayToBitmap(img));
				}
				
				// Badge: null keeps it GONE, "1" makes it VISIBLE, and any other value leaves the
				// reset GONE.
				if (v.getSu() == null) {
					holder.suImage.setVisibility(View.GONE);
				} else if (v.getSu().equals("1"))  {
					holder.suImage.setVisibility(View.VISIBLE);
				}
			} 
		} else {
			
			// The cache is consulted only for members with no stored vCard.
			if (MainActivity.bitmapsTempStorage.containsKey(onlineMember.getJid())) {
				holder.profileImg.setImageBitmap(MainActivity.bitmapsTempStorage.get(onlineMember.getJid()));
			} else {
				
				// Fetching is gated per jid by isNewRequest.
				if (GetVcardAsyncTask.isNewRequest(onlineMember.getJid())) {
					new GetVcardAsyncTask(onlineMember.getJid()).execute();
				}
				
			}
		}
		
		return row;
	}

	static class OnlineMemberHolder {  
		
		ImageView profileImg;
		ImageView suImage;
		TextView name;
		TextView jid;
	}
	
}
