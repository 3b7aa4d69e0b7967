/*
 * Inflates the More tab's layout and attaches no listeners in code; the layout's controls call the
 * hosting activity's handlers.
 */
package com.meldarel.tabs_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldarel.iraqchat.R;

/**
 * More tab: its controls call MainActivity.editProfile, openSettings and aboutUs.
 */
public class MoreFragment extends Fragment {

	private final static String TAG = "MoreFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		View v = inflater.inflate(R.layout.fragment_more, container, false);
		return v;
	}
}
