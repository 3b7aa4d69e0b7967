/*
 * Binds the inbox list: each InboxTabRecord becomes a row with the contact's avatar, nickname,
 * last message, unread count, jid, resource and a formatted date. Row views are cached in a
 * ChatHolder stored as the row's tag, so recycled rows skip the findViewById lookups. The avatar
 * comes from the stored vCard in ProfileTabDataSource. The default profile drawable is used when
 * there is no vCard or it has no image bytes.
 */
package com.meldarel.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.iraqchat.R;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.InboxTabRecord;
import com.meldarel.vo.VCardVo;

import java.sql.Timestamp;
import java.util.ArrayList;

public class ChatsAdapter extends BaseAdapter{	

	private static final String TAG = "ChatsAdapter";
	// to hold inbox records
	ArrayList<InboxTabRecord> data = null;
	
	public ChatsAdapter(ArrayList<InboxTabRecord> objects) {
		data = objects;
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
		// indexOf returns the first equal element, so an item that equals an earlier entry reports
		// that earlier index.
		return data.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		ChatHolder holder = null;
		
		if (row == null) {
			
			// The inflater comes from JoChatUtils.currentContext, which must be an Activity at
			// this point or the cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) JoChatUtils.currentContext).getLayoutInflater();
			row = inflater.inflate(R.layout.chat_list_custom_item, parent, false);
			
			holder = new ChatHolder();
			holder.profileImg = (ImageView) row.findViewById(R.id.chatter_img);
			holder.name = (TextView) row.findViewById(R.id.chatter_name);
			holder.lastMessage = (TextView) row.findViewById(R.id.chatter_last_message);
			holder.count = (TextView) row.findViewById(R.id.msgs_count);
			holder.jid = (TextView) row.findViewById(R.id.jid);
			holder.resource = (TextView) row.findViewById(R.id.resource);
			holder.date = (TextView) row.findViewById(R.id.date);
			
			row.setTag(holder);
			
		} else {
			holder = (ChatHolder) row.getTag();
		}

		InboxTabRecord chat = (InboxTabRecord) getItem(position);
		
		// The data source is asked twice for the same jid: first whether a vCard row exists, then
		// for the vCard itself.
		if (ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(chat.getJid())) {	
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(chat.getJid());
			byte[] img = v.getAvatar();
			
			if (img == null || img.length == 0) {
				holder.profileImg.setImageResource(R.drawable.profile);
			} else {	
				holder.profileImg.setImageBitmap(JoChatUtils.byteArrayToBitmap(v.getAvatar()));
			}
		} else {
			// no stored vCard: a recycled row must not keep the previous chat's picture
			holder.profileImg.setImageResource(R.drawable.profile);
		}
		
		holder.name.setText(chat.getNickname());
		holder.lastMessage.setText(chat.getLastMsg());		
		
		// Only the exact string "1" shows the unread badge; any other value clears and hides it.
		if (chat.getNewIndocator().equals("1")) {
			
			if (holder.count.getVisibility() == View.INVISIBLE) {
				holder.count.setVisibility(View.VISIBLE);
			}
			
			// Appending "" turns the count into text; passing the int directly would be read as a
			// string resource id.
			holder.count.setText(chat.getCount() + "");
			
		} else {
			holder.count.setText("");
			
			if (holder.count.getVisibility() == View.VISIBLE) {
				holder.count.setVisibility(View.INVISIBLE);
			}
			
		}
		
		holder.jid.setText(chat.getJid());
		
		String dateText = chat.getDate();
		// Timestamp.valueOf accepts only the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form and throws
		// IllegalArgumentException otherwise. getTime gives the epoch milliseconds that
		// JoChatUtils.getDate formats as day/month and 12-hour time with AM/PM.
		Timestamp date = Timestamp.valueOf(dateText);							 
		long dateLong = date.getTime(); 		
		holder.date.setText(JoChatUtils.getDate(dateLong, "dd/MM hh:mm a"));
		
		holder.resource.setText(chat.getResource());
		
	return row;
	}
	
	static class ChatHolder
	{ 
		ImageView profileImg;
		TextView name;
		TextView lastMessage;
		TextView count;
		TextView jid;
		TextView date;
		TextView resource;
	}

}
