/*
 * Lets the user pick which friends-page entries to show: an all-friends box, journals,
 * communities, translations, and one checkbox per friend group stored in the database. onCreate
 * builds the group checkboxes, then fills the boxes from the filter saved in Preferences. Checking
 * all-friends clears the other boxes, and checking any other box clears all-friends. The Back key
 * turns the boxes into a FriendGroupsFilter and saves it. Any options-menu item starts
 * LoadFriendGroupsTask, which downloads the friends list, stores friends and groups, and rebuilds
 * the group boxes while keeping the current selection.
 */
package com.rennevo.ljclient.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.FriendGroupsFilter;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.utils.AsyncTaskUtil;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsRsp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterFriendsPageActivity extends OrmLiteBaseActivity<DatabaseHelper> {

	private CheckBox mAllFriendsCheck;
	private CheckBox mJournalsCheck;
	private CheckBox mCommunitiesCheck;
	private CheckBox mTranslationsCheck;
	private List<LJFriendGroup> mFriendGroups;
	private LinearLayout mGroupsLayout;
	private LoadFriendGroupsTask loadFriendGroupsTask;
	private StandartListener mStandartListener;

	/**
	 * Holds the filter as loaded from Preferences in initData. onKeyDown compares against it to
	 * decide the activity result.
	 */
	private FriendGroupsFilter mFilter;

	static {
		// Registers the OrmLite helper class before any instance calls getHelper.
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.filter_screen);

		mStandartListener = new StandartListener();

		mAllFriendsCheck = (CheckBox) findViewById(R.id.checkBoxAll);
		// Unchecking the other boxes here fires StandartListener with isChecked false, which does
		// nothing, so the two listeners do not loop.
		mAllFriendsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mJournalsCheck.setChecked(false);
					mCommunitiesCheck.setChecked(false);
					mTranslationsCheck.setChecked(false);
					for (int i = 0; i < mGroupsLayout.getChildCount(); i++) {
						CheckBox cb = (CheckBox) mGroupsLayout.getChildAt(i);
						cb.setChecked(false);
					}
				}
			}
		});
		mJournalsCheck = (CheckBox) findViewById(R.id.checkBoxJournals);
		mCommunitiesCheck = (CheckBox) findViewById(R.id.checkBoxCommunities);
		mTranslationsCheck = (CheckBox) findViewById(R.id.checkBoxTranslations);
		mJournalsCheck.setOnCheckedChangeListener(mStandartListener);
		mCommunitiesCheck.setOnCheckedChangeListener(mStandartListener);
		mTranslationsCheck.setOnCheckedChangeListener(mStandartListener);

		mGroupsLayout = (LinearLayout) findViewById(R.id.linearLayoutGroups);

		mFriendGroups = getHelper().getTableData(LJFriendGroup.class);

		// Group checkboxes must exist before initData, which ticks them by group id.
		initGroupsChoices();

		// Runs after the listeners are attached. If the saved state has all-friends and another
		// box both set, all-friends is set first and then cleared when the later box is checked.
		initData();
	}

	@Override
	protected void onDestroy() {
		// detach clears the task's activity reference, so its background writes and onPostExecute
		// skip this activity. cancel(true) may also interrupt the download.
		if (loadFriendGroupsTask != null) {
			loadFriendGroupsTask.detach();
			loadFriendGroupsTask.cancel(true);
		}
		super.onDestroy();
	}

	private void initGroupsChoices() {
		// Views are removed first so a rebuild after a refresh does not duplicate boxes.
		mGroupsLayout.removeAllViews();
		if (mFriendGroups.size() == 0) {
			mGroupsLayout.setVisibility(View.GONE);
		} else {
			mGroupsLayout.setVisibility(View.VISIBLE);
			//Sort mFriendGroups
			Collections.sort(mFriendGroups, new Comparator<LJFriendGroup>() {
				@Override
				public int compare(LJFriendGroup a, LJFriendGroup b) {
					if (a == b) {
						return 0;
					}
					return a.getSortOrder() - b.getSortOrder();
				}
			});
			for (LJFriendGroup g : mFriendGroups) {
				CheckBox b = new CheckBox(this);

				b.setTextColor(Color.BLACK);

				b.setText(g.getName());
				// The tag carries the group so getData, initData and onPostExecute can map a box
				// back to its id.
				b.setTag(g);
				b.setOnCheckedChangeListener(mStandartListener);
				mGroupsLayout.addView(b);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always saves. The result is RESULT_CANCELED only when the new filter equals the one
		// loaded at start, per FriendGroupsFilter.equals. Any other key sets RESULT_OK, and super
		// still handles every key, so Back closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//Save data
			FriendGroupsFilter data = getData();
			saveData(data);
			if (data.equals(mFilter)) {
				setResult(Activity.RESULT_CANCELED);
			} else {
				setResult(Activity.RESULT_OK);
			}
		} else {
			setResult(Activity.RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * CustomGroups is set only when at least one group box is checked; otherwise it keeps whatever
	 * a new FriendGroupsFilter starts with. Ids follow layout order: checked groups with ids 7 and
	 * 3 shown in that order give {7, 3}.
	 */
	private FriendGroupsFilter getData() {
		FriendGroupsFilter filter = new FriendGroupsFilter();
		filter.All = mAllFriendsCheck.isChecked();
		filter.Communities = mCommunitiesCheck.isChecked();
		filter.Journals = mJournalsCheck.isChecked();
		filter.Translations = mTranslationsCheck.isChecked();
		int custom_groups_count = mGroupsLayout.getChildCount();
		ArrayList<Integer> selected_groups = new ArrayList<Integer>();
		if (custom_groups_count == 0) {
			return filter;
		}
		for (int i = 0; i < custom_groups_count; i++) {
			CheckBox cb = (CheckBox) mGroupsLayout.getChildAt(i);
			if (cb.isChecked()) {
				LJFriendGroup group = (LJFriendGroup) cb.getTag();
				selected_groups.add(group.getId());
			}
		}
		if (selected_groups.size() == 0) {
			return filter;
		}
		//Add groups filter section
		filter.CustomGroups = new int[selected_groups.size()];
		for (int i = 0; i < selected_groups.size(); i++) {
			filter.CustomGroups[i] = selected_groups.get(i);
		}
		return filter;
	}

	private void saveData(FriendGroupsFilter filter) {
		Preferences.saveFriendsFilter(filter);
	}

	private void initData() {
		mFilter = Preferences.getFriendsFilter();
		mAllFriendsCheck.setChecked(mFilter.All);
		mCommunitiesCheck.setChecked(mFilter.Communities);
		mJournalsCheck.setChecked(mFilter.Journals);
		mTranslationsCheck.setChecked(mFilter.Translations);
		// Null CustomGroups leaves every group box unticked. Saved ids with no matching box are
		// ignored.
		if (mFilter.CustomGroups == null) {
			return;
		}
		for (int group_id : mFilter.CustomGroups) {
			for (int i = 0; i < mGroupsLayout.getChildCount(); i++) {
				CheckBox cb = (CheckBox) mGroupsLayout.getChildAt(i);
				LJFriendGroup group = (LJFriendGroup) cb.getTag();
				if (group.getId() == group_id) {
					cb.setChecked(true);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item triggers a refresh. A new task starts only when
		// AsyncTaskUtil.checkAsyncTask accepts the current one, and the event is always consumed.
		if (AsyncTaskUtil.checkAsyncTask(loadFriendGroupsTask)) {
			loadFriendGroupsTask = new LoadFriendGroupsTask(this);
			loadFriendGroupsTask.execute();
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Preferences.setContextLanguage(this);
		// The menu is rebuilt each time it is shown, after Preferences.setContextLanguage runs on
		// this activity.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.filters_menu, menu);
		return true;
	}

	private class LoadFriendGroupsTask extends
			AsyncTask<Void, Void, Boolean> implements DialogInterface.OnCancelListener {

		private ProgressDialog mDialog;
		/**
		 * Cleared by detach. Each worker-thread use is inside synchronized(this), the same lock
		 * detach holds, so it cannot turn null between the check and the call.
		 */
		private FilterFriendsPageActivity activity;

		public LoadFriendGroupsTask(FilterFriendsPageActivity taskActivity) {
			activity = taskActivity;
		}

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(
				FilterFriendsPageActivity.this,
				"",
				FilterFriendsPageActivity.this
					.getString(R.string.login_loading_friends));
			// Cancelling only dismisses the dialog through onCancel. The download continues and
			// onPostExecute still runs.
			mDialog.setCancelable(true);
			mDialog.setOnCancelListener(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LJGetFriendsRsp friends_rsp = LJServer.getFriendsList();

			// A null response reports false, and nothing is stored.
			if (friends_rsp != null) {
				//update local friends
				List<LJFriend> friend_list = new ArrayList<LJFriend>();
				for (LJFriend f : friends_rsp.getFriends()) {
					friend_list.add(f);
				}
				synchronized (this) {
					if (activity != null) {
						activity.getHelper().updateDataList(friend_list, LJFriend.class);
					}
				}
				// The download flags are set even when the activity was detached and the database
				// write was skipped.
				Preferences.setDownloadFlag("ljclient.download.flag.friends", true);

				//update local friends groups
				List<LJFriendGroup> friend_groups = new ArrayList<LJFriendGroup>();
				for (LJFriendGroup g : friends_rsp.getFriendGroups()) {
					friend_groups.add(g);
				}
				synchronized (this) {
					if (activity != null) {
						activity.getHelper().updateDataList(friend_groups, LJFriendGroup.class);
					}
					// Assigned from the background thread. onPostExecute rebuilds the checkboxes from
					// this list and keeps the current group selection.
					if (activity != null) {
						activity.mFriendGroups = friend_groups;
					}
				}
				Preferences.setDownloadFlag("ljclient.download.flag.friendgroups", true);

				return Boolean.valueOf(true);

			}
			return Boolean.valueOf(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (activity != null) {
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						//Do nothing
					}
				}
				if (result.booleanValue() == true) {
					//Update groups choices
					int[] selected = getData().CustomGroups;
					initGroupsChoices();
					if (selected != null) {
						for (int group_id : selected) {
							for (int i = 0; i < mGroupsLayout.getChildCount(); i++) {
								CheckBox cb = (CheckBox) mGroupsLayout.getChildAt(i);
								if (((LJFriendGroup) cb.getTag()).getId() == group_id) {
									cb.setChecked(true);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					//Do nothing
				}
			}
		}

		public synchronized void detach() {
			activity = null;
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					//Do nothing
				}
			}
		}

	}

	/**
	 * Checking any category or group box clears all-friends. Unchecking does nothing, so every box
	 * may end up clear.
	 */
	private class StandartListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked && mAllFriendsCheck.isChecked()) {
				mAllFriendsCheck.setChecked(false);
			}
		}

	}

}
