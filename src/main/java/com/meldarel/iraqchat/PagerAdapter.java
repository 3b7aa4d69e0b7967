package com.meldarel.iraqchat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of MainActivity: one fragment per tab, titled from the list at the same index.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private static final String TAG = "PagerAdapter";
	ArrayList<Fragment> fragments;
	ArrayList<String> titles;

	public PagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
