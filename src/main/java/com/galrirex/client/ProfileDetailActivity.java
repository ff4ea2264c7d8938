/*
 * Shows one journal's profile screen: a header with a profile pager, a blurred avatar backdrop and
 * action buttons above a pull-to-refresh feed list, or, for communities and tag views, the feed
 * list alone. The identity arrives as JSON in the intent; when logged in without a user id, a
 * friends search by display name resolves it first. The profile fetch, friend-group edits and feed
 * pages run as Volley tasks whose callbacks write shared fields (profile, userInfo, isFavorite,
 * beforedate, isFirstTime, loadingMore) and update the views. Feed paging is cursor based: each
 * page stores its last item's time in beforedate, and reaching the list's end fetches the next
 * page when the last one was full. Buttons that need a login record pendingLoginRequest and open
 * the login screen, and notifyLogin replays that action, reloading the profile first when it is
 * missing.
 */
package com.galrirex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galrirex.client.adapter.FeedsAdapter;
import com.galrirex.client.adapter.FriendGroupAdapter;
import com.galrirex.client.adapter.ProfilePagerAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.StructValue;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.widget.CustomMuitiChoiceDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Activity whose fields are shared by the nested Volley tasks below; every task callback reads and
 * writes this instance's fields and views directly, so the order in which tasks finish decides
 * what the screen shows.
 */
public class ProfileDetailActivity extends BaseActivity{
	DisplayImageOptions options;

	ImageLoader imageLoader;

	/**
	 * Journal name used to fetch feed events and, unless preferredUsername is non-empty, sent as
	 * the friend name in group edits.
	 */
	String username;
	String preferredUsername;
	/**
	 * A value of 0 or less makes a logged-in start look the user up by name first; the friends,
	 * communities and favorite tabs do nothing while it is 0.
	 */
	int userId;
	String fullname;
	String userAvatar;
	/**
	 * A non-empty tag makes the screen feed-only, filters the feed by that tag and replaces the
	 * upper-cased full name as the action bar title.
	 */
	String tag;
	/**
	 * Sent as category_id in the JSON-RPC feed request; empty when the intent does not carry it.
	 */
	String categoryEditorial;
	boolean isCommunities;
	/**
	 * userInfo is the stored logged-in user's JSON, re-read from preferences in several places;
	 * profile is the viewed user's server response, whose lj_groupMask is rewritten after each
	 * successful friend edit so later edits start from the new mask.
	 */
	JSONObject userInfo, profile;
	
	FrameLayout empty_layout;
	TextView tv_no_comment, tv_no_community;
	ProfilePagerAdapter mProfilePagerAdapter;
	
	/**
	 * isFirstTime decides whether the next feed page replaces the list (true) or is appended
	 * (false); loadingMore is true only when the last page came back full.
	 */
	boolean isAddComment = false, isFirstTime = true, isMyProfile = false, loadingMore = false;
	/**
	 * Paging cursor: the time of the last item already shown; empty means start from the newest
	 * entries.
	 */
	String beforedate = "";
	/**
	 * pageIndex only drives the scroll listener's reset; pageSize is compared with each page's
	 * length, so a page of exactly 10 items allows another fetch and 7 items stops paging.
	 */
	int pageIndex = 1, pageSize = 10;
	
	/**
	 * Mirrors the favorite icon; chooses whether the favorite button (and a replayed login request
	 * 1) adds or removes the favorite group.
	 */
	private boolean isFavorite;
	
	PullToRefreshListView lv_profile;
	FeedsAdapter mfeedAdapter;
	
	View headerView;
	ImageView addFavoriteGroupButton, addGroupButton, messageButton, img_bg_avatar, img_circle_info, img_circle_more_info;
	RelativeLayout lay_tab_favorite, lay_tab_friend, lay_tab_communities, lay_bg_avatar;
	ViewPager mViewPager;
	
	/**
	 * 1 together with a non-empty tag selects the JSON-RPC discovery feed; any other value uses
	 * the XML-RPC journal feed. The name lookup sets it to 10.
	 */
	int type = 0;
	/**
	 * Starts true and turns false only when the stored user info has is_validated equal to 0; when
	 * false the action buttons and another user's tabs show an alert instead of acting.
	 */
	private boolean isValidated = true;
	/** The button (1 favourite, 2 friend groups, 3 message) that asked this screen for a login, replayed after it. */
	private int pendingLoginRequest = 0;
	
	/**
	 * Opens the profile described by the JSON in data and adds isMyProfile by comparing the stored
	 * login's "userid" with data's "userId"; missing or unparsable stored info gives false. The
	 * screen is started for result with CONSTANT_COMMENT.
	 */
	public static void showAnotherProfile(final BaseActivity mContext, final String data){
		Intent intent = new Intent(mContext, ProfileDetailActivity.class);
		JSONObject object = new JSONObject(data);
		String userInfodata = LJSharedPreference.getUserInfo(mContext);
		LJLog.log("showAnotherProfile:UserProfile", userInfodata);
		if(!Utils.isStringEmpty(userInfodata)){
		    try{
		        JSONObject myObj = new JSONObject(userInfodata);
		        int myUserId = myObj.getInt("userid");
		        if(myUserId == object.getInt("userId")){
		            object.put("isMyProfile", true);
		        }else{
		            object.put("isMyProfile", false);
		        }
		    }catch(Exception e){
		        object.put("isMyProfile", false);
		    }
		}else{
		    object.put("isMyProfile", false);
		}
		intent.putExtra("data", object.toString());
		LJLog.log("showAnotherProfile", object.toString());
		mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}
	
	/**
	 * Marks the profile as the user's own without comparing ids; callers must pass the logged-in
	 * user's data.
	 */
	public static void showMyProfile(final BaseActivity mContext, final String data){
	    Intent intent = new Intent(mContext, ProfileDetailActivity.class);
	    JSONObject object = new JSONObject(data);
	    object.put("isMyProfile", true);
	    intent.putExtra("data", object.toString());
	    LJLog.log("showMyProfile", object.toString());
	    mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_detail);
		
		// The JSON must hold userId, userName, fullName, userAvatar, isMyProfile, isCommunities
		// and tag; preferredUsername, feedType and categoryEditorial are optional and default to
		// unset, 0 and empty.
		String data = getIntent().getStringExtra("data");
		JSONObject objectProfile = null;
		if(data != null && data.length() > 0){
		    objectProfile = new JSONObject(data);
			userId = objectProfile.getInt("userId");
            username = objectProfile.getString("userName");
            fullname = objectProfile.getString("fullName");
            if(objectProfile.has("preferredUsername")){
            	preferredUsername = objectProfile.getString("preferredUsername");
            }
            userAvatar = objectProfile.getString("userAvatar");
            isMyProfile = objectProfile.getBoolean("isMyProfile");
            isCommunities = objectProfile.getBoolean("isCommunities");
            tag = objectProfile.getString("tag");
            type = objectProfile.has("feedType") ? objectProfile.getInt("feedType") : 0;
            categoryEditorial = objectProfile.has("categoryEditorial") ? objectProfile.getString("categoryEditorial") : "";
		}
		
