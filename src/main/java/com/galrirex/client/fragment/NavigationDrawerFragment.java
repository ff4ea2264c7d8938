/*
 * Drives the app's side drawer: it shows the signed-in user's avatar and name, a login or logout
 * button, and an expandable list of category groups keyed "0" to "4", and it opens itself on
 * launch until the user has opened it by hand once. Groups come from LoadingGroup, which merges a
 * batched JSON-RPC categories reply and an XML-RPC login reply into one JSONObject, stores it as a
 * string in LJSharedPreference and hands it, with an ordered key list, to GroupAdapter. Friend
 * groups under key "0" are added, edited and deleted by signed XML-RPC tasks that patch the
 * adapter's object and write it back to preferences. The host activity must implement both
 * callback interfaces and call setUp once the view exists, and the static OAuth token is loaded
 * from preferences before any signed request goes out.
 */
package com.galrirex.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.AddPostActivity;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.LoginActivity;
import com.galrirex.client.MainActivity;
import com.galrirex.client.NotificationActivity;
import com.galrirex.client.ProfileDetailActivity;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.SettingActivity;
import com.galrirex.client.adapter.GroupAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyParam;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.StructValue;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every change of drawer state (login, logout, a group edit) ends by rewriting the stored group
 * JSON and refreshing the adapter. All network tasks here share the inherited mRequestQueue.
 */
public class NavigationDrawerFragment extends BaseFragment {
	long time;
	/**
	 * Set from the host activity in onAttach and cleared in onDetach. selectItem checks it for
	 * null because it can run when no activity is attached.
	 */
	public NavigationDrawerCallbacks mCallbacks;
	/**
	 * Keys of the group JSONObject. "0" holds friend groups from the login reply. "1" to "3" hold
	 * server categories. "4" holds the locally kept group, or an empty entry named by the
	 * create_new_group string.
	 */
	public static final String GROUP_FRIEND = "0";
	public static final String GROUP_TOP_JOURNAL = "1";
	public static final String GROUP_TOP_COMMUNITIES = "2";
	public static final String GROUP_EDITORIAL = "3";
	public static final String GROUP_CREATE = "4";
	/**
	 * Caps the friend groups in addEditGroup and bounds its id search, so new ids fall in 1..30.
	 */
	public static final int MAX_TOTAL_GROUP = 30;
	/**
	 * Created in setUp, so onConfigurationChanged and onOptionsItemSelected depend on setUp having
	 * run first.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Both stay null until setUp. That is why isDrawerOpen, selectItem and the close methods test
	 * mDrawerLayout before use.
	 */
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	/**
	 * Read in onCreate, then set and persisted the first time the user opens the drawer. While it
	 * is false, setUp opens the drawer by itself.
	 */
	private boolean mUserLearnedDrawer;

	/**
	 * Inflated in onCreateView. The tasks, notifyLogin and logOut look up views through it, so
	 * they need the view to exist.
	 */
	private View mRootView;

	/**
	 * Per the design guidelines, you should show the drawer on launch until the
	 * user manually expands it. This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Restored from the Bundle in onCreate and saved again in onSaveInstanceState.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * True after recreation from saved state. It stops setUp from auto-opening the drawer a second
	 * time.
	 */
	private boolean mFromSavedInstanceState;

