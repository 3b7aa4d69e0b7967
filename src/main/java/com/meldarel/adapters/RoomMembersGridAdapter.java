/*
 * Fills a grid with the occupants of a multi-user chat room. Each cell shows a nickname, marked
 * with a suffix when it is the user's own; a bare JID; an avatar; and an indicator when the stored
 * vCard's su field is "1". The avatar comes from the shared bitmap map on MainActivity or from the
 * profile database. If neither has it, a background vCard fetch starts, but only when
 * GetVcardAsyncTask.isNewRequest approves it. Cells are reused through a MemberHolder kept in the
 * view's tag.
 */
package com.meldarel.adapters;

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
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.Occupant;

public class RoomMembersGridAdapter extends BaseAdapter {
	TextView textView;
	ImageView imageView;	
	Context c;
	/**
	 * Occupants shown, one cell each in list order; used directly as passed to the constructor.
	 */
	ArrayList<Occupant> list;
	
	public RoomMembersGridAdapter(Context c, ArrayList<Occupant> data)
	{
		this.c = c;
		this.list = data;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null, and getItemId always returns 0, so occupants cannot be looked up
		// through these; getView reads list directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on every call but replaced by the stored one when a view is
		// recycled.
		MemberHolder holder = new MemberHolder();  
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View gridView = convertView;
        if(gridView == null)
        {  
            gridView = inflater.inflate(R.layout.custom_grid_item, null); 
            holder.nick = (TextView)gridView.findViewById(R.id.member_name);
            holder.jid = (TextView)gridView.findViewById(R.id.jid);
            holder.pic = (ImageView)gridView.findViewById(R.id.member_img);
            holder.suImg = (ImageView)gridView.findViewById(R.id.suImg);
            
            gridView.setTag(holder);
        }else{
        	holder = (MemberHolder) gridView.getTag();
        } 
          
        Occupant o = list.get(position);
        String jid = o.getJid();
        String nick = o.getNick();
        
        // Removes the resource part so the JID matches the cache and database keys.
        if (jid.contains("/"))
        {
        	 jid = jid.substring(0, jid.indexOf("/"));        	
        }
        
        holder.jid.setText(jid);
        
        // The image and indicator are reset first because a recycled cell still holds the previous
        // occupant's avatar and indicator state.
        holder.pic.setImageResource(R.drawable.profile);
        holder.suImg.setVisibility(View.INVISIBLE);
        
        // Compares against the nickname saved in SettingsVO; on a match the _you_ string resource
        // is appended to the shown name.
        if( nick.equals( SettingsVO.getInstance(JoChatUtils.currentContext).getNickname() ) ){
        	holder.nick.setText(nick + JoChatUtils.currentContext.getString(R.string._you_));
        }else{
        	holder.nick.setText(nick);
        }
        if( MainActivity.bitmapsTempStorage.containsKey(jid))
        {
        	holder.pic.setImageBitmap(MainActivity.bitmapsTempStorage.get(jid));
        }
        else if( ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid) )
            {
            	VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(jid);
            	// A null vCard leaves the defaults set above in place.
            	if(v != null)
            	{
                		byte[] img = v.getAvatar();
                    	
                    	// Only a non-empty avatar is decoded, shown and cached; otherwise the
                    	// default image stays.
                    	if(img != null && img.length > 0)
                    	{
                    		holder.pic.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
                    		MainActivity.bitmapsTempStorage.put(jid, JoChatUtils.byteArrayToBitmap(img));
                    	}
                    	
                    	String su = v.getSu();
                    	// Any value other than "1", including null, leaves the indicator invisible
                    	// from the reset above.
                    	if( su != null && su.equals("1") ){
                    		holder.suImg.setVisibility(View.VISIBLE);
                    	}
            	}//end if v != null
            }            	
            else if( GetVcardAsyncTask.isNewRequest(jid) )
            {
            	// With no stored vCard, a fetch starts only when GetVcardAsyncTask.isNewRequest
            	// reports true for this JID; until then the default image stays.
            	new GetVcardAsyncTask(jid).execute();
            }
        
        return gridView;  
	}
	
	/**
	 * View references cached per inflated cell and kept as its tag.
	 */
	static class MemberHolder{
		ImageView pic;
		ImageView suImg;
		TextView nick;
		TextView jid;
	}

}
