/*
 * Sets up a two-tab pager of friend lists, with a mutual-friends tab first and a friends tab
 * second, titled from string resources, and a tab strip whose tabs stretch to fill the width.
 * After a five-second delay, a task posted to a Handler puts four keys into arrayFriend, each
 * mapped to the same JSON object whose name field is set.
 */
package com.galrirex.client;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.galrirex.client.adapter.ViewPagerStateAdapter;
import com.galrirex.client.fragment.BaseFragment;
import com.galrirex.client.fragment.FriendsFragment;
import com.galrirex.client.fragment.MutualFriendsFragment;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFriendsActivity extends BaseActivity {

	/**
	 * Keyed maps of JSON objects; in this class only arrayFriend is written, by the delayed task.
	 */
	HashMap<Object, JSONObject> arrayFriend = new HashMap<Object, JSONObject>();
	HashMap<Object, JSONObject> arrayInFriend = new HashMap<Object, JSONObject>();
	HashMap<Object, JSONObject> arrayCommunities = new HashMap<Object, JSONObject>();
	ArrayList<BaseFragment> list = new ArrayList<BaseFragment>();

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_my_friends);
		PagerSlidingTabStrip tab = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tab.setShouldExpand(true);
		ViewPager viewPaper = (ViewPager) findViewById(R.id.pager);
		MutualFriendsFragment friend = new MutualFriendsFragment();
		friend.setTitle(getApplicationContext().getString(R.string.txt_title_friend));
		FriendsFragment infriend = new FriendsFragment();
		infriend.setTitle(getApplicationContext().getString(R.string.txt_title_infriend));
		// The order of this list is the tab order: index 0 is the mutual-friends fragment.
		list.add(friend);
		list.add(infriend);
		viewPaper.setAdapter(new ViewPagerStateAdapter(getSupportFragmentManager(),list));
		tab.setViewPager(viewPaper);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The Handler is created in onCreate on the main thread, so the runnable runs there after
		// 5000 ms.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				obj.put("name", "name");
				arrayFriend.put("key1", obj);
				arrayFriend.put("key2", obj);
				arrayFriend.put("key3", obj);
				arrayFriend.put("key4", obj);
			}
		}, 5000);
	}
}
