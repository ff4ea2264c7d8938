/*
 * Feeds a ViewPager from a list of BaseFragment that the caller owns. The count, the pages and the
 * titles are all read from that list at the moment they are asked for, and the list is kept by
 * reference.
 */
package com.galrirex.client.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galrirex.client.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * One page per fragment, titled with the fragment's title.
 */
public class ViewPagerStateAdapter extends FragmentStatePagerAdapter {

	ArrayList<BaseFragment> mFragments;

	public ViewPagerStateAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title is whatever setTitle last gave the fragment, and it is null if setTitle was
		// never called.
		return mFragments.get(position).getTitle();
	}
}
