/*
 * Renders a private conversation. Each message picks one of four layouts by author (getIsMe "1"
 * puts it on the right) and kind (a non-empty getData means an image). Image messages load the
 * local file under external storage "/JoChat/" when it exists, sizing the view as a square and
 * opening BigLocalImageActivity on tap. Otherwise they decode the base64 data. Every row shows a
 * formatted time.
 */
package com.meldarel.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.iraqchat.BigLocalImageActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.vo.PrivateMessage;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;

public class PrivateMessagesAdapter extends BaseAdapter {	

	private static final String TAG = "PrivateMessagesAdapter";
	// to hold private messages
	ArrayList<PrivateMessage> data;
	
	public PrivateMessagesAdapter(ArrayList<PrivateMessage> data) {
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

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		// The inflater is fetched on every call, since both branches below inflate a new row.
		LayoutInflater inflater = ((Activity) JoChatUtils.currentContext ).getLayoutInflater();
		
		// get the message
		PrivateMessage msg = (PrivateMessage) getItem(position);
		String isMe = msg.getIsMe(); // whether the message is from sender or receiver
		// The holder is new, except when a recycled row is passed in; then the old row's holder is
		// taken and refilled.
		MessageHolder holder = new MessageHolder();
		
		// A passed-in row is never reused as a view. Both branches inflate a fresh layout because
		// a recycled row may have the wrong side or kind.
		if(row == null) {
						
			if (isMe.equals("1")) {   // render the row based on the message author (from sender or receiver)
				
				// A null or empty getData selects the text layout, leaving holder.img null.
				// Otherwise the image layout is used and holder.msg is null, so the later null
				// checks pick what to fill.
				if (msg.getData() == null || msg.getData().equals("")) {
					row = inflater.inflate(R.layout.private_message_right, parent, false);
					holder.msg = (TextView) row.findViewById(R.id.msg);		
					holder.img = null;
				} else {
					row = inflater.inflate(R.layout.private_image_message_right, parent, false);
					holder.img = (ImageView) row.findViewById(R.id.img);	
					holder.msg = null;
				}
					
			} else {
				
				if (msg.getData() == null || msg.getData().equals("")) {
					row = inflater.inflate(R.layout.private_message_left, parent, false);	
					holder.msg = (TextView) row.findViewById(R.id.msg);
					holder.img = null;
				} else {
					row = inflater.inflate(R.layout.private_image_message_left, parent, false);
					holder.img = (ImageView) row.findViewById(R.id.img);
					holder.msg = null;
					
				}
			}
			
			// The time view is looked up in whichever of the four layouts was inflated, so each
			// must contain R.id.time.
			holder.time = (TextView) row.findViewById(R.id.time);
			
			row.setTag(holder);
			
		} else {
			
			// The recycled row's holder is reused as an object, but all of its views are
			// reassigned from the newly inflated row below.
			holder = (MessageHolder) row.getTag();
			
			if (isMe.equals("1")) {   // render the row based on the message author (from sender or receiver)
				
				if (msg.getData() == null || msg.getData().equals("")) {
					row = inflater.inflate(R.layout.private_message_right, parent, false);
					holder.msg = (TextView) row.findViewById(R.id.msg);		
					holder.img = null;
				} else {
					row = inflater.inflate(R.layout.private_image_message_right, parent, false);
					holder.img = (ImageView) row.findViewById(R.id.img);	
					holder.msg = null;
				}
					
			} else {
				
				if (msg.getData() == null || msg.getData().equals("")) {
					row = inflater.inflate(R.layout.private_message_left, parent, false);	
					holder.msg = (TextView) row.findViewById(R.id.msg);
					holder.img = null;
				} else {
					row = inflater.inflate(R.layout.private_image_message_left, parent, false);
					holder.img = (ImageView) row.findViewById(R.id.img);
					holder.msg = null;	
				}
			}
			
			holder.time = (TextView) row.findViewById(R.id.time);
			
			row.setTag(holder);
		}
		
		if (holder.msg != null) {
			holder.msg.setText(msg.getMsg());
		}
		
		if (holder.img != null) {
			// The file name from the message is appended to external storage plus "/JoChat/". If
			// no file exists there, the image is decoded from the message's base64 data, without
			// resizing or a click handler.
			File imgFile = new File(Environment.getExternalStorageDirectory() + "/JoChat/" + msg.getFileName());
			
			if (!imgFile.exists()) {
				holder.img.setImageBitmap(JoChatUtils.base64ToBitmap(msg.getData()));	
			} else {
				Bitmap b = JoChatUtils.fileToBitmap(Environment.getExternalStorageDirectory() + "/JoChat/" + msg.getFileName());
				
				// Both sides use 0.7 of the screen width, giving a square view; a 1080 px wide
				// screen yields 756 x 756, and CENTER_CROP fills it.
				int screenWidth = JoChatUtils.getDeviceScreenWidth();
				double widthHeightImgRatio = 0.7;
				double width = screenWidth * widthHeightImgRatio;
				double height = screenWidth * widthHeightImgRatio;
				
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.img.getLayoutParams().width = (int) width;
				holder.img.getLayoutParams().height = (int) height;
				
				// The file name is copied to a final local so the anonymous listener can capture
				// it and pass it as the "filename" extra.
				final String filename = msg.getFileName();
				holder.img.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {			
						JoChatUtils.currentContext.startActivity(new Intent(JoChatUtils.currentContext, BigLocalImageActivity.class).putExtra("filename", filename));			
					}
				});
				
				holder.img.setImageBitmap(b);
			}
		}
		
		String dateText = msg.getDate();
		// The date string must be in Timestamp.valueOf's "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form, or
		// this throws IllegalArgumentException.
		Timestamp date = Timestamp.valueOf(dateText);	
		
		long dateLong = date.getTime(); 
		
		holder.time.setText(JoChatUtils.getDate(dateLong, "dd/MM hh:mm a"));
		
	return row;
	}
	
	static class MessageHolder
	{
		ImageView img;
		TextView msg;
		TextView time;
	}

}
