/*
 * Fills a grid of roster contacts with a nickname, a bare jid, an avatar and an su badge. The
 * avatar is resolved first from the shared in-memory map MainActivity.bitmapsTempStorage, then
 * from the stored vCard, whose decoded bitmap is then put into that map. If neither source has it,
 * a GetVcardAsyncTask is started for the jid. Cells are reset to the default avatar and a hidden
 * badge before lookup, so recycled cells don't show another contact's data.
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
import com.meldarel.vo.VCardVo;

import java.util.ArrayList;

import org.jivesoftware.smack.RosterEntry;

public class ContactsGridAdapter extends BaseAdapter {

	private static final String TAG = "ContactsGridAdapter";
	ArrayList<RosterEntry> data;

	public ContactsGridAdapter(ArrayList<RosterEntry> data) {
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
		// Every position reports id 0, so item ids don't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on every call but is replaced by the tagged one when a cell is
		// recycled.
		MemberHolder holder = new MemberHolder();
		LayoutInflater inflater = (LayoutInflater) JoChatUtils.currentContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View row = convertView;

		if (row == null) {
			// With a null root, the layout's own root layout params are not applied by the grid.
			row = inflater.inflate(R.layout.contact_list_tem_custom_view, null);
			
			holder.nick = (TextView) row.findViewById(R.id.member_name);
			holder.pic = (ImageView) row.findViewById(R.id.member_img);
			holder.jid = (TextView) row.findViewById(R.id.jid);
			holder.suImg = (ImageView) row.findViewById(R.id.suImg);

			row.setTag(holder);
		} else {
			holder = (MemberHolder) row.getTag();
		}

		RosterEntry o = data.get(position);
		String jid = o.getUser();
		String nick = o.getName();

		// Drops the resource part, e.g. "name@host/phone" becomes "name@host", so lookups and the
		// cache use the bare jid.
		if (jid.contains("/")) {
			jid = jid.substring(0, jid.indexOf("/"));
		}

		// Defaults first, so a recycled cell never keeps the previous contact's avatar or badge.
		holder.pic.setImageResource(R.drawable.profile);
		holder.suImg.setVisibility(View.INVISIBLE);

		// On a cache hit, no vCard is read, so the su badge stays hidden from the reset above.
		if (MainActivity.bitmapsTempStorage.containsKey(jid)) {

			holder.pic.setImageBitmap(MainActivity.bitmapsTempStorage.get(jid));

		} else {

			if (ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid)) {
				VCardVo v = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(jid);

				if (v != null) {
					byte[] img = v.getAvatar();

					if (img == null || img.length == 0) {
						holder.pic.setImageResource(R.drawable.profile);
					} else {

						holder.pic.setImageBitmap(JoChatUtils.byteArrayToBitmap(img));
						// The bytes are decoded a second time to fill the shared cache, so later
						// binds of this jid take the map branch.
						MainActivity.bitmapsTempStorage.put(jid, JoChatUtils.byteArrayToBitmap(img));
					}

					// The badge shows only when su is exactly "1"; a null su hides it without
					// throwing.
					if ("1".equals(v.getSu())) {
						holder.suImg.setVisibility(View.VISIBLE);
					} else {
						holder.suImg.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.pic.setImageResource(R.drawable.profile);
					new GetVcardAsyncTask(jid).execute();
				}
			} else {
				// No duplicate check is made here, so a task is started each time a cell for a jid
				// with no stored vCard is bound.
				new GetVcardAsyncTask(jid).execute();
			}
		}

		holder.pic.setContentDescription(jid);
		holder.nick.setText(nick);
		holder.jid.setText(jid);

		return row;
	}

	static class MemberHolder {
		TextView nick;
		ImageView pic;
		TextView jid;
		ImageView suImg;
	}

}
