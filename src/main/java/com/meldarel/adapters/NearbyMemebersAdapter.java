/*
 * Lists nearby users with name, jid, a rounded distance in kilometres, an avatar and an su badge.
 * Each bind resets the avatar and badge, then prefers the stored vCard from ProfileTabDataSource.
 * That vCard's decoded avatar is also put into MainActivity.bitmapsTempStorage. Users without a
 * stored vCard take a bitmap from that map, or else a GetVcardAsyncTask is started when
 * GetVcardAsyncTask.isNewRequest allows it.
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
import com.meldarel.iqchat.custom_provider.NearbyUsers;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

public class NearbyMemebersAdapter extends BaseAdapter {
	
	private static final String TAG = "NearbyMemebersAdapter";
	/**
	 * The empty list is replaced by the constructor argument, so a null argument leaves data null
	 * and getCount throws.
	 */
	ArrayList<NearbyUsers> data = new ArrayList<NearbyUsers>();
	
	public NearbyMemebersAdapter(ArrayList<NearbyUsers> data) {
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
		NearbyMemberHolder holder = null;
		
		if (row == null) {
			// The cast needs JoChatUtils.currentContext to be an Activity.
			LayoutInflater inflater = ((Activity) JoChatUtils.currentContext).getLayoutInflater();
			row = inflater.inflate(R.layout.nearby_member_custom_item, parent, false);
			
			holder = new NearbyMemberHolder();
			holder.profileImg = (ImageView) row.findViewById(R.id.member_img);
			holder.name = (TextView) row.findViewById(R.id.member_name);
			holder.jid = (TextView) row.findViewById(R.id.jid);
			holder.suImage = (ImageView) row.findViewById(R.id.su_logo);
			holder.distance = (TextView) row.findViewById(R.id.distance);
			
			row.setTag(holder);
		} else {
			holder = (NearbyMemberHolder) row.getTag();
		}
		
		NearbyUsers nearbyMember = (NearbyUsers) getItem(position);
		
		holder.profileImg.setImageResource(R.drawable.profile);
		holder.suImage.setVisibility(View.GONE);
		holder.name.setText(nearbyMember.getName());
		holder.jid.setText(nearbyMember.getJid());
		
		// distances under one kilometre are shown as 1.0 km
		if (nearbyMember.getDistance() / 1000.0F < 1.0F) {
			holder.distance.setText("1.0" + JoChatUtils.currentContext.getString(R.string._km));	
		} else {
			// Math.round gives an int, and Float.toString prints it as a whole float. For example,
			// 2600 m gives 2.6, which rounds to 3 and shows "3.0"; 1499 m gives "1.0" and 1500 m
			// gives "2.0".
			holder.distance.setText(Float.toString(Math.round(nearbyMember.getDistance() / 1000.0F)) + JoChatUtils.currentContext.getString(R.string._km));
		}
		
		// Each lookup recomputes getJid and asks the data source twice, once for existence and
		// once for the vCard.
		if (ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(nearbyMember.getJid())) {
			
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(nearbyMember.getJid());
			
			if (v != null) {	
				byte[] img = v.getAvatar();
				
				if (img != null && img.length != 0) {
					holder.profileImg.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
					MainActivity.bitmapsTempStorage.put(nearbyMember.getJid(), JoChatUtils.byteArrayToBitmap(img));
				}
				
				// Badge rule: null keeps it GONE, "1" shows it, and other values stay GONE from
				// the reset.
				if (v.getSu() == null) {
					holder.suImage.setVisibility(View.GONE);
				} else if (v.getSu().equals("1"))  {
					holder.suImage.setVisibility(View.VISIBLE);
				}
			} 
		} else {
			
			// The shared map is reached only when no vCard is stored, so a cached bitmap never
			// overrides a stored avatar.
			if (MainActivity.bitmapsTempStorage.containsKey(nearbyMember.getJid())) {
				holder.profileImg.setImageBitmap(MainActivity.bitmapsTempStorage.get(nearbyMember.getJid()));
			} else {
				
				// A new fetch starts only when isNewRequest returns true for this jid.
				if (GetVcardAsyncTask.isNewRequest(nearbyMember.getJid())) {
					new GetVcardAsyncTask(nearbyMember.getJid()).execute();
				}
				
			}
		}
		
		return row;
	}

	static class NearbyMemberHolder {  
		
		ImageView profileImg;
		ImageView suImage;
		TextView name;
		TextView jid;
		TextView distance;
		
	}
	
}
