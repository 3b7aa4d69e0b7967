/*
 * Renders room messages as one of two row kinds, chosen by the message type. A message of type
 * "notification" gets a single text row. Any other message is a chat row, inflated from the
 * right-hand layout when isMe is true and from the left-hand one otherwise. The holder class in a
 * recycled view's tag tells which kind that view is. Chat rows get an avatar through the same
 * lookup as the other adapters: the shared bitmap map, then the profile database, then a
 * background vCard fetch gated by GetVcardAsyncTask.isNewRequest.
 */
package com.meldarel.adapters;

import android.app.Activity;
import android.content.Context;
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
import com.meldarel.vo.RoomMessage;
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

public class RoomMessagesAdapter extends BaseAdapter {

	/**
	 * Public and read directly by getCount and getItem, so changes to this list show up on the
	 * next refresh of the list view.
	 */
	public ArrayList<RoomMessage> data = null;
	private static final String TAG = "RoomMessagesAdapter";
	int layoutResourceId;
	Context context;
	
	/**
	 * The context is cast to Activity in getView to get an inflater, so it must be an Activity.
	 */
	public RoomMessagesAdapter(Context c, int layoutResId, ArrayList<RoomMessage> objects){
		layoutResourceId = layoutResId;
		context = c;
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
		return data.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		
		RoomMessage msg = (RoomMessage)getItem(position);
		//if notification
		if( msg.getType().equals("notification") ){
			// A recycled view is reused only when its tag is a NotificationHolder. A recycled chat
			// row has a different layout, so the final branch inflates a fresh notification
			// layout.
			NotificationHolder holder = new NotificationHolder();
			
			if(row == null)
			{
				row = inflater.inflate(R.layout.room_message_custom_notification, parent, false);
				holder.msg = (TextView) row.findViewById(R.id.msg);
				row.setTag(holder);
			}
			else if( row.getTag() instanceof NotificationHolder)
			{
				holder = (NotificationHolder) row.getTag();
			}
			else
			{
				holder = new NotificationHolder();
				row = inflater.inflate(R.layout.room_message_custom_notification, parent, false);
				holder.msg = (TextView) row.findViewById(R.id.msg);
				row.setTag(holder);
			}			
			
			holder.msg.setText(msg.getMsg());		
		//if it chat message
		}else{
			
			String jid = msg.getJid();
			
			// Drops the resource part, so "user@host/res" becomes "user@host" for the avatar
			// lookup and the content description.
			if (jid.contains("/"))
			{
				jid = jid.substring(0, jid.indexOf("/"));        
			}
			
			RoomChatHolder holder = new RoomChatHolder();		
			
			
			// Both layouts are looked up with the same view ids, so the same holder fields serve
			// either side.
			if(row == null)
			{
				if(msg.isMe())
				{
					row = inflater.inflate(R.layout.room_message_custom_item_right, parent, false);
				} 
				else {
					row = inflater.inflate(R.layout.room_message_custom_item_left, parent, false);
				}	
				holder.profileImage = (ImageView) row.findViewById(R.id.profile_img);
				holder.name = (TextView) row.findViewById(R.id.nickname);
				holder.msg = (TextView) row.findViewById(R.id.msg);
				holder.time = (TextView) row.findViewById(R.id.time);
				row.setTag(holder);
			}
			else if( row.getTag() instanceof RoomChatHolder)
			{
				// Even a recycled chat row is inflated again, because it may have the other side's
				// layout. The old holder object is kept, but its fields are pointed at the new
				// views, so chat rows are always freshly inflated.
				holder = (RoomChatHolder) row.getTag();
				
				if(msg.isMe())
				{
					row = inflater.inflate(R.layout.room_message_custom_item_right, parent, false);
				}
				else {
					row = inflater.inflate(R.layout.room_message_custom_item_left, parent, false);
				}	
				holder.profileImage = (ImageView) row.findViewById(R.id.profile_img);
				holder.name = (TextView) row.findViewById(R.id.nickname);
				holder.msg = (TextView) row.findViewById(R.id.msg);
				holder.time = (TextView) row.findViewById(R.id.time);
				row.setTag(holder);
			}
			else
			{
				// The recycled view was a notification row, so the chat layout is inflated in its
				// place.
				holder = new RoomChatHolder();
				if(msg.isMe())
				{
					row = inflater.inflate(R.layout.room_message_custom_item_right, parent, false);
				}
				else {
					row = inflater.inflate(R.layout.room_message_custom_item_left, parent, false);
				}	
				holder.profileImage = (ImageView) row.findViewById(R.id.profile_img);
				holder.name = (TextView) row.findViewById(R.id.nickname);
				holder.msg = (TextView) row.findViewById(R.id.msg);
				holder.time = (TextView) row.findViewById(R.id.time);
				row.setTag(holder);
			}
			
			//get the image from DB
	        if (MainActivity.bitmapsTempStorage.containsKey(jid))
	        { 
	        	// A cache hit avoids a database read and the bitmap decoding.
	        	holder.profileImage.setImageBitmap(MainActivity.bitmapsTempStorage.get(jid));
	        }
	        else if( ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid) )
	        {
				// An empty avatar shows the default image; a present one is decoded, shown and
				// stored in the shared map for later rows.
				VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(jid);
	        	byte[] img = v.getAvatar();
	        	if(img == null || img.length == 0)
	        	{
	        		holder.profileImage.setImageResource(R.drawable.profile);
	        	}
	        	else
	        	{
	        		holder.profileImage.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
	        		MainActivity.bitmapsTempStorage.put(jid, JoChatUtils.byteArrayToBitmap(img));
	        	}
	        }
	        else if( GetVcardAsyncTask.isNewRequest(jid) )
	        {
	        	// With no stored vCard, a fetch starts only when isNewRequest reports true; the
	        	// image keeps whatever the newly inflated layout defines.
	        	new GetVcardAsyncTask(jid).execute();
	        }
	        
	        // Stores the bare JID as the image's content description and the nickname as its tag,
	        // so both are available from the view itself.
	        holder.profileImage.setContentDescription(jid);
	        holder.profileImage.setTag(msg.getNickname());
			holder.name.setText(msg.getNickname());
			holder.msg.setText(msg.getMsg());
			holder.time.setText(msg.getTime());			
		}
		
		return row;
	}
	
	/**
	 * Views of a chat row; every field is reassigned whenever a chat row is inflated.
	 */
	static class RoomChatHolder{
		ImageView profileImage;
		TextView name, msg, time;
	}
	
	/**
	 * Marks a view as a notification row; getView uses this type to decide whether the view can be
	 * reused.
	 */
	static class NotificationHolder{
		TextView msg;
	}

}