		// With no tag the title is the full name upper-cased, so fullName must be present whenever
		// tag is empty.
		if(Utils.isStringEmpty(tag)){
			getSupportActionBar().setTitle(fullname.toUpperCase());
		}else{
			getSupportActionBar().setTitle(tag);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        lv_profile = (PullToRefreshListView)findViewById(R.id.lv_profile);
        empty_layout = (FrameLayout)findViewById(R.id.empty_layout);
		tv_no_comment = (TextView)findViewById(R.id.tv_no_comment);
		tv_no_community = (TextView)findViewById(R.id.tv_no_community);
		// Three start paths: logged in with a positive id loads directly, logged in without one
		// resolves the id by name first, and logged out loads from the intent whatever its id.
		if(LJSharedPreference.isLogin(this)){
			if(userId > 0){
				if(data != null && data.length() > 0){
					if(objectProfile != null){
						loadDataProfile(objectProfile);
					}
				}
			}else{
				// Queries the logged-in user's friends filtered by displayName equal to username,
				// at most 30 entries; GetUserInfoAsyncTask turns the answer into a profile object
				// and calls loadDataProfile.
				String urlRequest = "https://api.example:81/os/1.0/rest/people/@me/@friends?filterBy=displayName&filterOp=equals&filterValue=" + username + "&startIndex=0&count=30";
				Utils.log("URL", urlRequest);
				new GetUserInfoAsyncTask(this, mRequestQueue, Method.GET, urlRequest).execute();
			}
		}else{
			if(data != null && data.length() > 0){
				if(objectProfile != null){
					loadDataProfile(objectProfile);
				}
			}
		}
	}
	
	/**
	 * Builds the screen for the given profile JSON: personal profiles get the header and pager,
	 * while communities and tag views get only the feed list.
	 */
	private void loadDataProfile(JSONObject objectProfile){
		if(!isCommunities && Utils.isStringEmpty(tag)){
	        initialControl();
			if(LJSharedPreference.isLogin(this)){
				userInfo = new JSONObject(LJSharedPreference.getUserInfo(getApplicationContext()));
				// is_validated 0 disables the action buttons; any other value keeps isValidated
				// true.
				if(userInfo.has("is_validated")){
					isValidated = (userInfo.getInt("is_validated")) == 0 ? false : true;
				}
				LJLog.log("MyProfileInfo", userInfo.toString());
				// The header is not attached here; LoadUserProfileTask's callback attaches it and
				// starts the first feed fetch once the profile answer or an error arrives.
				String urlRequest = "https://api.example:81/os/1.0/rest/people/" + userId + "/@self";
				new LoadUserProfileTask(this, mRequestQueue, Method.GET, urlRequest).execute(false);
			}else{
				// Logged out there is no server profile, so the pager is filled from the intent
				// JSON and the avatar header and first feed page load immediately.
				mProfilePagerAdapter = new ProfilePagerAdapter(ProfileDetailActivity.this, objectProfile);
		        mProfilePagerAdapter.setCallBack(mOnProfileInfo);
				
				mViewPager.setAdapter(mProfilePagerAdapter);
				mViewPager.setOnPageChangeListener(mOnChangeListener);
				excuteGetData(0);
				loadProfileAvatar();
			}
			// Both branches give the list a fresh empty FeedsAdapter plus the same scroll and
			// pull-to-refresh listeners, so paging and refresh behave the same with or without the
			// header.
			mfeedAdapter=new FeedsAdapter(ProfileDetailActivity.this, new JSONArray());
			lv_profile.setAdapter(mfeedAdapter);
			lv_profile.setOnScrollListener(mOnScrollListener);
			lv_profile.setOnRefreshListener(onPullToRefresh);
		}else{
			mfeedAdapter=new FeedsAdapter(ProfileDetailActivity.this, new JSONArray());
			lv_profile.setAdapter(mfeedAdapter);
			lv_profile.setOnScrollListener(mOnScrollListener);
			lv_profile.setOnRefreshListener(onPullToRefresh);
			// Feed-only screens fetch the first page right away; no header is inflated, so header
			// fields stay null on this path.
			excuteGetData(0);
		}
	}
	
