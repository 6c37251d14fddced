/*
 * Supplies a fixed seven-row navigation list in which row 0 is a header with the current user's
 * circular profile picture and first name, and rows 1 to 6 each show an icon and a localized title
 * chosen by position. Two view types keep header and plain rows from being recycled into each
 * other, so getView can inflate by type and then bind purely by position.
 */
package com.lanvilia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.network.IQIClient;

public class MenuAdapter extends BaseAdapter {

	public Context mContext;

	public MenuAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// Fixed count: one header plus six entries, matching positions 0 to 6 handled in getView.
		return 7;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // Must agree with the layout chosen in getView, because the list only hands back a
	    // recycled view of the same type.
	    return position == 0?0:1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when nothing is recycled; the header and row layouts both need
			// menu_icon and menu_title ids.
			convertView = LayoutInflater.from(mContext).inflate(getItemViewType(position) == 0?R.layout.menu_header:R.layout.menu_row, parent, false);
		}
		if (position == 0) {
			ImageView iV = ((ImageView)convertView.findViewById(R.id.menu_icon));
			// The picture URL is the base media URL followed directly by the user's stored picture
			// path, joined with no separator.
			IQIController.getInstance().downloadCircleImage(iV, String.format("%s%s", IQIClient.getBaseMediaUrl(), IQIUser.getCurrent().profile.profile_picture), -1, false);
			((TextView)convertView.findViewById(R.id.menu_title)).setText(IQIUser.getCurrent().first_name);
		}
		else {
			// Defaults apply to any position outside 1 to 6: the add-dream icon with an empty
			// title.
			int image = R.drawable.ic_menu_add_dream;
			String title = "";
			switch(position) {
			case 1: 
				title = mContext.getString(R.string.menu_add_dream);
				image = R.drawable.ic_menu_add_dream;
				break;
				
			case 2:
				title = mContext.getString(R.string.menu_journal);
				image = R.drawable.ic_menu_journal;
				break;
				
			case 3:
				title = mContext.getString(R.string.menu_analyze);
				image = R.drawable.ic_menu_analyze;
				break;
				
			case 4:
				title = mContext.getString(R.string.menu_alarms);
				image = R.drawable.ic_menu_alarms;
				break;
				
			case 5:
				title = mContext.getString(R.string.menu_info);
				image = R.drawable.ic_menu_info;
				break;
				
			case 6:
				title = mContext.getString(R.string.menu_settings);
				image = R.drawable.ic_menu_settings;
				break;
			}
			((ImageView)convertView.findViewById(R.id.menu_icon)).setImageResource(image);
			((TextView)convertView.findViewById(R.id.menu_title)).setText(title);
		}
		return convertView;
	}

}
