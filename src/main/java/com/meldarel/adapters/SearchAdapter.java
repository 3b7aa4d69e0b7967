/*
 * Shows user search results as rows, each with a name, JID and avatar, reusing rows through a
 * NameHolder kept in each row's tag. The avatar comes from the shared bitmap map on MainActivity,
 * then from the profile database. Otherwise the default image is shown, and a background vCard
 * fetch starts when GetVcardAsyncTask.isNewRequest allows it.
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
import com.meldarel.vo.SearchUserVO;
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

	ArrayList<SearchUserVO> data = null;
	int layoutResourceId;
	/**
	 * getView casts this to Activity for its inflater, so callers must pass an Activity.
	 */
	Context context;
	
	public SearchAdapter(Context c, int layoutResId, ArrayList<SearchUserVO> objects){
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
		// Gives the first index holding an equal result, so duplicate results share an id.
		return data.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NameHolder holder = null;
        
        if (row == null){
        	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new NameHolder();
            
            holder.name = (TextView)row.findViewById(R.id.member_name);
            holder.jid = (TextView)row.findViewById(R.id.jid);
            holder.img = (ImageView)row.findViewById(R.id.member_img);
            
            row.setTag(holder);
        }
        else
        {
        	holder = (NameHolder)row.getTag();
        }
        SearchUserVO obj = (SearchUserVO)getItem(position);
        
        // The JID is used exactly as obj.getJid returns it, with no resource removal, so it
        // matches cache and database entries only when stored in the same form.
        if (MainActivity.bitmapsTempStorage.containsKey( obj.getJid() ))
        { 
        	holder.img.setImageBitmap(MainActivity.bitmapsTempStorage.get( obj.getJid() ));
        }
        else if( ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(obj.getJid()) )
        {
			// An empty avatar shows the default image; a non-empty one is decoded, shown and
			// cached under the same JID for later rows.
			VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(obj.getJid());
        	byte[] img = v.getAvatar();
        	if(img == null || img.length == 0)
        	{
        		holder.img.setImageResource(R.drawable.profile);
        	}
        	else
        	{
        		holder.img.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
        		MainActivity.bitmapsTempStorage.put(obj.getJid(), JoChatUtils.byteArrayToBitmap(img));
        	}
        }
        else 
        {
        	// The default is set first so a recycled row never keeps the previous result's avatar
        	// while the vCard is unknown.
        	holder.img.setImageResource(R.drawable.profile);
        	if( GetVcardAsyncTask.isNewRequest( obj.getJid() ) )
        	{
        		new GetVcardAsyncTask(obj.getJid()).execute();
        	}
        }      
        		
        holder.name.setText( obj.getName() );
        holder.jid.setText( obj.getJid() );
        
		return row;
	}

	/**
	 * View references found once per inflated row and kept as its tag.
	 */
	static class NameHolder{
		ImageView img; 
		TextView name;
		TextView jid;
	}
}
