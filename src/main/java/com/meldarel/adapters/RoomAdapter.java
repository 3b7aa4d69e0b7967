/*
 * Binds a list of rooms to rows inflated from the layout resource the caller passes in, reusing
 * rows through a RoomHolder kept in each row's tag. Each row shows the room's name, description,
 * id and user count. It also shows a VIP badge and a leave hint, both decided from the room id
 * together with the shared JoChatUtils room state.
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

import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.Room;

import java.util.ArrayList;

public class RoomAdapter extends BaseAdapter {

	/**
	 * May be null; getCount then reports zero rows instead of failing.
	 */
	ArrayList<Room> data = null;
	int layoutResourceId;
	/**
	 * getView casts this to Activity to get an inflater, so callers must pass an Activity.
	 */
	Context context;
	
	public RoomAdapter(Context c, int layoutResId, ArrayList<Room> objects){
		layoutResourceId = layoutResId;
		context = c;
		data = objects;
	}
	
	@Override
	public int getCount() {
		return (data != null ? data.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Yields the first index holding an equal room, so duplicate rooms share an id.
		return data.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RoomHolder holder = null;
        
        if (row == null){
        	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);            
            
            holder = new RoomHolder();
            
            holder.name = (TextView) row.findViewById(R.id.room_name);
            holder.desc = (TextView) row.findViewById(R.id.room_desc);
            holder.count = (TextView) row.findViewById(R.id.room_users_count);
            holder.id = (TextView)row.findViewById(R.id.room_id);
            holder.suImage = (ImageView) row.findViewById(R.id.su_image);
            holder.leaveRoomText = (TextView) row.findViewById(R.id.leave_room_text);
            
            row.setTag(holder);
        }else{
        	holder = (RoomHolder)row.getTag();
        }
        
        Room room = (Room)getItem(position);
        
        holder.name.setText(room.name);
        holder.desc.setText(room.desc);
        holder.id.setText(room.id);
        holder.count.setText(room.usersCount);
        
        // Rooms whose id contains the VIP service name show the badge; other rows, recycled ones
        // too, hide it.
        if( room.id.contains( context.getString(R.string.group_chat_vip_service_name) ) )
        	holder.suImage.setVisibility(View.VISIBLE);
        else
        	holder.suImage.setVisibility(View.GONE);
        
        // The leave hint is shown only on the row whose id equals roomID while in a room, and
        // hidden on all others.
        if( JoChatUtils.inRoom )
        {
        	// equals is called on JoChatUtils.roomID, so roomID must be non-null whenever inRoom
        	// is true.
        	if(JoChatUtils.roomID.equals(room.id))
        	{
        		holder.leaveRoomText.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		holder.leaveRoomText.setVisibility(View.GONE);        		
        	}
        }
        else
        	holder.leaveRoomText.setVisibility(View.GONE);
        
		return row;
	}

	/**
	 * View references found once per inflated row and stored as its tag; every field is rewritten
	 * or its visibility reset on each bind.
	 */
	static class RoomHolder{
		TextView name, desc, count, id, leaveRoomText;
		ImageView suImage;
	}
}
