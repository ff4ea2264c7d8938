package com.galrirex.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.galrirex.client.fragment.FeedsFragment;
import com.galrirex.client.fragment.NavigationDrawerFragment;
import com.galrirex.client.interfaces.FeedType;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.xml2json.JSONObject;

/**
 * The drawer host of the newer UI. Each category or friend group picked in the drawer shows its
 * feed in a new FeedsFragment.
 */
public class MainActivity extends BaseActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		NavigationDrawerFragment.OnCategorySelected {

	NavigationDrawerFragment mNavigationDrawerFragment;
	FeedsFragment mFeedsFragment;
	/** The feed shown when the last login came in, before the drawer reloaded the feed. */
	FeedsFragment mFeedsBeforeLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		loadFeedDefault();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// The drawer's list picks feeds through OnCategorySelected.
	}

	@Override
	public void onMainCategorySelected(int groupPosition, int childPosition) {
		onSubCategorySelected(groupPosition, childPosition, "");
	}

	@Override
	public void onSubCategorySelected(int groupPosition, int childPosition, String sub) {
		showFeed(groupPosition, childPosition, sub);
		mNavigationDrawerFragment.closeMenu();
	}

	/**
	 * The friends feed when logged in, else the top journals.
	 */
	public void loadFeedDefault() {
		showFeed(0, -1, "");
	}

	public void deletePost(long postId) {
		if (mFeedsFragment != null)
			mFeedsFragment.deletePost(postId);
	}

	/**
	 * groupPosition is the drawer's list position; sub is the category id, or the friend group id
	 * ("" for the whole group).
	 */
	private void showFeed(int groupPosition, int childPosition, String sub) {
		// Logged out, the drawer has no friends group, so its list starts at the top journals.
		int group = LJSharedPreference.isLogin(this) ? groupPosition : groupPosition + 1;
		String[] titles = { getString(R.string.friend_groups), getString(R.string.top_journal),
				getString(R.string.top_communities), getString(R.string.editorial_posts) };
		String title = titles[group];
		if (childPosition >= 0) {
			title = new JSONObject(LJSharedPreference.getArrayGroup(this)).getJSONObject("" + group)
					.getJSONArray("categories").getJSONObject(childPosition).getString("name");
		}
		FeedsFragment fragment = new FeedsFragment();
		// the feed types follow the drawer's group keys: FRIEND_TOP is group 0
		fragment.setFeedType(FeedType.FRIEND_TOP + group);
		fragment.setCategory(sub);
		fragment.setCountry(LJSharedPreference.getCountry(this));
		if (group == 0) {
			if (!sub.equals(""))
				fragment.setGroupmask(Integer.parseInt(sub));
			// the friends feed is being read: the drawer's unread badge starts again from 0
			LJSharedPreference.setTotalLastFriendFeed(this, 0);
			mNavigationDrawerFragment.refreshLeftMenu();
		} else if (group == 1 || group == 2) {
			fragment.setWhat(group == 1 ? "users" : "communities");
			fragment.setType(group == 1 ? "journal" : "community");
		}
		mFeedsFragment = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
				.commitAllowingStateLoss();
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The drawer fragment handles these items.
		if (!mNavigationDrawerFragment.isDrawerOpen())
			getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The drawer reads the login data as a JSONObject.
	 */
	@Override
	public void notifyLogin(Object data) {
		mFeedsBeforeLogin = mFeedsFragment;
		super.notifyLogin(new JSONObject(data.toString()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || mFeedsFragment == null)
			return;
		if (requestCode == Constants.CONSTANT_COMMENT && data != null) {
			if ("Delete Event".equals(data.getAction())) {
				deletePost(data.getLongExtra("ditemid", -1));
			} else if (AddPostActivity.class.getSimpleName().equals(data.getAction())) {
				mFeedsFragment.refreshFeeds();
			} else {
				mFeedsFragment.refreshCommentCount(data.getIntExtra("totalComment", -1));
			}
		} else if (requestCode == Constants.CONSTANT_POST) {
			mFeedsFragment.refreshFeeds();
		} else if (requestCode == 10 && mFeedsBeforeLogin != null) {
			// a comment asked for in the feed before logging in
			mFeedsBeforeLogin.startActivityAddComment();
		} else if (requestCode == 11) {
			// the country changed in the settings
			mNavigationDrawerFragment.refreshArrayIndex();
			loadFeedDefault();
		}
	}
}