	ExpandableListView lv;
	private RelativeLayout settingsButton;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Created lazily by whichever comes first: loadingGroup reading stored groups, or the final
	 * LoadingGroup reply. Until then it is null, so callers test it.
	 */
	private GroupAdapter adapter;
	String lang;
	/**
	 * Becomes true once the count request's body is built, and goes back to false on a result or
	 * an error. It keeps a second count request from starting while one is pending.
	 */
	boolean isLoadingTotalFriendFeed = false;
	/**
	 * Holds three batched JSON-RPC calls with ids 1 to 3, whose replies LoadingGroup reads by
	 * position 0, 1 and 2. LoadingGroup.onPostExecute also tells its two requests apart by
	 * comparing URLs exactly, so this string must not change while a load is running.
	 */
	String request_getgroup = "";

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing preference counts as false, so a fresh install starts with the drawer open.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		// No drawer layout exists yet, because setUp runs later. At this point the call only
		// records the position and tells the host activity, which onAttach has already stored.
		selectItem(mCurrentSelectedPosition);
		// For an empty or failing avatar URL the empty userpic is shown. Images are cached on disk
		// and decoded as RGB_565, which takes two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.empty_userpic)
				.showImageOnFail(R.drawable.empty_userpic)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
		// only Russian and English are supported
		lang = Locale.getDefault().getLanguage();
		// For example, "uk" or "de" both become "en". The chosen value is appended to the
		// categories request and compared with the stored language in loadingGroup.
		if (!lang.equals("ru"))
			lang = "en";
		// uselang asks the server for category names in that language.
		request_getgroup = "request=[{\"jsonrpc\":\"2.0\",\"method\":\"discovery.get_categories\",\"params\":{},\"id\":1},"
				+ "{\"jsonrpc\":\"2.0\",\"method\":\"homepage.get_categories\",\"params\":{},\"id\":2},"
				+ "{\"jsonrpc\":\"2.0\",\"method\":\"browse.get_categories\",\"params\":{},\"id\":3}]"
				+ "&uselang=" + lang;
		// the saved token is needed by the first signed request, below, before onCreateView
		if (LJSharedPreference.isLogin(getActivity()) && !LJSharedPreference.getAccessToken(getActivity()).equals(""))
			OAuth.ACCESS_OAUTH_TOKEN = new JSONObject(LJSharedPreference.getAccessToken(getActivity()));
		// Fetches the count of new friend-feed entries right away for a signed-in user.
		if (LJSharedPreference.isLogin(getActivity())
				&& !isLoadingTotalFriendFeed) {
			new LoadingTotalNewFriendsFeed(this, mRequestQueue, Request.Method.POST,
					"https://api.journal-client.example:81/interface/xmlrpc")
					.execute();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// setHasOptionsMenu is what routes action bar item clicks to onOptionsItemSelected below.
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of
		// actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);

		final RelativeLayout profile = (RelativeLayout) mRootView
				.findViewById(R.id.lay_profile);
		// Tapping the header opens the user's own profile via openProfile.
		profile.setOnClickListener(mOnProfileClick);

		final Button bt_login = (Button) mRootView.findViewById(R.id.bt_login);

		lv = (ExpandableListView) mRootView.findViewById(R.id.lv_group);
		settingsButton = (RelativeLayout) mRootView
				.findViewById(R.id.lay_setting);

		// When signed in, the header is filled from the user info JSON that LoadingGroup stores
		// after the login call.
		if (LJSharedPreference.isLogin(this.getActivity())) {
			// An empty string means no login reply is stored yet, so the header keeps its layout
			// defaults.
			if (!LJSharedPreference.getUserInfo(this.getActivity()).equals("")) {
				JSONObject userInfo = new JSONObject(
						LJSharedPreference.getUserInfo(this.getActivity()));
				final ImageView img_avatar = (ImageView) mRootView
						.findViewById(R.id.img_avatar);
				imageLoader.displayImage(userInfo.getString("defaultpicurl"),
						img_avatar, options, null);
				final TextView tv_name = (TextView) mRootView
						.findViewById(R.id.tv_name);
				tv_name.setText(userInfo.getString("fullname").toUpperCase());
			}

			bt_login.setText(getString(R.string.logout));

			// The static token is refreshed here as well, because later signed tasks read it
			// instead of the preferences.
			if (!LJSharedPreference.getAccessToken(this.getActivity()).equals(
					""))
				OAuth.ACCESS_OAUTH_TOKEN = new JSONObject(
						LJSharedPreference.getAccessToken(this.getActivity()));
		} else {
			bt_login.setText(getString(R.string.login));
		}

		// This button toggles the session. Signed in, it logs out. Signed out, it opens
		// LoginActivity with the current activity's simple class name as "from", started through
		// the activity with request code 10 so the activity's onActivityResult gets the result.
		bt_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LJSharedPreference.isLogin(getActivity())) {
					logOut();
				} else {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					JSONObject data = new JSONObject();
					data.put("from", getActivity().getClass().getSimpleName());
					intent.putExtra("data", data.toString());
					getActivity().startActivityForResult(intent, 10);
				}

			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToSetting();

			}
		});
		// This must run after lv is assigned, because with stored groups loadingGroup sets the
		// adapter on lv at once.
		loadingGroup();

		// Makes the list behave as an accordion: expanding one group collapses all the others. A
		// group can only be expanded once the adapter has groups, so adapter is set by then.
		lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (i != groupPosition)
						lv.collapseGroup(i);
				}
			}
		});
		return mRootView;
	}

	/**
	 * Returns false before setUp has run.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Looks up the fragment's container in the activity layout. This is the view that is
		// opened, closed and tested as the drawer.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Lets the home icon act as the drawer toggle. The host must be an ActionBarActivity, as
		// getActionBar casts to it.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), // host Activity
				mDrawerLayout, // DrawerLayout object
				R.drawable.ic_drawer, // nav drawer image to replace 'Up' caret
				R.string.navigation_drawer_open, // "open drawer" description
													// for accessibility
				R.string.navigation_drawer_close // "close drawer" description
													// for accessibility
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The keyboard is hidden before the isAdded check. The check is there because the
				// callback can arrive after the fragment has been detached, when getActivity
				// returns null.
				hideSoftKeyboard();
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				// Only the first open by hand writes the preference. Later opens skip the write.
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to
					// prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true)
							.commit();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
				if (LJSharedPreference.isLogin(getActivity())
						&& !isLoadingTotalFriendFeed) {
					new LoadingTotalNewFriendsFeed(
							NavigationDrawerFragment.this, mRequestQueue, Request.Method.POST,
							"https://api.journal-client.example:81/interface/xmlrpc")
							.execute();
				}

			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer,
		// per the navigation drawer design guidelines.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// The toggle is installed as the listener, so its open and close callbacks above fire.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Records the position, closes the drawer if it is set up, and tells the host which item was
	 * chosen.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Records the position and closes the drawer, but does not notify the host callbacks.
	 */
	public void closeMunu(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	public void closeMenu() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	private View.OnClickListener mOnProfileClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openProfile();
		}
	};

	/**
	 * Closes the drawer first, then, if signed in, builds the profile JSON from stored user info
	 * and shows it. Any parse or cast failure, such as empty user info, is caught and only logged.
	 */
	public void openProfile() {
		try {
			closeMenu();
			if (LJSharedPreference.isLogin(this.getActivity())) {
				JSONObject userInfo = new JSONObject(
						LJSharedPreference.getUserInfo(this.getActivity()));

				// Appending "" turns whatever type the parsed value has into text before parsing,
				// so 42 and "42" both give 42.
				int userId = Integer.parseInt(userInfo.get("userid") + "");
				String username = userInfo.getString("username");
				String fullname = userInfo.getString("fullname");
				String userAvatar = userInfo.getString("defaultpicurl");

				JSONObject objectProfile = new JSONObject();
				objectProfile.put("userId", userId);
				objectProfile.put("userName", username);
				objectProfile.put("fullName", fullname);
				objectProfile.put("userAvatar", userAvatar);
				// Fixed values that mark this as the user's own profile, not a community's.
				objectProfile.put("isCommunities", false);
				objectProfile.put("tag", "");
				ProfileDetailActivity.showMyProfile((BaseActivity) this.getActivity(),
						objectProfile.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void goToSetting() {

		Intent intent = new Intent(this.getActivity(), SettingActivity.class);

		// Started through the activity with request code 11, so the activity receives the result.
		this.getActivity().startActivityForResult(intent, 11);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both interfaces. A failing cast is rethrown as a
		// ClassCastException with the message below.
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
			mCategorySelected = (OnCategorySelected) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the activity references so the detached fragment keeps no hold on the activity.
		mCallbacks = null;
		mCategorySelected = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Signed in, the toggle handles the home icon first, and the other items open their
		// screens. The search screen gets the user info JSON as "data".
		if (LJSharedPreference.isLogin(this.getActivity())) {
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
			if (item.getItemId() == R.id.action_notification) {
				Intent intent = new Intent(getActivity(),
						NotificationActivity.class);
				getActivity().startActivity(intent);
			} else if (item.getItemId() == R.id.action_search) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				intent.putExtra("data",
						LJSharedPreference.getUserInfo(this.getActivity()));
				getActivity().startActivity(intent);
			} else if (item.getItemId() == R.id.action_add) {
				AddPostActivity.showAddPost((BaseActivity) this.getActivity());
			} else if (item.getItemId() == R.id.action_profile) {
				openProfile();
			}
		} else {
			// Signed out, search opens without user data. The home icon goes to the toggle or to
			// super. Any other item sends the user to login and stores its id as "item_action", so
			// notifyLogin can replay that item after login.
			if (item.getItemId() == R.id.action_search) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				getActivity().startActivity(intent);
			} else {
				if (mDrawerToggle.onOptionsItemSelected(item)) {
					return true;
				} else if (item.getItemId() == android.R.id.home) {
					return super.onOptionsItemSelected(item);
				} else {
					// need login
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					JSONObject data = new JSONObject();
					data.put("from", getActivity().getClass().getSimpleName());
					data.put("item_action", item.getItemId());
					intent.putExtra("data", data.toString());
					// Unlike the login button, this uses the fragment's own startActivityForResult
					// with request code 10.
					startActivityForResult(intent, 10);

					return true;
				}

			}

		}

		// Reached by signed-in item actions and by signed-out search, all of which return super's
		// answer.
		return super.onOptionsItemSelected(item);
	}

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar() {
		// Throws ClassCastException if the host is not an ActionBarActivity.
		return ((ActionBarActivity) this.getActivity()).getSupportActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Category selections go to the host through this interface. The reference is held in
	 * mCategorySelected from onAttach until onDetach.
	 */
	public static interface OnCategorySelected {
		void onMainCategorySelected(int groupPosition, int childPosition);

		void onSubCategorySelected(int groupPosition, int childPosition,
				String sub);
	}

	public OnCategorySelected mCategorySelected;

	String mTitle;

	public void setTitleForFragment(String title) {
		mTitle = title;
	}

	/**
	 * Runs after a login. It refreshes the header from stored user info, inserts friend groups
	 * under "0" into the adapter's data, updates the button and token, then either replays the
	 * menu action that triggered the login or reloads groups, and finally reloads the feed. Any
	 * exception, including a parameter that is not a JSONObject, is caught and only logged.
	 */
	@Override
	public void notifyLogin(Object parameter) {

		try {
			JSONObject userInfo = new JSONObject(
					LJSharedPreference.getUserInfo(this.getActivity()));
			final ImageView img_avatar = (ImageView) mRootView
					.findViewById(R.id.img_avatar);
			imageLoader.displayImage(userInfo.getString("defaultpicurl"),
					img_avatar, options, null);
			final TextView tv_name = (TextView) mRootView
					.findViewById(R.id.tv_name);
			tv_name.setText(userInfo.getString("fullname").toUpperCase());
			JSONArray groups = new JSONArray();
			// When "friendgroups" is not an array, the entry gets an empty category list.
			if (userInfo.get("friendgroups") instanceof JSONArray) {
				groups = userInfo.getJSONArray("friendgroups");
			}
			JSONObject friendGroup = new JSONObject();
			friendGroup.put("name", this.getActivity().getResources()
					.getString(R.string.friend_groups));
			friendGroup.put("categories", groups);
			boolean isLoadingGroup =false;
			// If the adapter already exists, the friend entry is patched into its live object and
			// the result persisted. Otherwise a full load starts, and isLoadingGroup records that
			// so the branch below does not start a second one.
			if(adapter!=null){
				JSONObject arrayGroup = adapter.getArrayList();
				if (arrayGroup != null) {
					ArrayList<String> arrayIndex = adapter.getArrayIndexGroups();
					arrayGroup.put("0", friendGroup);
					// Putting "0" at the front makes friend groups the first group in the list.
					arrayIndex.add(0, "0");
					if (arrayGroup.has("4") && arrayIndex.size() > 0
							&& arrayIndex.get(arrayIndex.size() - 1) != "4") {
						arrayIndex.add("4");
					}
					// The patched object is saved so later loadingGroup calls read the friend
					// entry back.
					LJSharedPreference.setArrayGroup(getActivity(),
							arrayGroup.toString());
					adapter.setArrayList(arrayIndex, arrayGroup);
					adapter.notifyDataSetChanged();
				}
			}else{
				isLoadingGroup =true;
				loadingGroup();
			}
			
			final Button bt_login = (Button) mRootView
					.findViewById(R.id.bt_login);
			// Settings are shown only when signed in and hidden on the signed-out path.
			if (LJSharedPreference.isLogin(this.getActivity())) {
				mRootView.findViewById(R.id.lay_setting).setVisibility(
						View.VISIBLE);
				bt_login.setText(getString(R.string.logout));

				if (!LJSharedPreference.getAccessToken(this.getActivity())
						.equals(""))
					OAuth.ACCESS_OAUTH_TOKEN = new JSONObject(
							LJSharedPreference.getAccessToken(this
									.getActivity()));

				JSONObject data = (JSONObject) parameter;
				// Replays the notification, search or add action that the signed-out user picked
				// in onOptionsItemSelected. Other stored ids do nothing.
				if (data.has("item_action")) {
					int action = data.getInt("item_action");
					if (action == R.id.action_notification) {
						Intent intent = new Intent(getActivity(),
								NotificationActivity.class);
						getActivity().startActivity(intent);

					} else if (action == R.id.action_search) {
						Intent intent = new Intent(getActivity(),
								SearchActivity.class);
						intent.putExtra("data", LJSharedPreference
								.getUserInfo(this.getActivity()));
						getActivity().startActivity(intent);
					} else if (action == R.id.action_add) {
						AddPostActivity.showAddPost((BaseActivity) this
								.getActivity());
					}
				}else{
					// With no action to replay, groups are reloaded, unless a load already started
					// above.
					if(!isLoadingGroup){
					loadingGroup();
					}
						
				}
			} else {
				mRootView.findViewById(R.id.lay_setting).setVisibility(
						View.GONE);
				bt_login.setText(getString(R.string.login));
			}
			// The feed is reloaded on every path, so it matches the new session.
			reloadFeedPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no stored groups, it fetches: signed in, the categories GET and the login POST as one
	 * batch; signed out, categories only. With stored groups, it first shows them at once with an
	 * ordered key list, then refreshes them in the background.
	 */
	public void loadingGroup() {
		if (LJSharedPreference.getArrayGroup(this.getActivity()).equals("")) {
			if (LJSharedPreference.isLogin(this.getActivity())) {
				// GET for the categories, POST for the XML-RPC login
				int[] methods = new int[2];
				methods[1] = 1;
				VolleyParam[] params = VolleyParam.getVolleyParams(
						methods, new String[] {
								"https://api.journal-client.example:81/__api/?"
										+ request_getgroup,
								"https://api.journal-client.example:81/interface/xmlrpc" });
				new LoadingGroup(this.getActivity(), mRequestQueue, params).execute();
			} else
				new LoadingGroup(this.getActivity(), mRequestQueue, Request.Method.GET,
						"https://api.journal-client.example:81/__api/?"
								+ request_getgroup).execute();

		} else {
			
			JSONObject arrayGroup = new JSONObject(
					LJSharedPreference.getArrayGroup(this.getActivity()));
			ArrayList<String> arrayIndex = new ArrayList<String>();
			// Signed out, key "4" is replaced by the temporary group kept in preferences, or by an
			// empty entry named by the create_new_group string.
			if (!LJSharedPreference.isLogin(this.getActivity())) {
				String strTempGroup = LJSharedPreference
						.getTempGroup(getActivity());
				if (!strTempGroup.equals("")) {
					JSONObject tempGroup = new JSONObject(strTempGroup);
					arrayGroup.put("4", tempGroup);
				} else {
					JSONObject tempGroup = new JSONObject();
					tempGroup
							.put("name", getString(R.string.create_new_group));
					tempGroup.put("categories", new JSONArray());
					arrayGroup.put("4", tempGroup);
				}
				// Country "cyr" or "ua" also lists editorial group "3". For example, signed out
				// with country "ua" and stored keys 1, 2, 3, the list is [1, 2, 3, 4]. Other
				// countries get [1, 2, 4].
				if (LJSharedPreference.getCountry(this.getActivity()).equals(
						"cyr")
						|| LJSharedPreference.getCountry(this.getActivity())
								.equals("ua")) {
					if (arrayGroup.has("1"))
						arrayIndex.add("1");
					if (arrayGroup.has("2"))
						arrayIndex.add("2");
					if (arrayGroup.has("3"))
						arrayIndex.add("3");
				} else {
					if (arrayGroup.has("1"))
						arrayIndex.add("1");
					if (arrayGroup.has("2"))
						arrayIndex.add("2");
				}
				// logged out, the groups are kept locally under "4"
				arrayIndex.add("4");
			} else {
				if (LJSharedPreference.getCountry(this.getActivity()).equals(
						"cyr")
						|| LJSharedPreference.getCountry(this.getActivity())
								.equals("ua")) {
					if (arrayGroup.has("0"))
						arrayIndex.add("0");
					if (arrayGroup.has("1"))
						arrayIndex.add("1");
					if (arrayGroup.has("2"))
						arrayIndex.add("2");
					if (arrayGroup.has("3"))
						arrayIndex.add("3");
					if (arrayGroup.has("4"))
						arrayIndex.add("4");
				} else {
					if (arrayGroup.has("0"))
						arrayIndex.add("0");
					if (arrayGroup.has("1"))
						arrayIndex.add("1");
					if (arrayGroup.has("2"))
						arrayIndex.add("2");
					if (arrayGroup.has("4"))
						arrayIndex.add("4");
				}
			}

			// The first call with stored groups creates the adapter on lv. Later calls swap in the
			// new object and key list.
			if (adapter == null) {
				adapter = new GroupAdapter(this.getActivity(),
						NavigationDrawerFragment.this, arrayGroup, arrayIndex);
				lv.setAdapter(adapter);
			} else {
				adapter.setArrayList(arrayIndex, arrayGroup);
				adapter.notifyDataSetChanged();
			}
			
			// Signed in, categories are fetched again together with the login call when top
			// journals "1" are missing or the language has changed since the last save. Otherwise
			// only the login call runs, which refreshes user info and friend groups.
			if (LJSharedPreference.isLogin(this.getActivity())) {
				
				if (!arrayGroup.has("1") || !lang.equals(LJSharedPreference.getLanguage(this.getActivity()))) {
					
					// GET for the categories, POST for the XML-RPC login
					int[] methods = new int[2];
					methods[1] = 1;
					VolleyParam[] params = VolleyParam.getVolleyParams(
							methods, new String[] {
									"https://api.journal-client.example:81/__api/?" + request_getgroup,
									"https://api.journal-client.example:81/interface/xmlrpc" });
					
					new LoadingGroup(this.getActivity(), mRequestQueue, params).execute();
					
				} else if (arrayGroup.has("1")) {
					new LoadingGroup(this.getActivity(), mRequestQueue, Request.Method.POST,
							"https://api.journal-client.example:81/interface/xmlrpc").execute();
					
				}
				
			}
				
			else if (!arrayGroup.has("1") || !lang.equals(LJSharedPreference.getLanguage(this.getActivity()))) {
				new LoadingGroup(this.getActivity(), mRequestQueue, Request.Method.GET,
						"https://api.journal-client.example:81/__api/?"
								+ request_getgroup).execute();
			}
			
			// The language is saved after the refetch decision, so the next call compares against
			// this locale.
			LJSharedPreference.setLanguage(this.getActivity(),lang);
			
		}
	}

	/**
	 * Runs one or two requests. Each reply overwrites only its own keys in arrayGroup, which
	 * starts from the stored object, so keys a reply does not carry survive. When count reaches
	 * getTotalRequest(), the merged object is saved and the key list and adapter are rebuilt.
	 */
	public class LoadingGroup extends VolleyAsyncTask {
		/**
		 * Counts successful replies. Errors do not raise it, so a failed request stops the rebuild
		 * and leaves the stored groups unchanged.
		 */
		int count = 0;
		JSONObject arrayGroup = new JSONObject();
		ArrayList<String> arrayIndex = new ArrayList<String>();

		public LoadingGroup(Context context, RequestQueue request_queue,
				int method, String url) {
			super(context, request_queue, method, url);
			// Both constructors always seed key "4". For example, with nothing stored the object
			// starts as {"4": {name: create_new_group, categories: []}}.
			if (!LJSharedPreference.getArrayGroup(getActivity()).equals("")) {
				arrayGroup = new JSONObject(
						LJSharedPreference.getArrayGroup(getActivity()));
				String strTempGroup = LJSharedPreference
						.getTempGroup(getActivity());
				if (!strTempGroup.equals("")) {
					JSONObject tempGroup = new JSONObject(strTempGroup);
					arrayGroup.put("4", tempGroup);
				} else {
					JSONObject tempGroup = new JSONObject();
					tempGroup
							.put("name", getString(R.string.create_new_group));
					tempGroup.put("categories", new JSONArray());
					arrayGroup.put("4", tempGroup);
				}
			} else {
				JSONObject tempGroup = new JSONObject();
				tempGroup.put("name", getString(R.string.create_new_group));
				tempGroup.put("categories", new JSONArray());
				arrayGroup.put("4", tempGroup);
			}
		}

		/**
		 * Same seeding as the single-request constructor, used for the batched categories and
		 * login pair.
		 */
		public LoadingGroup(Context context, RequestQueue request_queue,
				VolleyParam[] params) {
			super(context, request_queue, params);
			if (!LJSharedPreference.getArrayGroup(getActivity()).equals("")) {
				arrayGroup = new JSONObject(
						LJSharedPreference.getArrayGroup(getActivity()));
				String strTempGroup = LJSharedPreference
						.getTempGroup(getActivity());
				if (!strTempGroup.equals("")) {
					JSONObject tempGroup = new JSONObject(strTempGroup);
					arrayGroup.put("4", tempGroup);
				} else {
					JSONObject tempGroup = new JSONObject();
					tempGroup
							.put("name", getString(R.string.create_new_group));
					tempGroup.put("categories", new JSONArray());
					arrayGroup.put("4", tempGroup);
				}
			} else {
				JSONObject tempGroup = new JSONObject();
				tempGroup.put("name", getString(R.string.create_new_group));
				tempGroup.put("categories", new JSONArray());
				arrayGroup.put("4", tempGroup);
			}
		}

		/**
		 * Runs for each request at its position. The XML-RPC request gets an XML content type, an
		 * OAuth signature and a fixed login body. The categories request gets a JSON content type.
		 */
		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			mRootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			VolleyRequest request = arrayRequest.get(position);
			if (request.getUrl().equals("https://api.journal-client.example:81/interface/xmlrpc")) {
				try {
					request.getHeaders().put("Content-Type",
							"text/xml;charset=UTF-8");
					// The signing header is prepared for this URL and POST before being applied to
					// the request, and that order is kept here.
					OAuth.getInstance().createHeaderSignRequest(
							"https://api.journal-client.example:81/interface/xmlrpc", "POST");
					OAuth.getInstance().signVolleyRequest(request);

					XMLBodyRequest xmlBody = new XMLBodyRequest();
					xmlBody.setOauth(true);

					String body = "<?xml version='1.0'?><methodCall><methodName>LJ.XMLRPC.login</methodName>"
							+ "<params><param><value><struct>"
							+ "<member><name>getpickwurls</name><value><string>1</string></value></member>"
							+ "<member><name>getpickws</name><value><string>1</string></value></member>"
							+ "<member><name>auth_method</name><value><string>oauth</string></value></member>"
							+ "<member><name>ver</name><value><i4>4</i4></value></member>"
							+ "</struct></value></param></params></methodCall>";
					request.setPostData(body);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					request.getHeaders().put("Content-Type",
							"application/json");
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Requests are told apart by exact URL. The categories reply is a JSON array of three
		 * results in id order: index 0 goes to "3" (editorial), index 1 to "1" (top journals), and
		 * index 2 to "2" (top communities). Any other reply is the login call.
		 */
		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			try {
				count++;
				VolleyRequest request = arrayRequest.get(position);
				if (request.getUrl().equals(
						"https://api.journal-client.example:81/__api/?" + request_getgroup)) {
					String[] type = { "categories", "categories",
							"categories" };
					String[] nameGroup = { getString(R.string.editorial_posts),
							getString(R.string.top_journal),
							getString(R.string.top_communities) };
					JSONArray objects = new JSONArray(result);
					JSONArray list = objects.getJSONObject(0)
							.getJSONObject("result").getJSONArray(type[0]);
					JSONObject editorialGroup = new JSONObject();
					editorialGroup.put("name", nameGroup[0]);
					editorialGroup.put("categories", list);
					arrayGroup.put("3", editorialGroup);
					list = objects.getJSONObject(1).getJSONObject("result")
							.getJSONArray(type[1]);
					// remove 18+
					int mark = -1;
					// Only the first entry named "18+" is dropped. For example, names [News, 18+,
					// Art] give mark 1 and the list becomes [News, Art].
					for (int i = 0; i < list.length(); i++) {
						if (list.getJSONObject(i).getString("name")
								.equals("18+")) {
							mark = i;
							break;
						}
					}
					if (mark > -1)
						list.remove(mark);
					JSONObject topJournal = new JSONObject();
					topJournal.put("name", nameGroup[1]);
					topJournal.put("categories", list);
					arrayGroup.put(GROUP_TOP_JOURNAL, topJournal);
					JSONObject topCommunities = new JSONObject();
					topCommunities.put("name", nameGroup[2]);
					topCommunities.put("categories", objects.getJSONObject(2)
							.getJSONObject("result").getJSONArray(type[2]));
					arrayGroup.put(GROUP_TOP_COMMUNITIES, topCommunities);
					// "count" sits among the group keys, but every key list here names only "0" to
					// "4", so it never shows as a group.
					arrayGroup.put("count", 4);

				} else {
					XMLBodyResponse parse = new XMLBodyResponse();
					JSONObject jsonResult = parse.parseXMLResponse(result);
					// User info is stored only when the login reply has a value without a
					// faultCode.
					if (jsonResult != null && jsonResult.has("value")) {
						if (!jsonResult.getJSONObject("value").has("faultCode"))
							LJSharedPreference
									.setUserInfo(
											getActivity(),
											jsonResult.getJSONObject("value")
													.toString());
					}
					// without friend groups in the reply, the ones already kept stay
					JSONArray friendGroup = arrayGroup.has("0") ? arrayGroup.getJSONObject("0")
							.getJSONArray("categories") : new JSONArray();
					if (jsonResult != null && jsonResult.has("value")
							&& jsonResult.getJSONObject("value").has("friendgroups")
							&& jsonResult.getJSONObject("value").get("friendgroups") instanceof JSONArray) {
						friendGroup = jsonResult.getJSONObject("value")
								.getJSONArray("friendgroups");
						// The first group whose name matches either localized favorites string is
						// stored separately as the favorite group.
						for (int i = 0; i < friendGroup.length(); i++) {
							JSONObject group = friendGroup.getJSONObject(i);
							if (group.getString("name").equals(
									getString(R.string.favorites_group_en))
									|| group.getString("name")
											.equals(getString(R.string.favorites_group_ru))) {
								LJSharedPreference.setFavoriteGroup(
										getActivity(), group.toString());
								break;
							}
						}
					}
					JSONObject editorialGroup = new JSONObject();
					editorialGroup.put("name",
							getString(R.string.friend_groups));
					editorialGroup.put("categories", friendGroup);
					// Friend groups always go under "0", even when the reply had none and the kept
					// list is reused.
					arrayGroup.put("0", editorialGroup);

					arrayGroup.put("count", 4);
				}
				// For a signed-out GET, the total is 1, so the rebuild happens on the first reply.
				// For the batched pair, it happens only after the second reply, in whichever order
				// they arrive.
				if (count == this.getTotalRequest()) {
					// save arrayGroup
					LJSharedPreference.setArrayGroup(getActivity(),
							arrayGroup.toString());
					
					// The key order follows the same country and session rules as loadingGroup.
					if (LJSharedPreference.isLogin(getActivity())) {
						if (LJSharedPreference.getCountry(getActivity())
								.equals("cyr")
								|| LJSharedPreference.getCountry(getActivity())
										.equals("ua")) {
							if (arrayGroup.has("0"))
								arrayIndex.add("0");
							if (arrayGroup.has("1"))
								arrayIndex.add("1");
							if (arrayGroup.has("2"))
								arrayIndex.add("2");
							if (arrayGroup.has("3"))
								arrayIndex.add("3");
							if (arrayGroup.has("4"))
								arrayIndex.add("4");
						} else {
							if (arrayGroup.has("0"))
								arrayIndex.add("0");
							if (arrayGroup.has("1"))
								arrayIndex.add("1");
							if (arrayGroup.has("2"))
								arrayIndex.add("2");
							if (arrayGroup.has("4"))
								arrayIndex.add("4");
						}

					} else {
						if (LJSharedPreference.getCountry(getActivity())
								.equals("cyr")
								|| LJSharedPreference.getCountry(getActivity())
										.equals("ua")) {
							if (arrayGroup.has("1"))
								arrayIndex.add("1");
							if (arrayGroup.has("2"))
								arrayIndex.add("2");
							if (arrayGroup.has("3"))
								arrayIndex.add("3");
						} else {
							if (arrayGroup.has("1"))
								arrayIndex.add("1");
							if (arrayGroup.has("2"))
								arrayIndex.add("2");
						}
						// logged out, the groups are kept locally under "4"
						arrayIndex.add("4");
					}
					// Whichever of this or loadingGroup runs first creates the adapter. The other
					// updates it.
					if (adapter == null) {
						adapter = new GroupAdapter(getActivity(),
								NavigationDrawerFragment.this, arrayGroup,
								arrayIndex);
						lv.setAdapter(adapter);
					} else {
						adapter.setArrayList(arrayIndex, arrayGroup);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The progress bar is hidden after each reply, including one that fails to parse.
				mRootView.findViewById(R.id.progressBar).setVisibility(
						View.GONE);
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			// A failed request hides the progress bar. count is not raised, so the groups are not
			// rebuilt.
			mRootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			mRootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the name against the stored friend groups under "0". A group without "id" is new: it
	 * is refused at 30 groups, and otherwise gets the lowest free id, with sortorder 1 and public
	 * 1. A duplicate name shows an alert. Otherwise the group is sent with AddEditGroupTask.
	 */
	public void addEditGroup(JSONObject group) {
		String name = group.getString("name");
		boolean checkIsExits = false;

		JSONArray array = new JSONObject(
				LJSharedPreference.getArrayGroup(this.getActivity()))
				.getJSONObject("0").getJSONArray("categories");
		for (int i = 0; i < array.length(); i++) {
			if (name.equals(array.getJSONObject(i).getString("name"))) {
				checkIsExits = true;
			}
		}
		if (!group.has("id")) {
			if (array.length() >= MAX_TOTAL_GROUP) {
				showAlertDialog(getString(R.string.you_only_can_create_up));
				return;
			}
			String arrayIndex = "";
			for (int i = 0; i < array.length(); i++) {
				JSONObject friendGroup = array.getJSONObject(i);
				// Builds a text list of the used ids, for example "1, 2, 4, ".
				arrayIndex = arrayIndex + friendGroup.getInt("id") + ", ";
				if (name.equals(friendGroup.getString("name"))) {
					checkIsExits = true;

				}
			}
			// pick the lowest id not yet used by an existing group
			int index = 0;
			// The leading space makes every id appear as " n,". For ids 1, 2, 4 the text " 1, 2,
			// 4, " lacks " 3,", so id 3 is chosen. With only id 11 present, " 1," is not found, so
			// id 1 is free.
			arrayIndex = " " + arrayIndex;
			for (int i = 1; i <= MAX_TOTAL_GROUP; i++) {
				if (!arrayIndex.contains(" " + i + ",")) {
					index = i;
					break;
				}
			}

			group.put("id", index);
			group.put("sortorder", 1);
			group.put("public", 1);
		}

		if (checkIsExits)
			showAlertDialog(getString(R.string.a_group_with_this_name_already_exits));
		else {
			new AddEditGroupTask(this.getActivity(), mRequestQueue, Request.Method.POST,
					"https://api.journal-client.example:81/interface/xmlrpc", group).execute();

		}
	}

	// delete group
	public void deleteGroup(JSONObject group) {
		// Groups named by either localized favorites string are never deleted. The request is
		// skipped without any message.
		if (!group.getString("name").equals(getString(R.string.favorites_group_en))
				&& !group.getString("name").equals(getString(R.string.favorites_group_ru))) {
			new DeleteGroupTask(mRequestQueue, Request.Method.POST,
					"https://api.journal-client.example:81/interface/xmlrpc", group).execute();
		}
	}

	/**
	 * Sends an editfriendgroups call whose "delete" array holds the group id. On success it
	 * removes the entry at the group's "position" from the friend list under "0", then refreshes
	 * and persists.
	 */
	class DeleteGroupTask extends VolleyAsyncTask {
		JSONObject group;

		public DeleteGroupTask(RequestQueue request_queue, int method,
				String url, JSONObject group) {
			super(getActivity(), request_queue, method, url);
			this.group = group;
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			try {
				VolleyRequest request = arrayRequest.get(position);
				request.getHeaders().put("Content-Type",
						"text/xml;charset=UTF-8");
				OAuth.getInstance().signVolleyRequest(request);

				XMLBodyRequest xmlBody = new XMLBodyRequest();
				xmlBody.setOauth(true);

				ArrayValue valueData = new ArrayValue();
				// The id goes in as an i4 array element.
				valueData.setData("i4", group.getInt("id"));
				String body = xmlBody.put("delete", valueData)
						.createXMLRequest("LJ.XMLRPC.editfriendgroups");

				request.setPostData(body);
			} catch (Exception e) {
				this.onErrorBeforeRun(queue, arrayRequest, position);
			}
			showProgressDialog(getString(R.string.loading), null);
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			XMLBodyResponse parse = new XMLBodyResponse();
			JSONObject jsonResult = null;
			try {
				jsonResult = parse.parseXMLResponse(result);
				// A fault is found by searching the serialized reply for "faultString". Code 336
				// gets a localized message, and any other fault shows the server's text.
				if (jsonResult.toString().contains("faultString")) {
					JSONObject fauString = jsonResult.getJSONObject("value");
					if (fauString.getInt("faultCode") == 336) {
						showAlertDialog(getResources().getString(
								R.string.account_not_validate));
					} else
						showAlertDialog(fauString.getString("faultString"));
				} else {
					// An empty value means success. Without "position" the local list stays as it
					// is until groups are next loaded.
					if (jsonResult.get("value").toString().equals("")) {
						if (group.has("position")) {

							int pos = group.getInt("position");
							adapter.getArrayList().getJSONObject("0")
									.getJSONArray("categories").remove(pos);
							adapter.notifyDataSetChanged();
							LJSharedPreference.setArrayGroup(getActivity(),
									adapter.getArrayList().toString());
						}
					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			hideProgressDialog();
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			error.getMessage();

			hideProgressDialog();
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			hideProgressDialog();
		}

	}

	/**
	 * Sends an editfriendgroups "set" struct keyed by the group id, holding name, sortorder and
	 * public. On success, a group with "position" replaces the entry at that index (an edit), and
	 * one without it is appended (a new group).
	 */
	class AddEditGroupTask extends VolleyAsyncTask {
		JSONObject group;

		public AddEditGroupTask(Context context, RequestQueue request_queue,
				int method, String url, JSONObject group) {
			super(context, request_queue, method, url);
			this.group = group;
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

			try {
				VolleyRequest request = arrayRequest.get(position);
				request.getHeaders().put("Content-Type",
						"text/xml;charset=UTF-8");
				OAuth.getInstance().signVolleyRequest(request);

				XMLBodyRequest xmlBody = new XMLBodyRequest();
				xmlBody.setOauth(true);

				StructValue structData = new StructValue();
				// The outer struct's member name is the group id, and the inner struct holds the
				// fields, each with its XML-RPC type.
				structData
						.setData(
								group.getInt("id"),
								new StructValue()
										.setData("name", "string",
												group.getString("name"))
										.setData("sortorder", "int",
												group.getInt("sortorder"))
										.setData("public", "boolean",
												group.getInt("public")));

				String body = xmlBody.put("set", structData).createXMLRequest(
						"LJ.XMLRPC.editfriendgroups");

				request.setPostData(body);
			} catch (Exception e) {
				this.onErrorBeforeRun(queue, arrayRequest, position);
			}
			showProgressDialog(getString(R.string.loading), null);

		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			XMLBodyResponse parse = new XMLBodyResponse();
			JSONObject jsonResult = null;
			try {
				jsonResult = parse.parseXMLResponse(result);
				jsonResult.toString();
				// Any non-empty value is treated as a failure and shows the user_is_valid string.
				if (jsonResult.get("value").toString().equals("")) {

					if (group.has("position")) {

						int pos = group.getInt("position");
						// "position" is removed before the group is stored in the list, so it is
						// not saved to preferences.
						group.remove("position");
						adapter.getArrayList().getJSONObject("0")
								.getJSONArray("categories").put(pos, group);
					} else {

						adapter.getArrayList().getJSONObject("0")
								.getJSONArray("categories").put(group);
					}
					JSONObject arrayGroup = adapter.getArrayList();
					LJSharedPreference.setArrayGroup(getActivity(),
							arrayGroup.toString());
					adapter.notifyDataSetChanged();
				}

				else {

					// show message
					showAlertDialog(getResources().getString(
							R.string.user_is_valid));

				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			hideProgressDialog();
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			error.getMessage();

			hideProgressDialog();
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			hideProgressDialog();
		}
	}

	public void refreshLeftMenu() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Clears local data first, so the token, header, feed and group reload all see the signed-out
	 * state. With stored groups now empty, loadingGroup takes its fetch path and runs only the
	 * categories GET.
	 */
	public void logOut() {
		clearLocalData(getActivity());
		final ImageView img_avatar = (ImageView) mRootView
				.findViewById(R.id.img_avatar);
		img_avatar.setImageResource(R.drawable.ic_launcher);
		OAuth.ACCESS_OAUTH_TOKEN = null;
		final Button bt_login = (Button) mRootView.findViewById(R.id.bt_login);
		bt_login.setText(getString(R.string.login));
		final TextView tv_name = (TextView) mRootView
				.findViewById(R.id.tv_name);
		// The header falls back to a fixed default name string, and the avatar to the launcher
		// icon.
		tv_name.setText(getString(R.string.livejournal));
		reloadFeedPage();
		loadingGroup();
	}

	/**
	 * Sets fixed key lists without checking which keys the stored object has, unlike loadingGroup.
	 * For example, signed in with country "ua" gives [0, 1, 2, 3, 4], and signed out elsewhere
	 * gives [1, 2, 4].
	 */
	public void refreshArrayIndex() {
		if (adapter != null) {
			if (LJSharedPreference.getCountry(getActivity()).equals("cyr")
					|| LJSharedPreference.getCountry(getActivity()).equals("ua")) {
				ArrayList<String> arrayIndex = new ArrayList<String>();
				if (LJSharedPreference.isLogin(getActivity())) {
					arrayIndex.add(0, "0");
					arrayIndex.add("1");
					arrayIndex.add("2");
					arrayIndex.add("3");
					arrayIndex.add("4");
					adapter.setArrayIndexGroups(arrayIndex);
					adapter.notifyDataSetChanged();
				} else {
					arrayIndex.add("1");
					arrayIndex.add("2");
					arrayIndex.add("3");
					arrayIndex.add("4");
					adapter.setArrayIndexGroups(arrayIndex);
					adapter.notifyDataSetChanged();
				}
			} else {
				ArrayList<String> arrayIndex = new ArrayList<String>();
				if (LJSharedPreference.isLogin(getActivity())) {
					arrayIndex.add("0");
					arrayIndex.add("1");
					arrayIndex.add("2");
					arrayIndex.add("4");
					adapter.setArrayIndexGroups(arrayIndex);
					adapter.notifyDataSetChanged();
				} else {
					arrayIndex.add("1");
					arrayIndex.add("2");
					arrayIndex.add("4");
					adapter.setArrayIndexGroups(arrayIndex);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Casts to MainActivity, so it throws under any other host.
	 */
	private void reloadFeedPage() {
		((MainActivity) getActivity()).loadFeedDefault();
	}

	/**
	 * Static, so any Context can reset the session. The friend-page sync time and the saved
	 * language are left as they are.
	 */
	public static void clearLocalData(Context context) {
		LJSharedPreference.setIsLogin(context, false);
		LJSharedPreference.setAccessToken(context, "");
		LJSharedPreference.setDraftPost(context, "");
		LJSharedPreference.setDraftMessage(context, "");
		LJSharedPreference.setArrayGroup(context, "");
		LJSharedPreference.setFavoriteGroup(context, "");
		LJSharedPreference.setTempFriends(context, "");
		LJSharedPreference.setTempGroup(context, "");
		LJSharedPreference.setUserInfo(context, "");
		LJSharedPreference.setDraftMessage(context, "");
		LJSharedPreference.setTotalLastFriendFeed(context, 0);
	}

	/**
	 * Asks the friends-page call for only a count of entries since the last sync. It adds that
	 * count to the stored total, moves the sync mark to now, and refreshes the adapter so the new
	 * total shows.
	 */
	public class LoadingTotalNewFriendsFeed extends VolleyAsyncTask {
		public LoadingTotalNewFriendsFeed(BaseFragment fragment,
				RequestQueue request_queue, int method, String url) {
			super(fragment, request_queue, method, url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			VolleyRequest request = arrayRequest.get(position);
			try {
				request.getHeaders().put("Content-Type",
						"text/xml;charset=UTF-8");
				OAuth.getInstance().createHeaderSignRequest(
						"https://api.journal-client.example:81/interface/xmlrpc", "POST");
				OAuth.getInstance().signVolleyRequest(request);

				XMLBodyRequest xmlBody = new XMLBodyRequest();
				xmlBody.setOauth(true);
				xmlBody.put("only_count", "boolean", 1);
				xmlBody.put("lastsync", "string",
						LJSharedPreference.getLastSyncFriendPage(getActivity()));
				String body = xmlBody
						.createXMLRequest("LJ.XMLRPC.getfriendspage");
				request.setPostData(body);
				// The flag is raised only after the body is built. If building throws, it stays
				// false and a later open retries.
				isLoadingTotalFriendFeed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			try {
				XMLBodyResponse parse = new XMLBodyResponse();
				JSONObject jsonResult = parse.parseXMLResponse(result);
				if (jsonResult.getJSONObject("value") != null) {
					int count = jsonResult.getJSONObject("value").getInt(
							"count");
					int total = LJSharedPreference
							.getTotalLastFriendFeed(getActivity());
					// The count accumulates. For example, a stored total of 3 and a reply count of
					// 2 give 5, until clearLocalData resets it to 0.
					LJSharedPreference.setTotalLastFriendFeed(getActivity(),
							count + total);

					// Stored in whole seconds since the epoch, and sent as lastsync on the next
					// count request.
					LJSharedPreference.setLastSyncFriendPage(getActivity(),
							System.currentTimeMillis() / 1000);

					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Reset in finally, so a reply that fails to parse still allows the next request.
				isLoadingTotalFriendFeed = false;

			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			// Errors reset the flag too, so the next drawer open tries again.
			isLoadingTotalFriendFeed = false;
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			isLoadingTotalFriendFeed = false;
		}
	}
}