	/**
	 * Creates the image options and inflates the header with its buttons, but does not add the
	 * header to the list; loadProfileAvatar does that.
	 */
	private void initialControl(){
		imageLoader = ImageLoader.getInstance();
		// Empty or failed avatar URLs fall back to the default avatar drawable; RGB_565 stores two
		// bytes per pixel instead of four, which is enough for a backdrop that is shrunk and
		// stretched.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.img_avatar)
		.showImageOnFail(R.drawable.img_avatar)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();

		LayoutInflater mInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		headerView = mInflater.inflate(R.layout.view_header_profile, null);
		img_circle_info = (ImageView)headerView.findViewById(R.id.img_circle_info);
		img_circle_more_info = (ImageView)headerView.findViewById(R.id.img_circle_more_info);
		img_bg_avatar = (ImageView)headerView.findViewById(R.id.img_bg_avatar);
		mViewPager = (ViewPager)headerView.findViewById(R.id.view_pager);
        lay_tab_friend = (RelativeLayout)headerView.findViewById(R.id.lay_tab_friend);
        lay_tab_friend.setOnClickListener(onTabFriendClick);
        lay_tab_communities = (RelativeLayout)headerView.findViewById(R.id.lay_tab_communities);
        lay_tab_communities.setOnClickListener(onTabCommunitiesClick);
        addFavoriteGroupButton = (ImageView)headerView.findViewById(R.id.img_favorite_profile);
		addGroupButton = (ImageView)headerView.findViewById(R.id.img_friend_profile);
		messageButton = (ImageView)headerView.findViewById(R.id.img_message_profile);
        
        // On the user's own profile the favorite tab is wired and the three action buttons hidden;
        // on another profile the favorite tab and the view_device view are hidden instead.
        if(isMyProfile){
        	lay_tab_favorite = (RelativeLayout)headerView.findViewById(R.id.lay_tab_favorite);
            lay_tab_favorite.setOnClickListener(onTabFavoriteClick);
            addFavoriteGroupButton.setVisibility(View.GONE);
			addGroupButton.setVisibility(View.GONE);
			messageButton.setVisibility(View.GONE);
        }else{
        	headerView.findViewById(R.id.view_device).setVisibility(View.GONE);
        	((RelativeLayout) headerView.findViewById(R.id.lay_tab_favorite)).setVisibility(View.GONE);
        }
        
        
		lay_bg_avatar = (RelativeLayout)headerView.findViewById(R.id.lay_bg_avatar);
		Drawable mDrawable = getResources().getDrawable(R.drawable.img_bg_profile);
		// Drawable alpha runs from 0 to 255, so 80 draws the backdrop at about 31% opacity.
		mDrawable.setAlpha(80);
		// setBackground exists only from Jelly Bean on; older versions need the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			lay_bg_avatar.setBackgroundDrawable(mDrawable);
		else
			lay_bg_avatar.setBackground(mDrawable);
      //set button favorite
        addFavoriteGroupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logged in and validated toggles the favorite group based on isFavorite; logged
				// out opens login with request code 1.
				if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
					if(isValidated){
						if(!isFavorite){
							addFavorite();	
						}else{
							removeFavorite();
						}
					}else{
						showAlertDialog(getString(R.string.email_not_validated));
					}
				}else{
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					JSONObject data = new JSONObject();
					data.put("from", ProfileDetailActivity.class.getSimpleName());
					data.put("request", 1);
					intent.putExtra("data" , data.toString());
					// Remembered so notifyLogin replays this exact action; a login reported with a
					// different request code is ignored.
					pendingLoginRequest = 1;
					startActivity(intent);
				}
			}
		});
      //set button friend
        addGroupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the friend-group picker, or asks for a login with request code 2 that
				// notifyLogin will replay.
				if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
					if(isValidated){
						showDialogFriendGroup();
					}else{
						showAlertDialog(getString(R.string.email_not_validated));
					}
				}else{
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					JSONObject data = new JSONObject();
					data.put("from", ProfileDetailActivity.class.getSimpleName());
					data.put("request", 2);
					intent.putExtra("data" , data.toString());
					pendingLoginRequest = 2;
					startActivity(intent);
				}
			}
		});
      //set button message
        messageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a message to this user, or asks for a login with request code 3 that
				// notifyLogin will replay.
				if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
					if(isValidated){
						sentMessage();
					}else{
						showAlertDialog(getString(R.string.email_not_validated));
					}
				}else{
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					JSONObject data = new JSONObject();
					data.put("from", ProfileDetailActivity.class.getSimpleName());
					data.put("request", 3);
					intent.putExtra("data" , data.toString());
					pendingLoginRequest = 3;
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * reset params set to default
	 */
	private void resetParams(){
		// Returns paging to the first page: with an empty cursor the next fetch asks for the
		// newest entries and, with isFirstTime set, replaces the list instead of appending.
		beforedate = "";
		pageIndex = 1;
		isFirstTime = true;
		isAddComment = false;
		loadingMore = false;
	}
	
	private void loadProfileAvatar(){
        // Adds the header each time it runs, so callers run it once per screen; the login replay
        // path in LoadUserProfileTask returns before calling it again.
        lv_profile.getRefreshableView().addHeaderView(headerView);

        LJLog.log("img_bg_avatar",userAvatar);
        // Loads the avatar into the backdrop view and replaces it with a tiny copy that the view
        // then stretches, giving a blurred background.
        imageLoader.displayImage(userAvatar, img_bg_avatar, options, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Each scale factor reduces to 1/32: a 640-pixel-wide avatar gives (640/32)/640 =
                // 0.03125, so createBitmap yields a 20-pixel-wide bitmap.
                if(loadedImage != null){
                    float scaleWidth, scaleHeight;
                    int widthBitmap = 32, heightBitmap = 32;
                    scaleWidth = ((float)loadedImage.getWidth()/widthBitmap)/loadedImage.getWidth();
                    scaleHeight = ((float)loadedImage.getHeight()/heightBitmap)/loadedImage.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    Bitmap resizedBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, false);
                    ((ImageView)view).setImageBitmap(resizedBitmap);
                }else{
                    // With no bitmap the bundled large image is used instead and scaled by 1/28
                    // the same way.
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_livejournal_large);
                    float scaleWidth, scaleHeight;
                    int widthBitmap = 28, heightBitmap = 28;
                    scaleWidth = ((float)bm.getWidth()/widthBitmap)/bm.getWidth();
                    scaleHeight = ((float)bm.getHeight()/heightBitmap)/bm.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
                    ((ImageView)view).setImageBitmap(resizedBitmap);
                }
            }
        });
        
        // Looks up the same pager view the field already holds, from the same header.
        ViewPager mViewPager = (ViewPager)headerView.findViewById(R.id.view_pager);
        mViewPager.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                // A press at x greater than 0 lets the list take over the gesture; a press at x 0
                // or less keeps it in the pager; lifting always hands control back.
                case MotionEvent.ACTION_DOWN:
                    if(event.getX()>0){
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }else{
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                // ACTION_UP falls through to default, which only breaks.
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                default: break;
                }
                // Returning false leaves the event to the pager's own handling after adjusting the
                // parent's interception.
                return false;
            }
        });
    }
	/**
	 * call API get people info
	 */
	public class LoadUserProfileTask extends VolleyAsyncTask{   
		
		public LoadUserProfileTask(Context context, RequestQueue request_queue, int method, String url){
			super(context, request_queue, method, url );
		}
		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			// The request is signed only when logged in; loadDataProfile starts this task only in
			// that state, and notifyLogin only after a login.
			VolleyRequest request = arrayRequest.get(position);
			try{
				if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
					OAuth.getInstance().createHeaderSignRequest(request.getUrl(), "GET");
					OAuth.getInstance().signVolleyRequest(request);
				}
				// The friend-group button stays disabled until a profile answer has been applied,
				// so the picker cannot open with a null profile from this path.
				addGroupButton.setClickable(false);
		       
			}catch (Exception e) {
				e.printStackTrace();
			}
			Utils.log("URlRequestGetProfile", request.getUrl());
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
			try{
				if(result != null && !Utils.isStringEmpty(result)){
					Utils.log("ResponseGetProfile", result);
					profile = new JSONObject(result);
					// A response without status, or with a status other than ERROR, counts as
					// success; an ERROR response shows its error text.
					if(!profile.has("status") || (profile.has("status") && !profile.getString("status").equals("ERROR"))){
						Utils.log("ProfileDetail", profile.toString());
						// Logs every key and value of the profile and changes nothing.
						Iterator<String> keys = profile.keys();
						while(keys.hasNext()){
							String key = keys.next();
							Object value = profile.get(key);
							Utils.log("Key", key);
							Utils.log("Value", value.toString());
						}
						// The pager is rebuilt from the server profile, replacing any pager built
						// from the intent.
						mProfilePagerAdapter = new ProfilePagerAdapter(ProfileDetailActivity.this, profile);
				        mProfilePagerAdapter.setCallBack(mOnProfileInfo);
						
						mViewPager.setAdapter(mProfilePagerAdapter);
						mViewPager.setOnPageChangeListener(mOnChangeListener);
						// Sets both action icons and isFavorite from the fresh group mask before
						// the button is re-enabled.
						showFriendGroup();
						addGroupButton.setClickable(true);
						//set picture_url
						if(profile.has("thumbnailUrl")){
							// The server thumbnail replaces the intent's avatar before
							// loadProfileAvatar draws it below.
							userAvatar=profile.get("thumbnailUrl").toString();
		                }
					}else{
						showAlertDialog(profile.getString("error"));
					}
				}else{
					Utils.log("ResponseGetProfile", "Empty");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// After a login replay the header and feed already exist from the logged-out path, so
			// the task runs the remembered action and returns without adding a second header or
			// reloading the feed.
			if(pendingLoginRequest > 0){
				int request = pendingLoginRequest;
				pendingLoginRequest = 0;
				runLoginRequest(request);
				return;
			}
			loadProfileAvatar();
			excuteGetData(0);
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
			if(error != null){
				Utils.showToast(ProfileDetailActivity.this, error.getMessage());
				Utils.log("Error", error.getMessage());
			}
			// On a failed replay the pending action is dropped rather than run against a missing
			// profile.
			if(pendingLoginRequest > 0){
				pendingLoginRequest = 0;
				return;
			}
			// Without a profile the screen still gets its header and first feed page.
			loadProfileAvatar();
			excuteGetData(0);
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			Utils.showToast(ProfileDetailActivity.this, "onErrorBeforeRun");
			if(pendingLoginRequest > 0){
				pendingLoginRequest = 0;
				return;
			}
			// Same fallback as onErrorExecute when the request could not start.
			loadProfileAvatar();
			excuteGetData(0);
		}
		
	}
	
	/**
	 * look up the user id and avatar by user name, then load the profile
	 */
	private class GetUserInfoAsyncTask extends VolleyAsyncTask{
		
		public GetUserInfoAsyncTask(Context context, RequestQueue request_queue, int method, String url){
			super(context, request_queue, method, url);
		}
		
		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
				// Signed only when logged in; onCreate starts this task only in that state.
				OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
			}
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
			LJLog.log("XMLResponseUserPic", result);
			try{
				String defaultPicUrl = "";
				int userId = 0;
				// Starts with id 0 and an empty picture URL; an empty or id-less result leaves
				// both, and loadDataProfile then proceeds with id 0.
				if(result != null && !Utils.isStringEmpty(result)){
					JSONObject data = new JSONObject(result);
					if(data.has("thumbnailUrl")){
						defaultPicUrl = data.getString("thumbnailUrl");
						if(!Utils.isStringEmpty(defaultPicUrl)){
							// the user id is the last path segment of the picture url
							int index = defaultPicUrl.lastIndexOf("/") + 1;
							// For a picture URL ending in "/1234", index points just after the
							// last slash and the tail parses to 1234; a non-numeric tail throws
							// and is caught below.
							userId = Integer.parseInt(defaultPicUrl.substring(index));
						}else if(data.has("id") && !Utils.isStringEmpty(data.getString("id"))){
							// Without a picture URL the id's second colon-separated part is used,
							// so an id of "x:77" gives 77.
							userId = Integer.parseInt(data.getString("id").split(":")[1]);
						}
					}else if(data.has("id") && !Utils.isStringEmpty(data.getString("id"))){
						// Same id fallback when the result has no thumbnailUrl key at all.
						userId = Integer.parseInt(data.getString("id").split(":")[1]);
					}
				}
				// The lookup result overwrites the identity fields, clears tag and sets type 10,
				// so loadDataProfile takes the header path unless the screen is for a community.
				userAvatar = defaultPicUrl;
				ProfileDetailActivity.this.userId = userId;
				tag = "";
				fullname = username;
				type = 10;
				JSONObject objectProfile = new JSONObject();
				objectProfile.put("userId", userId);
				objectProfile.put("userName", username);
				objectProfile.put("fullName", fullname);
				objectProfile.put("userAvatar", userAvatar);
				objectProfile.put("isCommunities", isCommunities);
				objectProfile.put("tag", tag);
				objectProfile.put("feedType", type);
				// The rebuilt object carries every key loadDataProfile's pager path reads from the
				// intent JSON.
				loadDataProfile(objectProfile);
			}catch(Exception e){
				e.printStackTrace();
				((ProgressBar)findViewById(R.id.pb_loading_data)).setVisibility(View.GONE);
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
			if(error != null){
				Utils.showToast(ProfileDetailActivity.this, error.getMessage());
			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			Utils.showToast(ProfileDetailActivity.this, "onErrorBeforeRun");
		}
	}
	
	/**
	 * show dialog select group friend to add or remove friend
	 */
	private void showDialogFriendGroup(){
		try{
			// Does nothing until a profile has been loaded, because the current group membership
			// comes from its lj_groupMask.
			if(profile != null){
				userInfo = new JSONObject(LJSharedPreference.getUserInfo(getApplicationContext()));
				JSONArray groups = userInfo.getJSONArray("friendgroups");
				// The mask is parsed as a long here but as an int in showFriendGroup, addFavorite
				// and removeFavorite.
				long lj_groupMask = Long.parseLong(profile.getString("lj_groupMask"));
				LJLog.log("lj_groupMask", ""+lj_groupMask);
					final ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
					final ArrayList<JSONObject> array = new ArrayList<JSONObject>();
					// Each of the user's own groups is marked checked when its id is among the ids
					// Utils.getGroupMask extracts from the viewed user's mask; the dialog starts
					// from these marks.
					for(int i = 0; i < groups.length(); i++){
						JSONObject json = groups.getJSONObject(i);
						if(groupMask.contains(groups.getJSONObject(i).getInt("id"))){
							json.put("checked", true);
						}else{
							json.put("checked", false);
						}
						array.add(json);
						LJLog.log("groupMask", ""+json.getString("id")+" : "+json.getInt("id"));
					}
					final CustomMuitiChoiceDialog dialog = new CustomMuitiChoiceDialog(this, array);
					final FriendGroupAdapter adapter = new FriendGroupAdapter(this, array);
					dialog.setAdapter(adapter);
					dialog.setTitle(getResources().getString(R.string.friend_group_dialog));
					dialog.show();
					
					dialog.bt_cancel.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// OK sends the adapter's checked groups to addFriendGroup; cancel just closes,
					// so nothing is sent.
					dialog.bt_ok.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ArrayList<JSONObject> result = adapter.getCheckedList();
							addFriendGroup(result);
							dialog.dismiss();
						}
					});
			}
		}catch(Exception e){
			LJLog.log(e);
		}
	}
	
	/**
	 * go to Send message activity
	 */
	private void sentMessage(){
		// Needs both the server profile and the stored user info; otherwise it only logs.
		if(profile != null && userInfo != null){
			Utils.log("PROFILE_INFO",profile.toString());
			Intent intent = new Intent(getApplicationContext(), SendMessageActivity.class);
			JSONObject data = new JSONObject();
			data.put("from", username);
			String name = "";
            // The display name falls back from displayName to userName and then to an empty
            // string.
            if(profile.has("displayName")){
            	name = profile.getString("displayName");
            }else if(profile.has("userName")){
            	name = profile.getString("userName");
            }
	        data.put("display_name", name);
	        // lj_accountType must be in the profile; a missing key stops the method before the
	        // message screen opens.
	        data.put("user_type", profile.getString("lj_accountType"));
	        data.put("subject", "");
	        intent.putExtra("data", data.toString());
	        startActivity(intent);
		}else{
			Utils.log("PROFILE_INFO", "NULL");
		}
	}
	
	/**
	 * check show 2 button add friend group , add favorite
	 */
	private void showFriendGroup(){
		try {
			if(profile!= null){
				// Reads the viewed user's group mask to set the two action icons and isFavorite.
				int lj_groupMask = Integer.parseInt(profile.getString("lj_groupMask"));
				LJLog.log("lj_groupMask", ""+lj_groupMask);
				
				// A mask of 0 or 1 shows both icons inactive and marks the user as not a favorite.
				if(lj_groupMask == 0 || lj_groupMask == 1){
					addFavoriteGroupButton.setImageResource(R.drawable.img_favorite_profile);
					addGroupButton.setImageResource(R.drawable.img_friend_profile);
					isFavorite = false;
					
				}else{
					ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
					// The stored favorite group must parse and hold an id; a failure is logged and
					// leaves the icons as they were.
					JSONObject jsonFavorite = new JSONObject(LJSharedPreference.getFavoriteGroup(getApplicationContext()));
					int favoriteID = jsonFavorite.getInt("id");
					// Any other mask lights the friend icon; the favorite icon lights only when
					// the favorite group's id is among the mask's ids.
					if(jsonFavorite != null && groupMask.contains(favoriteID)){
						addGroupButton.setImageResource(R.drawable.img_friend_profile_active);
						addFavoriteGroupButton.setImageResource(R.drawable.img_favorite_profile_active);
						isFavorite = true;
					}else{
						addGroupButton.setImageResource(R.drawable.img_friend_profile_active);
						isFavorite = false;
						
					}
					
				}
			}
		} catch (Exception e) {
			LJLog.log(e);
		}
	}
	
	private void addFriendGroup(final ArrayList<JSONObject> result){
		try {
			// Builds the new mask from the checked groups and records whether the favorite group
			// is among them.
			int groupIDMark = 0;
			boolean hasFavorite = false;
			int favoriteID = new JSONObject(LJSharedPreference.getFavoriteGroup(getApplicationContext())).getInt("id");
			int size = result.size();
			if(size > 0){
				for(int i = 0; i < result.size(); i++){
					int id = result.get(i).getInt("id");
					// Each checked id contributes Utils.changeGroupMask(id), and the sum is sent
					// as the new mask.
					groupIDMark += Utils.changeGroupMask(id);
					if(favoriteID == id)
						hasFavorite = true;
				}
			}else{
				// With nothing checked the mask sent is Utils.changeGroupMask(0), which
				// EditFriendVolleyTask treats like an empty mask.
				groupIDMark = Utils.changeGroupMask(groupIDMark);
			}
			// hasFavorite is passed as the favorite flag: with it false, a reply for an empty mask
			// resets the icons; with it true, the reply lights the favorite icon.
			new EditFriendVolleyTask(ProfileDetailActivity.this, mRequestQueue, Method.POST, "https://api.example:81/interface/xmlrpc",groupIDMark,hasFavorite).execute(true);
		} catch (Exception e) {
			LJLog.log(e);
		}
	}
	
	private void addFavorite(){
		try {
			JSONObject jsonFavorite = new JSONObject(LJSharedPreference.getFavoriteGroup(getApplicationContext()));
			// The new mask starts from the favorite group's own value, and the value of each group
			// the user is already in is added to it.
			int favoriteOriginID = jsonFavorite.getInt("id");
			int favoriteId = Utils.changeGroupMask(favoriteOriginID);
			int lj_groupMask = Integer.parseInt(profile.getString("lj_groupMask"));
			LJLog.log("addFavorite", "MyfavoriteId : "+favoriteId+" - lj_groupMask: "+lj_groupMask);
			// A mask of 0 or less adds nothing more, so the user ends up only in the favorite
			// group.
			if(lj_groupMask <= 0){
			}else{
				ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
				for(int i = 0; i < groupMask.size(); i++){
					// The favorite group is not already among these ids, since this runs only
					// while isFavorite is false, so its value is never counted twice.
					favoriteId += Utils.changeGroupMask(groupMask.get(i));
				}
			}
			// The stored favorite group must still exist among the user's friend groups; otherwise
			// an alert is shown and nothing is sent.
			JSONArray groups = userInfo.getJSONArray("friendgroups");
			boolean hasFavoritegroup = false;
			for(int i = 0; i < groups.length(); i++){
				JSONObject json = groups.getJSONObject(i);
				if(favoriteOriginID == json.getInt("id")){
					hasFavoritegroup = true;
					break;
				}
			}
			if(jsonFavorite != null && hasFavoritegroup ){
				new EditFriendVolleyTask(ProfileDetailActivity.this, mRequestQueue, Method.POST, "https://api.example:81/interface/xmlrpc",favoriteId,true).execute(true);
			}else{
				showAlertDialog(getString(R.string.no_favorite));
			}
		} catch (Exception e) {
			LJLog.log(e);
		}
	}
	
	/**
	 * Sends the current mask minus the favorite group's value: if the current groups' values sum
	 * to S and the favorite's is F, the new mask is S − F.
	 */
	private void removeFavorite(){
		try {
			int favoriteId = Utils.changeGroupMask(new JSONObject(LJSharedPreference.getFavoriteGroup(getApplicationContext())).getInt("id"));
			int lj_groupMask = Integer.parseInt(profile.getString("lj_groupMask"));
			LJLog.log("removeFavorite", "MyfavoriteId : "+favoriteId+" - lj_groupMask: "+lj_groupMask);
			// Only runs with a positive mask; this is reached only while isFavorite is true, so
			// the favorite group is among the summed ids.
			if(lj_groupMask > 0){
				int groupId = 0;
				ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
				for(int i = 0; i < groupMask.size(); i++){
					int id = groupMask.get(i);
					LJLog.log("removeFavorite", "groupMask: "+id);
					groupId += Utils.changeGroupMask(id);
				}
				groupId = groupId - favoriteId;
				new EditFriendVolleyTask(ProfileDetailActivity.this, mRequestQueue, Method.POST, "https://api.example:81/interface/xmlrpc",groupId,false).execute(true);
			}
		} catch (Exception e) {
			LJLog.log(e);
		}
	}
	
	public class EditFriendVolleyTask extends VolleyAsyncTask{   
		
		/**
		 * groupID is the full new mask to send; favorite tells the reply handler whether the edit
		 * was meant to add the favorite group.
		 */
		private int groupID;
		private boolean favorite;
		public EditFriendVolleyTask(Context context, RequestQueue request_queue, int method, String url, int groupIDs, boolean favorite){
			super(context, request_queue, method, url );
			this.groupID = groupIDs;
			this.favorite = favorite;
		}
		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			try{
				VolleyRequest request = arrayRequest.get(position);
				// The body is XML-RPC, so the request is sent as text/xml in UTF-8 and always
				// signed.
				request.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
				OAuth.getInstance().signVolleyRequest(request);
				XMLBodyRequest xmlBody = new XMLBodyRequest();
				xmlBody.setOauth(true);
				StructValue structValue = new StructValue();
				LJLog.log("EditFriendVolleyTask", "param: "+groupID);

				// A non-empty preferredUsername is sent as the friend name in place of username.
				if(Utils.isStringEmpty(preferredUsername)){
					structValue.setData("username", "string", username);
				}else{
					structValue.setData("username", "string", preferredUsername);
				}
				structValue.setData("groupmask", "i4", groupID);
				
				ArrayValue valueData = new ArrayValue();
				valueData.setData(structValue);
				
				// The struct with the name and the i4 groupmask is wrapped in an array under "add"
				// and sent as the editfriends XML-RPC call.
				String body = xmlBody.put("add", valueData).createXMLRequest("LJ.XMLRPC.editfriends");
				LJLog.log("EditFriendVolleyTask", "body: "+body);
				request.setPostData(body);	
			}catch (Exception e) {
				LJLog.log(e);
			}
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
			LJLog.log("EditFriendVolleyTask", result);
			try {
				JSONObject json = XMLBodyResponse.parseXMLResponse(result);
				LJLog.log("EditFriendVolleyTask", "JSON: "+json.toString());
				// Success is a reply value with an "added" entry; a faultString is shown to the
				// user, and any other shape changes nothing.
				if(json.has("value")){
					json = json.getJSONObject("value");
					if(json.has("added")){
						LJLog.log("EditFriendVolleyTask", "groupID: "+groupID+ " - "+Utils.changeGroupMask(0));
						// A mask of 0 or Utils.changeGroupMask(0) means no group was chosen: a
						// plain edit resets both icons and stores mask 0, while a favorite add
						// reports that no favorite group exists.
						if(groupID == Utils.changeGroupMask(0) || groupID == 0){
							if(!favorite){
								addFavoriteGroupButton.setImageResource(R.drawable.img_favorite_profile);
								addGroupButton.setImageResource(R.drawable.img_friend_profile);
								isFavorite = false;
								profile.put("lj_groupMask", 0);
							}else{
								showAlertDialog(getString(R.string.no_favorite));
							}
						}else{
							// The stored favorite group must parse here too; a failure skips the
							// icon update after the edit has already gone through.
							int favoriteID = new JSONObject(LJSharedPreference.getFavoriteGroup(getApplicationContext())).getInt("id");
							if(!favorite){
								ArrayList<Integer> groupMask = Utils.getGroupMask(groupID);
								addGroupButton.setImageResource(R.drawable.img_friend_profile_active);
								// Storing the sent mask keeps later dialog marks, favorite adds
								// and removals in step with the server.
								profile.put("lj_groupMask", groupID);
								if(!groupMask.contains(favoriteID)){
									addFavoriteGroupButton.setImageResource(R.drawable.img_favorite_profile);
									isFavorite = false;
								}else{
									isFavorite = true;
									addFavoriteGroupButton.setImageResource(R.drawable.img_favorite_profile_active);
								}
							}else{
								// A favorite edit lights both icons without re-checking the mask,
								// since the mask was built to contain the favorite group.
								addFavoriteGroupButton.setImageResource(R.drawable.img_favorite_profile_active);
								addGroupButton.setImageResource(R.drawable.img_friend_profile_active);
								isFavorite = true;
								profile.put("lj_groupMask", groupID);
							}
						}
					}else if(json.has("faultString")){
						String faultString = json.getString("faultString");
						showAlertDialog(faultString);
					}
				}
			} catch (Exception e) {
				LJLog.log(e);
			}
		}

		/**
		 * Edit failures are ignored, so the icons and stored mask keep their previous state.
		 */
		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
		}
		
	}
	
	@Override
	public void notifyLogin(Object parameter) {
		// Called after a login; it acts only when the login came from this class with the same
		// request code as pendingLoginRequest, so taps that never set the pending code replay
		// nothing.
		super.notifyLogin(parameter);
		try{
			JSONObject json = new JSONObject((String)parameter);
			// only the profile screen whose button asked for this login acts on it
			if(json.has("from") && json.getString("from").equalsIgnoreCase(ProfileDetailActivity.class.getSimpleName())
					&& json.getInt("request") == pendingLoginRequest){
				int request = json.getInt("request");
				// Logged-out screens have no server profile yet, so the profile is fetched first
				// and its callback replays the pending action; pendingLoginRequest stays set until
				// then.
				if(profile == null || userInfo == null){
					userInfo = new JSONObject(LJSharedPreference.getUserInfo(getApplicationContext()));
					String urlRequest = "https://api.example:81/os/1.0/rest/people/" + userId + "/@self";
					new LoadUserProfileTask(this, mRequestQueue, Method.GET, urlRequest).execute(false);
				}else{
					// With a profile already present the pending code is cleared first and the
					// action runs at once.
					pendingLoginRequest = 0;
					runLoginRequest(request);
				}
			}
			
		}catch(Exception e){
			LJLog.log(e);
		}
	}
	
	/**
	 * Runs the action behind login request codes 1 to 3; any other code does nothing.
	 */
	private void runLoginRequest(int request){
		try{
			switch(request){
			case 1: if(!isFavorite){
						addFavorite();	
					} else{
						removeFavorite();
					}
					break;
			case 2: showDialogFriendGroup(); break;
			case 3: sentMessage(); break;
			}
		}catch(Exception e){
			LJLog.log(e);
		}
	}
	
	
	/**
	 * Pull-to-refresh resets the cursor and first-page flags, then reloads the first page, which
	 * replaces the list.
	 */
	private OnRefreshListener<ListView> onPullToRefresh = new OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			resetParams();
			excuteGetData(0);
		}
	};
	
	/**
	 * Back only finishes the screen; no result is set.
	 */
	private void back(){
			finish();
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results come from screens launched with CONSTANT_COMMENT or CONSTANT_POST; other request
		// codes are ignored.
		if(requestCode == Constants.CONSTANT_COMMENT){
	        if(resultCode == Activity.RESULT_OK){
	        	if(data != null && mfeedAdapter != null){
	        		// The result's action selects the update: "Delete Event" removes one post,
	        		// AddPostActivity's simple name triggers a refresh, and any other action
	        		// updates the comment count.
	        		if(data.getAction().equals("Delete Event")){
	        			long ditemid = data.getLongExtra("ditemid", -1);
	        			// A missing ditemid reads as -1 and removes nothing.
	        			if(ditemid > -1){
	        				mfeedAdapter.deletePost(ditemid);
	        			}
	        		}else if(data.getAction().equals(AddPostActivity.class.getSimpleName())){
	        			lv_profile.setRefreshing();
	        		}
	        		else{
	        			// A missing totalComment is passed on as -1.
	        			int totalComment = data.getIntExtra("totalComment", -1);
	        			mfeedAdapter.refreshCommentCount(totalComment);
	        		}
	        	}
	        }
	    }else if(requestCode == Constants.CONSTANT_POST){
    		// A successful new post refreshes the feed through the pull-to-refresh path.
    		if(resultCode == Activity.RESULT_OK){
    			lv_profile.setRefreshing();
    		}
    	}
	}
	
	/**
	 * page index scroll
	 */
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		// Blocks the next page fetch while a fetch is in flight; it is kept inside this listener,
		// separate from the activity's loadingMore flag.
		boolean loading = true;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// On the first page loading is held true, and it drops to false once the first fetch
			// has finished and isFirstTime is cleared.
			if(pageIndex == 1)
				loading = true ;
			if((!isFirstTime) && loading)
				loading = false ;
			// lastIndex equals totalItemCount only when the last row, including any header, is
			// visible.
			int lastIndex = firstVisibleItem + visibleItemCount ;
			// The next page is requested only when the end is visible, no fetch is pending and the
			// previous page was full; clearing loadingMore first stops repeated scroll events from
			// firing duplicate fetches.
			if(!loading && lastIndex == totalItemCount && loadingMore ){
				loadingMore = false ;
				pageIndex++ ;
				loading = true ;
				excuteGetData(1) ;
			}
		};
	};
	
	/**
	 * loadingType 0 is a first or refreshed page; 1 is a further page and shows the load-more
	 * indicator.
	 */
	private void excuteGetData(final int loadingType){
		// Discovery feeds (type 1 with a tag) go through the JSON-RPC endpoint; every other case
		// reads the journal's events through XML-RPC.
		if(type == 1 && !Utils.isStringEmpty(tag)){
			// The request id comes from Utils.generateRequestId with the OAuth time offset.
			long time = Utils.generateRequestId(OAuth.deltaTime);
			String tagEncode = "";
			try{
				// The tag is URL-encoded before it goes into the params; if encoding fails an
				// empty tag is sent.
				tagEncode = URLEncoder.encode(tag, "UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}
			JSONObject params = new JSONObject();
			params.put("category_id", categoryEditorial);
			params.put("tag", tagEncode);
			params.put("itemshow", pageSize);
			// beforedate holds the previous page's last timestamp, parsed as a long here; it is
			// left out on the first page.
			if(!Utils.isStringEmpty(beforedate))
				params.put("beforedate", Long.parseLong(beforedate));
			
			JSONObject request = new JSONObject();
			request.put("jsonrpc", "2.0");
			request.put("method", "discovery.get_feed");
			request.put("params", params);
			request.put("id", time);
			
			// The whole JSON-RPC request is appended as the request query parameter of a GET.
			String urlHttp = "https://api.example:81/__api/?request="+request.toString();
			new GetFeedDataAsyncTask(this, mRequestQueue, Method.GET, urlHttp, loadingType, categoryEditorial).execute();
		}else{
			new GetFeedDataByUserAsyncTask(this, mRequestQueue, Method.POST, "https://api.example:81/interface/xmlrpc", loadingType, username).execute();
		}
	}
	
	private class GetFeedDataByUserAsyncTask extends VolleyAsyncTask{
		/**
		 * typeLoading is the loadingType from excuteGetData; usejournalName is the journal whose
		 * events are requested.
		 */
		int typeLoading ;
		String usejournalName;
		public GetFeedDataByUserAsyncTask(Context context,
			RequestQueue request_queue, int method, String url, int typeLoading, String usejournalName) {
			super(context, request_queue, method, url);
			this.typeLoading = typeLoading ;
			this.usejournalName = usejournalName; 
		}
		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			// The full-screen loading view appears only for the first page of an empty list.
			if(isFirstTime && mfeedAdapter != null && mfeedAdapter.getCount() == 0){
				mfeedAdapter.setData(new JSONArray());
				((RelativeLayout)findViewById(R.id.lay_loading_data)).setVisibility(ProgressBar.VISIBLE);
			}
			if(typeLoading == 1){
				((RelativeLayout)findViewById(R.id.lay_loading_more)).setVisibility(ProgressBar.VISIBLE);
			}
			XMLBodyRequest request = new XMLBodyRequest();
			request.put("get_video_ids", "boolean", 1);
			request.put("get_users_info", "boolean", 1);
			request.put("journal", "string", usejournalName);
			request.put("get_polls", "boolean", 1);
			// Tag views select events by tag with a beforedate cursor; plain journals select
			// events before a time in descending order.
			if(!Utils.isStringEmpty(tag)){
				request.put("tags", "string", tag);
				request.put("selecttype", "string", "tag");
				request.put("itemshow", "i4", 10);
				if(!Utils.isStringEmpty(beforedate)){
					request.put("beforedate", "string", beforedate);
				}
			}else{
				request.put("selecttype", "string", "before");
				request.put("itemshow", "i4", 10);
				if(!Utils.isStringEmpty(beforedate)){
					request.put("before", "string", beforedate);
				}else{
					// Without a cursor the first page uses the current time plus 5000 ms, 5
					// seconds ahead, formatted in GMT, so the newest entries are included.
					int deltaTime = 5 * 1000;
					String date = Utils.convertDateToString(new Date(System.currentTimeMillis() + deltaTime), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT+00:00"));
					request.put("before", "string", date);
				}
				request.put("sort_order", "string", "desc");
			}
			// auth_method oauth is added only when logged in, though the request is signed in both
			// cases.
			if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
				request.put("auth_method", "string", "oauth");
			}
			OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
			String postData = request.createXMLRequest("LJ.XMLRPC.getevents");
			
			arrayRequest.get(position).setPostData(postData);
			Utils.log("XMLBodyRequest", postData);
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
			try {
				if(!Utils.isStringEmpty(result)){
					Utils.log("XMLBodyResponse", result);
					JSONObject responseParse = XMLBodyResponse.parseXMLResponse(result).getJSONObject("value");
					if(responseParse.has("events") && responseParse.get("events") instanceof JSONArray){

						JSONArray data = responseParse.getJSONArray("events");
						if(data.length() > 0){
							// A full page of pageSize items enables another fetch; a shorter page
							// ends paging until the next refresh.
							if(data.length() == pageSize){
								loadingMore = true;
							}else{
								loadingMore = false;
							}
							
							// The next cursor is the last event's eventtime for a personal tag
							// view and its logtime otherwise.
							if(!Utils.isStringEmpty(tag)){
								if(!isCommunities){
									beforedate = data.getJSONObject(data.length()-1).getString("eventtime");
								}else{
									beforedate = data.getJSONObject(data.length()-1).getString("logtime");
								}
							}else{
								beforedate = data.getJSONObject(data.length()-1).getString("logtime");
							}
							Utils.log("BeforeDateByUser", beforedate);
							if(isMyProfile){
								mfeedAdapter.setType(FeedsAdapter.MY_PROFILE);
							}else{
								mfeedAdapter.setType(FeedsAdapter.ANOTHER_PROFILE);
							}
							for(int i = 0; i < data.length(); i++){
								Utils.log("ItemFeedForProfileDetail["+i+"]", data.get(i).toString());
							}
							// The adapter gets the journal owner's id, name, avatar and community
							// flag, plus the logged-in user's id or -1 when logged out.
							JSONObject objectUser = new JSONObject();
							objectUser.put("userid", userId);
							objectUser.put("username", username);
							objectUser.put("userpic", userAvatar);
							objectUser.put("isCommunities", isCommunities);
							mfeedAdapter.setUser(objectUser);
							mfeedAdapter.setOwnerId(userId);
							if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
								userInfo = new JSONObject(LJSharedPreference.getUserInfo(ProfileDetailActivity.this));
								mfeedAdapter.setUserLoginId(Integer.parseInt(""+userInfo.get("userid")));
							}else{
								mfeedAdapter.setUserLoginId(-1);
							}
							// Feed options are shown only on the user's own profile.
							mfeedAdapter.setShowFeedOption(isMyProfile);
							// The first page replaces the adapter's data; later pages are
							// appended.
							if(isFirstTime){
								mfeedAdapter.setData(data);
							}else{
								mfeedAdapter.addData(data);
							}
						}else{
							LJLog.log("GetFeedDataByUserAsyncTask", "Data length = 0");
						}
					}else{
						LJLog.log("GetFeedDataByUserAsyncTask", "Data not a JSONArray");
					}
				}else{
					LJLog.log("GetFeedDataByUserAsyncTask", "Data Null or Empty");		
				}
			} catch (Exception e) {
				LJLog.log(e);
			}
			
			// Cleared even when the page failed or was empty, so the next fetch appends; the
			// loading views and refresh spinner are always reset and the empty label re-checked.
			if(isFirstTime)
				isFirstTime = false;
			((RelativeLayout)findViewById(R.id.lay_loading_data)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.lay_loading_more)).setVisibility(ProgressBar.GONE);
			lv_profile.onRefreshComplete();
			checkShowEmptyLabel();
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
			// Errors hide the loading views and end the refresh, and the empty label is
			// re-checked.
			Toast.makeText(ProfileDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			((RelativeLayout)findViewById(R.id.lay_loading_data)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.lay_loading_more)).setVisibility(ProgressBar.GONE);
			lv_profile.onRefreshComplete();
			checkShowEmptyLabel();
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			// If the request could not start, only the refresh spinner ends; the loading views are
			// left as they are.
			lv_profile.onRefreshComplete();
			checkShowEmptyLabel();
		}
	}
	
	private class GetFeedDataAsyncTask extends VolleyAsyncTask{
		int typeLoading;
		String category;
		@SuppressWarnings("deprecation")
		public GetFeedDataAsyncTask(Context context, RequestQueue request_queue, int method, String url, int typeLoading, String category) {
			super(context, request_queue, method, url);
			this.typeLoading = typeLoading;
			this.category = category;
			Utils.log("URLRequestGetFeedData", url);
		}
		
		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			// The first page of an empty list shows the pb_loading_data spinner.
			if(isFirstTime && mfeedAdapter.getCount() == 0){
				mfeedAdapter.setData(new JSONArray());
				((ProgressBar)findViewById(R.id.pb_loading_data)).setVisibility(ProgressBar.VISIBLE);
			}
			if(typeLoading == 1){
				((RelativeLayout)findViewById(R.id.lay_loading_more)).setVisibility(ProgressBar.VISIBLE);
			}
			
			// Signed only when logged in, as the discovery feed is also readable without a login.
			if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
				OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
			}
		}
		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
			try {
				if(!Utils.isStringEmpty(result)){
					Utils.log("StringResponseBody", result);
					// Items are read from result.items; a missing result object throws and its
					// message is shown as a toast.
					JSONObject responseParse = new JSONObject(result).getJSONObject("result");
					if(responseParse.has("items") && responseParse.get("items") instanceof JSONArray){
						
						JSONArray data = responseParse.getJSONArray("items");
						if(data.length() > 0){
							if(data.length() == pageSize){
								loadingMore = true;
							}else{
								loadingMore = false;
							}
							// Discovery items are shown in the editorial layout with the request's
							// category.
							mfeedAdapter.setType(FeedsAdapter.EDITORIAL_ALL);
							mfeedAdapter.setCategoryEditorial(category);
							// The next cursor is the last item's timestamp, which excuteGetData
							// later parses as a long.
							beforedate = data.getJSONObject(data.length()-1).getString("timestamp");
							if(isFirstTime){
								mfeedAdapter.setData(data);
							}else{
								mfeedAdapter.addData(data);
							}
						}else{
							LJLog.log("GetFeedDataAsyncTask", "Data length = 0");
						}
					}else{
						LJLog.log("GetFeedDataAsyncTask", "Data not a JSONArray");
					}
				}else{
					LJLog.log("GetFeedDataAsyncTask", "Data Null or Empty");
				}
			} catch (Exception e) {
				Utils.showToast(ProfileDetailActivity.this, e.getMessage());
				e.printStackTrace();
			}
			
			// As in the journal feed, the first-page flag is cleared even on failure and all
			// loading views are reset.
			if(isFirstTime)
				isFirstTime = false;
			((ProgressBar)findViewById(R.id.pb_loading_data)).setVisibility(ProgressBar.GONE);
			((RelativeLayout)findViewById(R.id.lay_loading_more)).setVisibility(ProgressBar.GONE);
			lv_profile.onRefreshComplete();
			checkShowEmptyLabel();
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
			if(error != null){
				Utils.showToast(ProfileDetailActivity.this, error.getMessage());
			}
			
			((ProgressBar)findViewById(R.id.pb_loading_data)).setVisibility(ProgressBar.GONE);
			((RelativeLayout)findViewById(R.id.lay_loading_more)).setVisibility(ProgressBar.GONE);
			lv_profile.onRefreshComplete();
			checkShowEmptyLabel();
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
			Utils.showToast(ProfileDetailActivity.this, "onErrorBeforeRun");
			
			lv_profile.onRefreshComplete();
			checkShowEmptyLabel();
		}
	}
	/**
	 * A null or empty adapter shows the empty layout with the communities text or the no-comment
	 * text, depending on isCommunities.
	 */
	private void checkShowEmptyLabel(){
		if(mfeedAdapter != null && mfeedAdapter.getCount() > 0){
			empty_layout.setVisibility(View.GONE);
		}else{
			empty_layout.setVisibility(View.VISIBLE);
			if(isCommunities){
				tv_no_community.setVisibility(View.VISIBLE);
				tv_no_comment.setVisibility(View.GONE);
			}else{
				tv_no_community.setVisibility(View.GONE);
				tv_no_comment.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * listener page selected change
	 */
	private OnPageChangeListener mOnChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			// Page 0 lights the first pin and darkens the second; any other page does the reverse.
			if(position == 0){
				img_circle_info.setImageResource(R.drawable.img_pin_light);
				img_circle_more_info.setImageResource(R.drawable.img_pin_dark);
			}else{
				img_circle_info.setImageResource(R.drawable.img_pin_dark);
				img_circle_more_info.setImageResource(R.drawable.img_pin_light);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int pos) {
		}
	};
	
	private OnClickListener onTabFriendClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
				// The user's own friends list opens without the validation check that other
				// profiles need.
				if(isMyProfile){
					goToFriendsTab();
				}else{
					if(isValidated){
						goToFriendsTab();
					}else{
						showAlertDialog(getString(R.string.email_not_validated));
					}
				}
			}else{
				// Asks for a login with request code 2 but leaves pendingLoginRequest untouched,
				// so no tab is reopened after the login.
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				JSONObject data = new JSONObject();
				data.put("from", ProfileDetailActivity.class.getSimpleName());
				data.put("request", 2);
				intent.putExtra("data" , data.toString());
				startActivity(intent);
			}
		}
	};
	
	private OnClickListener onTabCommunitiesClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
				// Same rules as the friends tab, opening the communities tab instead.
				if(isMyProfile){
					goToCommunitiesTab();
				}else{
					if(isValidated){
						goToCommunitiesTab();
					}else{
						showAlertDialog(getString(R.string.email_not_validated));
					}
				}
			}else{
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				JSONObject data = new JSONObject();
				data.put("from", ProfileDetailActivity.class.getSimpleName());
				data.put("request", 2);
				intent.putExtra("data" , data.toString());
				startActivity(intent);
			}
		}
	};
	
	private OnClickListener onTabFavoriteClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(LJSharedPreference.isLogin(ProfileDetailActivity.this)){
				// Only wired on the user's own profile, yet it still requires a validated account.
				if(isValidated){
					goToFavoriteTab();
				}else{
					showAlertDialog(getString(R.string.email_not_validated));
				}
				
			}else{
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				JSONObject data = new JSONObject();
				data.put("from", ProfileDetailActivity.class.getSimpleName());
				data.put("request", 2);
				intent.putExtra("data" , data.toString());
				startActivity(intent);
			}
		}
	};
	
	private ProfilePagerAdapter.OnProfileInfo mOnProfileInfo = new ProfilePagerAdapter.OnProfileInfo() {
        
        @Override
        public void onProfileInfoClick(String urlProfile) {
            // A null URL asks for a login; an empty URL does nothing.
            if(urlProfile != null){
                if(!Utils.isStringEmpty(urlProfile)){
                    if(!urlProfile.startsWith("http://") && !urlProfile.startsWith("https://"))
                        urlProfile = "http://" + urlProfile;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlProfile));
                        startActivity(intent);
                }
            }
            else{
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                JSONObject data = new JSONObject();
                data.put("from", ProfileDetailActivity.class.getSimpleName());
                data.put("request", 2);
                intent.putExtra("data" , data.toString());
                startActivity(intent);
            }
        }
    };
	
	/**
	 * go to search activity
	 */
	private void goToFriendsTab(){
		// Opens the search screen on tab 0 for this user; nothing happens while the id is still 0.
		if(userId != 0){
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			JSONObject data = new JSONObject();
			data.put("tab", 0);
			data.put("userid", ""+userId);
			data.put("username", username);
			intent.putExtra("data", data.toString());
			startActivity(intent);
		}
	}
	
	/**
	 * go to search activity, communities tab
	 */
	private void goToCommunitiesTab(){
		// Same as the friends tab, but on tab 3.
		if(userId != 0){
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			JSONObject data = new JSONObject();
			data.put("tab", 3);
			data.put("userid", ""+userId);
			data.put("username", username);
			intent.putExtra("data", data.toString());
			startActivity(intent);
		}
	}
	
	/**
	 * go to search activity with the favorite group
	 */
	private void goToFavoriteTab(){
		if(userId != 0){
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			JSONObject data = new JSONObject();
			data.put("tab", 0);
			data.put("userid", ""+userId);
			data.put("username", username);
			// Without a stored favorite group the search screen is not opened at all.
			if(!LJSharedPreference.getFavoriteGroup(getApplicationContext()).equals("")){
				JSONObject favoriteGroup = new JSONObject(LJSharedPreference.getFavoriteGroup(getApplicationContext()));
				data.put("favorite_group", favoriteGroup);
				intent.putExtra("data", data.toString());
				startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The add menu is shown for every profile; its handler decides between a new post and a
		// community post.
		getMenuInflater().inflate(R.menu.add_comment_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			// Logged-in users on a community screen get a new-post editor prefilled with the
			// community as journal; other screens open the plain add-post screen.
			case R.id.action_add:
				if(LJSharedPreference.isLogin(getApplicationContext())){
					if(!isCommunities){
						AddPostActivity.showAddPost(ProfileDetailActivity.this);
					}else{
						JSONObject data = new JSONObject();
						data.put("is_community", true);
						data.put("journalname", username);
						data.put("bodyFeed", "");
						data.put("subjectTitle", "");
						data.put("isAddNew", "show add");
						AddPostActivity.showEditPost(ProfileDetailActivity.this, data.toString());
					}
				}else{
					// This login request carries no request code, so it matches no pending button
					// and nothing is replayed after login.
					Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
					JSONObject data = new JSONObject();
					data.put("from", ProfileDetailActivity.class.getSimpleName());
					intentLogin.putExtra("data" , data.toString());
					startActivity(intentLogin);
				}
				break;
		}
		// Returns true for every item, including ones not handled in the switch.
		return true;
	}
	/**
	 * refresh feed
	 */
	public void refreshFeed(){
		// Shows the refreshing state; the list's refresh listener then resets paging and reloads
		// the first page.
		lv_profile.setRefreshing(true);
	}
	/**
	 * remove a deleted feed from the list
	 * @param ditemid
	 */
	public void deleteFeed(long ditemid){
		// Nothing happens before the feed adapter exists.
		if(mfeedAdapter != null){
			mfeedAdapter.deletePost(ditemid);
		}
	}
}
