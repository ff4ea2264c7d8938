/*
 * Shows a pull-to-refresh list of posts for one feed type (friends, top journals, top communities
 * or editorial), or the posts of one journal chosen from a "top users" dialog. Each load builds
 * either a JSON-RPC GET URL on HTTP_URL_BASE or an XML-RPC POST body, then runs it through a
 * VolleyAsyncTask subclass whose callbacks parse the reply into FeedsAdapter. Paging state
 * (pageIndex, pageForTopJournal, beforedate, loadingMore, isFirstTime, listPosterNotDisplay) is
 * reset before a fresh load, advanced by each parsed response and read by the scroll listener to
 * fetch the next page. The setters for feed type, category, country, what and type must run before
 * onCreateView, because excuteData reads them there. Top-user lists are cached in shared
 * preferences per what/country pair for 60 seconds and feed the tab dialog.
 */
package com.galrirex.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.adapter.FeedsAdapter;
import com.galrirex.client.adapter.UserDialogAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyParam;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.interfaces.FeedType;
import com.galrirex.client.interfaces.OnUserChangeListener;
import com.galrirex.client.model.TabModel;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.view.TabGroup;
import com.galrirex.client.widget.CustomUserDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class FeedsFragment extends BaseFragment implements OnUserChangeListener {

	/**
	 * Category id sent as category_id in every rating and editorial request; resetParams clears
	 * it, resetParamsWithoutCategory keeps it.
	 */
	String category;
	/**
	 * One of the FeedType constants; it picks the request shape in excuteData and the scroll
	 * listener, and the parsing branch in processingDataResponse.
	 */
	int feedType;
	String country;
	/**
	 * "users" selects the journal top-user caches and any other non-null value the community
	 * caches; null hides the tab bar and skips the top-user fetch.
	 */
	String what;
	String type;
	PullToRefreshListView lvFeed;
	FeedsAdapter mAdapter;
	LinearLayout lay_empty_view;

	TabGroup mTabGroup;
	ArrayList<TabModel> mItems;
	ViewGroup rootView;
	JSONObject listUser;

	boolean isFirstTime = true;
	boolean loadingMore = false;
	boolean showMultiPostFromTheSameAccount = true;

	/**
	 * Compared with the size of each parsed page: loadingMore stays true only when a page comes
	 * back exactly this long. excuteData raises it to 20 for the rating feeds.
	 */
	int pageSize = 10; // default: 10 post in a page
	/**
	 * Only read by the scroll listener, where the value 1 re-arms its local loading guard; each
	 * load-more adds one.
	 */
	int pageIndex = 1; // start with first page
	/**
	 * Page number sent to homepage.get_rating, starting at 0; processingDataResponse adds one
	 * after every non-empty rating page, so the next scroll asks for the following page.
	 */
	int pageForTopJournal = 0;
	int offset = 0;
	int ownerId = 0;
	int groupmask;

	/**
	 * Cursor for the next page: the last friends entry's logtime, the last editorial item's
	 * timestamp, or the last event's eventtime in single-journal mode. Empty means "start from the
	 * newest".
	 */
	String beforedate = "";
	String HTTP_URL_BASE = "https://api.example:81/__api/?";
	/**
	 * Username of the journal picked in the tab dialog; when non-null, scrolling and
	 * pull-to-refresh load that journal's events instead of the general feed.
	 */
	String nameToGetData = null;
	/**
	 * The dialog row for the chosen journal; processingDataUserResponse tags it with isCommunities
	 * and hands it to the adapter.
	 */
	JSONObject objectUser;
	/**
	 * Comma-separated journal ids already shown in the rating feeds, e.g. "5, 17". An item whose
	 * id equals one of these entries is skipped.
	 */
	String listPosterNotDisplay = "";

	/**
	 * True from onPreExecute until a feed task succeeds or fails; refreshFeeds uses it to defer a
	 * refresh instead of starting a second request.
	 */
	boolean isLoadingFeed = false;
	/**
	 * Set when refreshFeeds arrives during a load; the success callbacks of both feed tasks clear
	 * it and replay refreshFeeds once the current response is shown.
	 */
	boolean flagRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so GetUserAsyncTask can add its TODAY and ALLTIME arrays even if no tab was
		// clicked yet; onTabClick replaces it with the cached copy.
		listUser = new JSONObject();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_feeds,
				container, false);
		lay_empty_view = (LinearLayout) rootView.findViewById(R.id.lay_empty_view);
		
		// Read from preferences on each view creation; nothing else in this class reads it.
		showMultiPostFromTheSameAccount = LJSharedPreference
				.getShowMultiPostFromTheSameAccount(getActivity());

		// Needs rootView already inflated, because the tab group looks up tabs_layout inside it.
		initialTabGroup();
		lvFeed = (PullToRefreshListView) rootView.findViewById(R.id.lv_feeds);
		mAdapter = new FeedsAdapter(getActivity(), new JSONArray());
		lvFeed.setAdapter(mAdapter);
		lvFeed.setOnScrollListener(onScrollListener);
		lvFeed.setOnRefreshListener(onPullToRefresh);

		// ownerId stays 0 when logged out or when the stored user info cannot be parsed; the
		// friends branch passes it to the adapter.
		if (LJSharedPreference.isLogin(getActivity())) {
			try {
				JSONObject userInfo = new JSONObject(LJSharedPreference.getUserInfo(getActivity()));
				ownerId = Integer.parseInt(""+userInfo.get("userid"));
			} catch (Exception e) {	LJLog.log(e);}
		}

		// Starts the first page load; it uses the feed settings given through the setters, so they
		// must be set before the view is created.
		excuteData();
		
		TextView bt_search = (TextView) rootView.findViewById(R.id.bt_search);
		TextView bt_top_journal = (TextView) rootView.findViewById(R.id.bt_top_journal);
		TextView bt_top_community = (TextView) rootView.findViewById(R.id.bt_top_community);
		
		bt_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),SearchActivity.class);
				intent.putExtra("data", LJSharedPreference.getUserInfo(getActivity()));
				getActivity().startActivity(intent);
			}
		});
		
		bt_top_journal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Top journals are requested as sub-category 1 with no index and an empty name;
				// top communities below use 2 the same way.
				mCategorySelected.onSubCategorySelected(1, -1, "");
			}
		});
		
		bt_top_community.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCategorySelected.onSubCategorySelected(2, -1, "");	
			}
		});

		return rootView;
	}

	/**
	 * Load-more trigger: when the last row reaches the bottom of the list and the previous page
	 * came back full, it asks for the next page with the current cursor state.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		// Guard local to this listener; it is re-armed while pageIndex is 1 and released as soon
		// as the first response has been processed.
		boolean loading = true;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (pageIndex == 1) {
				loading = true;
			}

			// After the first response isFirstTime is false, so the guard is released on every
			// callback; loadingMore is what actually stops repeated requests.
			if (!isFirstTime) {
				if (loading) {
					loading = false;
				}
			}

			// Example: firstVisibleItem 5 plus visibleItemCount 5 gives 10; with totalItemCount 10
			// the bottom row is on screen.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if ((!loading)
					&& (lastInScreen == totalItemCount)
					&& loadingMore) {
				// Cleared before the request so further scroll callbacks cannot fire another load;
				// the response sets it again only if the new page is full.
				loadingMore = false;
				pageIndex++;
				loading = true;
				// General feed mode; the request shape depends on feedType and mirrors excuteData,
				// with the paging values advanced by the last response.
				if (nameToGetData == null) {
					String urlHttp = "";
					int methodRequest = Request.Method.GET;
					long time = Utils.generateRequestId(OAuth.deltaTime);
					JSONObject objectParams = new JSONObject();
					JSONObject objectRequest = new JSONObject();
					switch (feedType) {
					case FeedType.FRIEND_TOP:
						// The friends page has no URL parameters;
						// GetFeedDataAsyncTask.onPreExecute recognises this URL and builds the
						// XML-RPC body with the before cursor.
						urlHttp = "https://api.example:81/interface/xmlrpc";
						methodRequest = Request.Method.POST;
						break;
					case FeedType.JOURNAL_TOP:
					case FeedType.COMMUNITIES_TOP:
						objectParams.put("category_id", category);
						objectParams.put("country", country);
						objectParams.put("type", type);
						objectParams.put("full_text", 1);
						// pageForTopJournal was already advanced by the previous response, so this
						// asks for the next page.
						objectParams.put("page", pageForTopJournal);
						objectParams.put("pagesize", pageSize);

						objectRequest.put("jsonrpc", "2.0");
						objectRequest.put("method", "homepage.get_rating");
						objectRequest.put("params", objectParams);
						objectRequest.put("id", time);
						urlHttp = HTTP_URL_BASE + "request=" + objectRequest.toString();
						methodRequest = Request.Method.GET;
						break;
					case FeedType.EDITORIAL_TOP:
						objectParams.put("category_id", category);
						objectParams.put("full_text", 1);
						objectParams.put("itemshow", pageSize);
						// The editorial feed pages by timestamp: beforedate is the last item's
						// timestamp from the previous page.
						objectParams.put("beforedate", beforedate);
						
						objectRequest.put("jsonrpc", "2.0");
						objectRequest.put("method", "discovery.get_feed");
						objectRequest.put("params", objectParams);
						objectRequest.put("id", time);
						urlHttp = HTTP_URL_BASE + "request=" + objectRequest.toString();
						methodRequest = Request.Method.GET;
						break;
					}
					Utils.log("UrlHttpLoadingMore",urlHttp);
					// typeLoading 1 shows the "loading more" footer instead of the full-screen
					// spinner.
					new GetFeedDataAsyncTask(getActivity(), FeedsFragment.this,
							mRequestQueue, methodRequest, urlHttp, 1).execute();
				} else {
					// Single-journal mode; paging continues through the beforedate cursor that
					// processingDataUserResponse stored.
					new GetFeedDataByUserAsyncTask(getActivity(),
							FeedsFragment.this, mRequestQueue, Request.Method.POST,
							"https://api.example:81/interface/xmlrpc", 1, nameToGetData).execute();
				}
			}
		}
	};

	private PullToRefreshBase.OnRefreshListener<ListView> onPullToRefresh = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			TextView tv_message = (TextView) rootView
					.findViewById(R.id.tv_message);
			tv_message.setVisibility(View.GONE);
			// The category is kept so the refreshed feed stays in the same section; clearing
			// isFirstTime back to true makes the response replace the list.
			resetParamsWithoutCategory();
			if (nameToGetData == null)
				excuteData();
			else
				new GetFeedDataByUserAsyncTask(getActivity(),
						FeedsFragment.this, mRequestQueue, Request.Method.POST,
						"https://api.example:81/interface/xmlrpc", 0, nameToGetData).execute();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity supplies the callback used by the top-journal and top-community
			// buttons; any other host fails here with a ClassCastException.
			mCategorySelected = (NavigationDrawerFragment.OnCategorySelected) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the detached fragment does not keep a reference to its old activity.
		mCategorySelected = null;
	}

	/**
	 * Clears all paging state and also the category. Switching to or from a single journal uses
	 * resetParamsWithoutCategory instead.
	 */
	private void resetParams() {
		loadingMore = false;
		isFirstTime = true;
		pageIndex = 1;
		beforedate = "";
		category = "";
		offset = 0;
		pageSize = 10;
		pageForTopJournal = 0;
		listPosterNotDisplay = "";
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setCountry(String country){
		this.country = country;
	}

	public void setFeedType(int feedType) {
		this.feedType = feedType;
	}

	public void setWhat(String what) {
		this.what = what;
	}
	
	public void setGroupmask(int groupmask) {
		this.groupmask = groupmask;
	}

	public void refreshCommentCount(int totalComment) {
		if (mAdapter != null) mAdapter.refreshCommentCount(totalComment);
	}
	
	public void startActivityAddComment() {
		if (mAdapter != null) mAdapter.startActivityAddComment();
	}
	
	public void setType(String type){
		this.type = type;
		// TAG_REQUEST, inherited from BaseFragment, is made unique per rating type, e.g.
		// "FeedsFragment_" followed by the type.
		TAG_REQUEST = FeedsFragment.class.getSimpleName() + "_" + type;
	}

	public NavigationDrawerFragment.OnCategorySelected mCategorySelected;

	/**
	 * Loads a page of the general feed; the constructor receives the final URL and method, and
	 * onPreExecute adds the XML body and the signature just before the request is sent.
	 */
	private class GetFeedDataAsyncTask extends VolleyAsyncTask {

		int typeLoading;
		String url;

		public GetFeedDataAsyncTask(Context context, BaseFragment fragment,
									RequestQueue requestQueue, int method, String url, int typeLoading) {
			super(context, requestQueue, method, url);
			this.typeLoading = typeLoading;
			this.url = url;
			Utils.log("URLRequestGetFeedData", url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
								 ArrayList<VolleyRequest> arrayRequest, int position) {
			try {

				isLoadingFeed = true;
				// Only the friends feed uses this URL; its request body is XML-RPC and is built
				// here from the current cursor state.
				if (Utils.isStringsEquals(url, "https://api.example:81/interface/xmlrpc")) {

					XMLBodyRequest data = new XMLBodyRequest();

					data.put("get_video_ids", "boolean",1);
					data.put("get_users_info", "boolean",1);

					data.put("selecttype", "string", "lastn");
					data.put("get_polls", "boolean",1);

					if(groupmask>0){
						// groupmask is used as a bit position: 3 becomes 1<<3 = 8. A value of 0 or
						// less sends no group filter.
						data.put("groupmask", "i4",1<<groupmask);
					}

					// With a cursor, 11 items are asked for, and processingDataResponse drops
					// entry 0 whenever beforedate is non-empty, so a full page still counts as 10
					// and matches pageSize.
					if (!Utils.isStringEmpty(beforedate)) {
						data.put("before", "string", beforedate);
						data.put("itemshow", "i4", 10+1);
					} else {
						data.put("itemshow", "i4", 10);
					}
					// Logged-in users send auth_method oauth; the signing call below is made in
					// both cases.
					if (LJSharedPreference.isLogin(getActivity())) {
						data.put("auth_method", "string", "oauth");
					}

					String postData = data
							.createXMLRequest("LJ.XMLRPC.getfriendspage");
					arrayRequest.get(position).setPostData(postData);
					Utils.log("XMLBodyRequestGetFriendPage", postData);
				}
				// Signing comes after setPostData so the signed request already carries its body.
				OAuth.getInstance().signVolleyRequest(
						arrayRequest.get(position));
				// The spinner is shown only for the first load of an empty list; later pages use
				// the footer instead.
				if (isFirstTime && mAdapter.getCount() == 0) {
					mAdapter.setData(new JSONArray());
					ProgressBar pb_loading_data = (ProgressBar) rootView
							.findViewById(R.id.pb_loading_data);
					pb_loading_data.setVisibility(View.VISIBLE);
				}

				if (typeLoading == 1) {
					(rootView.findViewById(R.id.lay_loading_more))
							.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				LJLog.log(e);
			}

		}

		@Override
		public void onPostExecute(RequestQueue queue,
								  ArrayList<VolleyRequest> arrayRequest, int position,
								  String result) {

			// Parsing also ends the loading indicators, so they clear only after the list is
			// updated.
			processingDataResponse(result);
			isLoadingFeed = false;
			// A refresh requested during this load is replayed now that isLoadingFeed is false.
			if (flagRefresh) {
				flagRefresh = false;
				refreshFeeds();
			}

		}

		@Override
		public void onErrorExecute(RequestQueue queue,
								   ArrayList<VolleyRequest> arrayRequest, int position,
								   VolleyError error) {
			if (error != null && getActivity() != null) {
				Utils.showToast(getActivity(), error.getMessage());
			}
			// Hides the spinners and ends the pull-to-refresh animation, so the list does not stay
			// stuck in a loading state after a failure.
			clearLayoutWhenRequestComplete();
			isLoadingFeed = false;
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
									 ArrayList<VolleyRequest> arrayRequest, int position) {
			Utils.showToast(getActivity(), "On Error Before Run");
			clearLayoutWhenRequestComplete();
			isLoadingFeed = false;
		}
	}
	@Override
	public void onUserChange(String userName) {
	}

	/**
	 * 
	 * Init 2 Tab: Today, All Time
	 * 
	 * @return ArrayList
	 */
	private ArrayList<TabModel> initialTab() {
		ArrayList<TabModel> listTab = new ArrayList<TabModel>();
		// Two tabs, both of type 1: index 0 is Today and index 1 is All Time; onTabClick maps them
		// to the TODAY and ALLTIME keys.
		for (int i = 0; i < 2; i++) {
			TabModel model = new TabModel();
			if (i < 2) {
				model.setType(1);
				if (i == 0) {
					model.setValue(getString(R.string.tab_today));
				} else {
					model.setValue(getString(R.string.tab_alltime));
				}
			}
			listTab.add(model);
		}
		return listTab;
	}

	/**
	 * Clicking a tab opens a dialog of cached top users; picking one switches the list to that
	 * journal, and clicking the dialog title returns to the general feed.
	 */
	private void initialTabGroup() {
		mTabGroup = new TabGroup((LinearLayout) rootView
				.findViewById(R.id.tabs_layout));
		mItems = initialTab();
		mTabGroup.setItems(mItems);
		mTabGroup.setOnChangeListener(new TabGroup.OnChangeListener() {

			@Override
			public void onTabClick(View v, final int index) {
				try {
					if(index == 0 || index == 1){
					
					
					JSONArray dataUser;

					// The preference chosen from what and country matches the one excuteData reads
					// and GetUserAsyncTask writes; country values other than cyr and noncyr fall
					// to the Ukraine entries.
					if (what.equals("users")) {
						if (country.equals("cyr")) {
							listUser = new JSONObject(LJSharedPreference.getListUserCyrillic(getActivity()));			
						} else if (country.equals("noncyr")) {
							listUser = new JSONObject(LJSharedPreference.getListUserNoneCyrillic(getActivity()));
						} else {
							listUser = new JSONObject(LJSharedPreference.getListUserUkraine(getActivity()));
						}	
					} else {
						if (country.equals("cyr")) {
							listUser = new JSONObject(LJSharedPreference.getListUserCyrillicCommunity(getActivity()));
						} else if (country.equals("noncyr")) {
							listUser = new JSONObject(LJSharedPreference.getListUserNoneCyrillicCommunity(getActivity()));
						} else {
							listUser = new JSONObject(LJSharedPreference.getListUserUkraineCommunity(getActivity()));
						}
					}

					// If a list has not been fetched yet, its key is missing and the dialog opens
					// empty.
					if (index == 0) {
						if (listUser.has("TODAY")) {
							dataUser = listUser.getJSONArray("TODAY");
						} else {
							dataUser = new JSONArray();
						}
					} else {
						if (listUser.has("ALLTIME")) {
							dataUser = listUser.getJSONArray("ALLTIME");
						} else {
							dataUser = new JSONArray();
						}
					}

					final CustomUserDialog dialog = new CustomUserDialog(getActivity());
					UserDialogAdapter adapter = new UserDialogAdapter(getActivity(),dataUser);
					dialog.setAdapter(adapter);
					dialog.setCanceledOnTouchOutside(true);
					// Final copy so the click listener can look up the row picked by position.
					final JSONArray array = dataUser;
					dialog.setOnItemClick(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
												View view, int position, long id) {
							try {
								// The category is kept for the return to the general feed.
								resetParamsWithoutCategory();
								// Setting nameToGetData moves scrolling and pull-to-refresh into
								// single-journal mode.
								nameToGetData = array.getJSONObject(position).getString("username");
								objectUser = array.getJSONObject(position);
								// Cleared first so onPreExecute sees an empty adapter and shows
								// the full-screen spinner.
								mAdapter.setData(new JSONArray());
								new GetFeedDataByUserAsyncTask(getActivity(),
										FeedsFragment.this, mRequestQueue, Request.Method.POST,
										"https://api.example:81/interface/xmlrpc", 0, nameToGetData).execute();
								// The tab is highlighted only after a journal is chosen, not when
								// the dialog opens.
								mTabGroup.setItemIndex(index);
							} catch (Exception e) {
							         LJLog.log(e);
							}

							dialog.dismiss();

						}
					});

					dialog.setTitleOnClick(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							resetParamsWithoutCategory();
							// Back to general feed mode; the request below mirrors excuteData for
							// the rating and editorial feeds.
							nameToGetData = null;

							String urlHttp = "";
							long time = Utils.generateRequestId(OAuth.deltaTime);
							JSONObject objectParams = new JSONObject();
							JSONObject objectRequest = new JSONObject();
							
							switch (feedType) {
							case FeedType.JOURNAL_TOP:
							case FeedType.COMMUNITIES_TOP:
								// Matches the page size excuteData uses for the rating feeds, so a
								// full page of 20 keeps loadingMore true.
								pageSize = 20;
								objectParams.put("category_id", category);
								objectParams.put("country", country);
								objectParams.put("type", type);
								objectParams.put("full_text", 1);
								objectParams.put("page", pageForTopJournal);
								objectParams.put("pagesize", pageSize);

								objectRequest.put("jsonrpc", "2.0");
								objectRequest.put("method", "homepage.get_rating");
								objectRequest.put("params", objectParams);
								objectRequest.put("id", time);
								urlHttp = HTTP_URL_BASE + "request=" + objectRequest.toString();
								break;
								
							case FeedType.EDITORIAL_TOP:
								objectParams.put("category_id", category);
								objectParams.put("full_text", 1);
								objectParams.put("itemshow", pageSize);
								
								objectRequest.put("jsonrpc", "2.0");
								objectRequest.put("method", "discovery.get_feed");
								objectRequest.put("params", objectParams);
								objectRequest.put("id", time);
								urlHttp = HTTP_URL_BASE + "request=" + objectRequest.toString();
								break;
							}

							// Method 0 is Volley's GET.
							new GetFeedDataAsyncTask(getActivity(), FeedsFragment.this, mRequestQueue,
									0, urlHttp, 0).execute();
							
							mTabGroup.setItemIndex(index);
							dialog.dismiss();		
						}
					});
				  }
				} catch (Exception e) {
					 LJLog.log(e);
				}

			}
			@Override
			public void onChange(int index) {
			}
		});
	}

	/**
	 * Starts the first page of the general feed, then decides whether the top-user lists for the
	 * tab dialog must be fetched again or can be taken from the cache.
	 */
	private void excuteData() {
		String urlHttp = "";
		int methodRequest = Request.Method.GET;
		long time = Utils.generateRequestId(OAuth.deltaTime);
		JSONObject objectParams = new JSONObject();
		JSONObject objectRequest = new JSONObject();
		
		switch (feedType) {
		case FeedType.FRIEND_TOP:
			urlHttp = "https://api.example:81/interface/xmlrpc";
			methodRequest = Request.Method.POST;
			break;
		case FeedType.JOURNAL_TOP:
		case FeedType.COMMUNITIES_TOP:
			// Set before the params are built, so the request asks for 20 rows and
			// processingDataResponse compares the reply length with 20.
			pageSize = 20;
			objectParams.put("category_id", category);
			objectParams.put("country", country);
			objectParams.put("type", type);
			objectParams.put("full_text", 1);
			objectParams.put("page", pageForTopJournal);
			objectParams.put("pagesize", pageSize);

			objectRequest.put("jsonrpc", "2.0");
			objectRequest.put("method", "homepage.get_rating");
			objectRequest.put("params", objectParams);
			objectRequest.put("id", time);
			urlHttp = HTTP_URL_BASE + "request=" + objectRequest.toString();
			methodRequest = Request.Method.GET;
			break;
		case FeedType.EDITORIAL_TOP:
			objectParams.put("category_id", category);
			objectParams.put("full_text", 1);
			objectParams.put("itemshow", pageSize);
			
			objectRequest.put("jsonrpc", "2.0");
			objectRequest.put("method", "discovery.get_feed");
			objectRequest.put("params", objectParams);
			objectRequest.put("id", time);
			urlHttp = HTTP_URL_BASE + "request=" + objectRequest.toString();
			methodRequest = Request.Method.GET;
			break;
		}
		// typeLoading 0 means a first or refreshed load, shown with the full-screen spinner when
		// the list is empty.
		new GetFeedDataAsyncTask(getActivity(), FeedsFragment.this, mRequestQueue,
				methodRequest, urlHttp, 0).execute();

		// Cached top-user lists younger than this many seconds are reused.
		long cacheLifetimeInSeconds = 60;
		// Only feeds created with a what value show the Today / All Time tabs and keep top-user
		// caches.
		if (what != null) {
			long lastTimeRequest = 0;
			if (what.equals("users")) {
				if (country.equals("cyr")) {
					lastTimeRequest = LJSharedPreference
							.getLastTimeCyrillicRequestInSeconds(getActivity());
				} else if (country.equals("noncyr")) {
					lastTimeRequest = LJSharedPreference
							.getLastTimeNoneCyrillicRequestInSeconds(getActivity());
				} else {
					lastTimeRequest = LJSharedPreference
							.getLastTimeUkraineRequestInSeconds(getActivity());
				}
			} else {
				if (country.equals("cyr")) {
					lastTimeRequest = LJSharedPreference
							.getLastTimeCyrillicRequestInSecondsCommunity(getActivity());
				} else if (country.equals("noncyr")) {
					lastTimeRequest = LJSharedPreference
							.getLastTimeNoneCyrillicRequestInSecondsCommunity(getActivity());
				} else {
					lastTimeRequest = LJSharedPreference
							.getLastTimeUkraineRequestInSecondsCommunity(getActivity());
				}
			}

			boolean isGetTopUser = false;
			// A saved time of 0 means no fetch has been recorded yet, so the lists are requested.
			if (lastTimeRequest == 0) {
				isGetTopUser = true;
				Utils.log("LOG", "get Data");
			} else {
				String data;

				if (what.equals("users")) {
					if (country.equals("cyr")) {
						data = LJSharedPreference
								.getListUserCyrillic(getActivity());
					} else if (country.equals("noncyr")) {
						data = LJSharedPreference
								.getListUserNoneCyrillic(getActivity());
					} else {
						data = LJSharedPreference
								.getListUserUkraine(getActivity());
					}
				} else {
					if (country.equals("cyr")) {
						data = LJSharedPreference
								.getListUserCyrillicCommunity(getActivity());
					} else if (country.equals("noncyr")) {
						data = LJSharedPreference
								.getListUserNoneCyrillicCommunity(getActivity());
					} else {
						data = LJSharedPreference
								.getListUserUkraineCommunity(getActivity());
					}
				}

				// dt is built only for non-empty data; the short-circuit below returns before dt
				// is used when data is empty.
				JSONObject dt = TextUtils.isEmpty(data) ? null : new JSONObject(data);
				if (TextUtils.isEmpty(data) || !dt.has("ALLTIME")
						|| !dt.has("TODAY")
						|| TextUtils.isEmpty(dt.get("ALLTIME").toString())
						|| TextUtils.isEmpty(dt.get("TODAY").toString())) {
					isGetTopUser = true;
					Utils.log("LOG", "get Data because list data = null");
				} else {
					// Both clocks are in seconds. Example: saved 1000 and now 1045 gives 45, not
					// above 60, so the cache is reused; now 1061 gives 61, so the lists are
					// fetched again.
					long timeNow = System.currentTimeMillis();
					timeNow = timeNow / 1000;

					long lTime = timeNow - lastTimeRequest;
					Utils.log("LOG", "Time left: " + lTime);
					if (lTime > cacheLifetimeInSeconds) {
						isGetTopUser = true;
						Utils.log("LOG", "get Data");
					} else {
						isGetTopUser = false;
						Utils.log("LOG", "not get Data");
					}
				}

			}
			LinearLayout tabs_layout = (LinearLayout) rootView
					.findViewById(R.id.tabs_layout);
			tabs_layout.setVisibility(View.VISIBLE);

			// Two requests share one task: position 0 sorts by visitors and becomes TODAY,
			// position 1 sorts by authority and becomes ALLTIME.
			if (isGetTopUser) {
				int[] method = new int[2];
				String[] url = new String[2];
				method[0] = Request.Method.GET;
				// what and country are joined into the JSON text as they are, without escaping.
				url[0] = HTTP_URL_BASE
						+ "request={\"jsonrpc\":\"2.0\",\"method\":\"ratings.journals_top\","
						+ "\"params\":{\"what\":\"" + what + "\",\"sort\":\"visitors\",\"country\":\""
						+ country + "\",\"locale\":\"en_US\"},\"id\":"
						+ Utils.generateRequestId(OAuth.deltaTime) + "}";
				Utils.log("URLRequestUserToday",url[0]);
				method[1] = Request.Method.GET;
				url[1] = HTTP_URL_BASE
						+ "request={\"jsonrpc\":\"2.0\",\"method\":\"ratings.journals_top\","
						+ "\"params\":{\"what\":\"" + what + "\",\"sort\":\"authority\",\"country\":\""
						+ country + "\",\"locale\":\"en_US\"},\"id\":"
						+ Utils.generateRequestId(OAuth.deltaTime) + "}";
				Utils.log("URLRequestUserAllTime",url[1]);
				VolleyParam[] params = VolleyParam.getVolleyParams(method, url);
				new GetUserAsyncTask(getActivity(), FeedsFragment.this,
						mRequestQueue, params).execute();
			}
		}else{
			LinearLayout tabs_layout = (LinearLayout) rootView
					.findViewById(R.id.tabs_layout);
			tabs_layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Turns a general feed reply into adapter rows: friends replies are XML-RPC, the others
	 * JSON-RPC. It updates the cursor and the loadingMore flag, and always ends by clearing
	 * isFirstTime and the loading indicators, even if parsing fails.
	 */
	private void processingDataResponse(String result) {
		try {
			if (!Utils.isStringEmpty(result)) {
				Utils.log("StringResponseBody", result);
				JSONObject friendTemp;
				JSONObject topTemp;
				JSONObject editorialTemp;
				JSONArray data = null;
				JSONArray dataAdding = new JSONArray();
				switch (feedType) {
				case FeedType.FRIEND_TOP:
					friendTemp = XMLBodyResponse.parseXMLResponse(result).getJSONObject("value");
					
					// A reply whose entries is not an array is treated as an empty page.
					if(friendTemp.get("entries") instanceof JSONArray){
						 data = friendTemp.getJSONArray("entries");
						 if (!Utils.isStringEmpty(beforedate)) {
							 // Applies only to cursor-based requests, which asked for one extra
							 // item in onPreExecute.
							 data.remove(0);
						 }
					}else{
						 data = new JSONArray();
					}
					break;
					
				case FeedType.JOURNAL_TOP: case FeedType.COMMUNITIES_TOP:
					topTemp = new JSONObject(result).getJSONObject("result");
					
					if(topTemp.get("rating") instanceof JSONArray){
						 data = topTemp.getJSONArray("rating");
					 }else{
						data = new JSONArray();
					 }
					break;
					
				case FeedType.EDITORIAL_TOP:
					editorialTemp = new JSONObject(result).getJSONObject("result");
					
					 if(editorialTemp.get("items") instanceof JSONArray){
						 data = editorialTemp.getJSONArray("items");				
					 }else{
						data = new JSONArray();
					 }	 
					break;
				}

				if (data.length() > 0) {
					// Example: a rating page of 20 with pageSize 20 keeps loadingMore true; a page
					// of 13 stops further loads.
					if (data.length() == pageSize) {
						loadingMore = true;
					} else {
						loadingMore = false;
					}
					switch (feedType) {
					case FeedType.FRIEND_TOP:
						
						mAdapter.setOwnerId(ownerId);
						mAdapter.setType(FeedsAdapter.FRIEND_ALL);
						// The next friends request passes this logtime as before.
						beforedate = String.valueOf(data.getJSONObject(data.length() - 1).getLong("logtime"));
						for (int i = 0; i < data.length(); i++) {
							Utils.log("ItemFeedForFriend["+i+"]", data.get(i).toString());
						}
						break;
						
					case FeedType.JOURNAL_TOP:
						mAdapter.setType(FeedsAdapter.JOURNAL_ALL);
						// Advanced before filtering, so a page whose rows were all hidden as
						// duplicates still moves paging forward.
						pageForTopJournal++;

						for (int i = 0; i < data.length(); i++) {
							String posterId = ""+data.getJSONObject(i).get("journal_id");
							// An exact match against the id list, so each journal is kept once
							// across pages.
							if (!(", " + listPosterNotDisplay + ", ").contains(", " + posterId + ", ")) {
								if (Utils.isStringEmpty(listPosterNotDisplay)) {
									listPosterNotDisplay = posterId;
								} else {
									listPosterNotDisplay += ", " + posterId;
								}
								dataAdding.put(data.getJSONObject(i));
							}
							Utils.log("ItemFeedForJournal["+i+"]", data.get(i).toString());
						}
						data = dataAdding;
						break;
						
					case FeedType.COMMUNITIES_TOP:
						mAdapter.setType(FeedsAdapter.COMMUNITIES_ALL);
						pageForTopJournal++;
						for (int i = 0; i < data.length(); i++) {
							String posterId = ""+data.getJSONObject(i).get("journal_id");
							if (!(", " + listPosterNotDisplay + ", ").contains(", " + posterId + ", ")) {
								if (Utils.isStringEmpty(listPosterNotDisplay)) {
									listPosterNotDisplay = posterId;
								} else {
									listPosterNotDisplay += ", " + posterId;
								}
								dataAdding.put(data.getJSONObject(i));
							}
							Utils.log("ItemFeedForCommunity["+i+"]", data.get(i).toString());
						}
						data = dataAdding;
						break;
						
					case FeedType.EDITORIAL_TOP:
						mAdapter.setType(FeedsAdapter.EDITORIAL_ALL);
						mAdapter.setCategoryEditorial(category);
						// Editorial paging uses the last item's timestamp; the scroll listener
						// sends it as beforedate.
						beforedate = data.getJSONObject(data.length() - 1).getString("timestamp");
						for (int i = 0; i < data.length(); i++) {
							Utils.log("ItemFeedForEditorial["+i+"]", data.get(i).toString());
						}
						break;
					}

					// The first response after a reset replaces the list; later pages are
					// appended.
					if (isFirstTime) {
						mAdapter.setData(data);
					} else {
						mAdapter.addData(data);
					}
					
					((TextView) rootView.findViewById(R.id.tv_message)).setVisibility(View.GONE);
				} else {
					// An empty reply is reported only for the friends feed on its first load;
					// other feed types leave the list unchanged.
					if (feedType == FeedType.FRIEND_TOP) {
						if (isFirstTime) {
							String message = getResources().getString(R.string.add_friends_to_this_group_to_view_their_posts);
							((TextView) rootView.findViewById(R.id.tv_message)).setText(message);
							((TextView) rootView.findViewById(R.id.tv_message)).setVisibility(View.VISIBLE);
						} else {
							((TextView) rootView.findViewById(R.id.tv_message)).setVisibility(View.GONE);
						}
					}
				}
			} else {
				Utils.showToast(getActivity(),"Data null or Empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), "Data is not valid");
		}

		// Runs on every outcome, so the next response is treated as a further page.
		if (isFirstTime) {
			isFirstTime = false;
		}

		clearLayoutWhenRequestComplete();
	}
	/**
	 * Turns a getevents reply for the chosen journal into adapter rows, moves the eventtime cursor
	 * and marks the journal as a user or a community for the adapter.
	 */
	private void processingDataUserResponse(String result) {
		try {
			if (!Utils.isStringEmpty(result)) {
				Utils.log("XMLBodyResponse", result);
				JSONObject response = XMLBodyResponse.parseXMLResponse(result);
				// The events must be an array; any other value shows a toast and adds nothing.
				if(response.getJSONObject("value").get("events") instanceof JSONArray){
					JSONArray data = response.getJSONObject("value").getJSONArray("events");
					if (data.length() > 0) {
						// pageSize is 10 after resetParamsWithoutCategory, matching the itemshow
						// of 10 sent by GetFeedDataByUserAsyncTask.
						if (data.length() == pageSize) {
							loadingMore = true;
						} else {
							loadingMore = false;
						}
						// The next single-journal request sends this as beforedate.
						beforedate = data.getJSONObject(data.length() - 1).getString("eventtime");
						Utils.log("BeforeDateByUser",beforedate);
						switch (feedType) {
							case FeedType.JOURNAL_TOP:
								mAdapter.setType(FeedsAdapter.JOURNAL_USER);

								// objectUser was set in the dialog's item click before this task
								// ran; a null value would throw here and be caught below.
								objectUser.put("isCommunities", false);
								for (int i = 0; i < data.length(); i++) {
									Utils.log("ItemFeedForJournalTopUser["+i+"]", data.get(i).toString());
								}
								break;
								
							case FeedType.COMMUNITIES_TOP:
								mAdapter.setType(FeedsAdapter.COMMUNITIES_USER);
								objectUser.put("isCommunities", true);
								for (int i = 0; i < data.length(); i++) {
									Utils.log("ItemFeedForCommunityTopUser["+i+"]", data.get(i).toString());
								}
								break;
								
							default:
								break;
						}
						
						mAdapter.setUser(objectUser);
						Utils.log("ObjectUser",objectUser.toString());
						if (isFirstTime) {
							mAdapter.setData(data);
						} else {
							mAdapter.addData(data);
						}				
					} else {
						Utils.showToast(getActivity(),"Data length = 0");
					}
				}else{
					Utils.showToast(getActivity(),"Data is not a JSONArray");
				}
			} else {
				Utils.showToast(getActivity(),"Data null or Empty");
			}
		} catch (Exception e) {e.printStackTrace();}

		// As in processingDataResponse, the first-load state and the indicators are cleared even
		// when parsing failed.
		if (isFirstTime) {
			isFirstTime = false;
		}

		clearLayoutWhenRequestComplete();
	}
	/**
	 * Used at the end of every feed request, successful or not, to hide both loading views and end
	 * the pull-to-refresh animation.
	 */
	private void clearLayoutWhenRequestComplete() {
		ProgressBar pb_loading_data = (ProgressBar) rootView
				.findViewById(R.id.pb_loading_data);
		pb_loading_data.setVisibility(View.GONE);
		(rootView.findViewById(R.id.lay_loading_more))
				.setVisibility(View.GONE);
		lvFeed.onRefreshComplete();
	}

	/**
	 * Loads events of one journal by username through XML-RPC, using the same indicator logic as
	 * GetFeedDataAsyncTask.
	 */
	private class GetFeedDataByUserAsyncTask extends VolleyAsyncTask {

		int typeLoading;
		String usejournalName;

		public GetFeedDataByUserAsyncTask(Context context,
				BaseFragment fragment, RequestQueue requestQueue, int method,
				String url, int typeLoading, String usejournalName) {
			super(context, requestQueue, method, url);
			this.typeLoading = typeLoading;
			this.usejournalName = usejournalName;
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

			isLoadingFeed = true;
			if (isFirstTime && mAdapter.getCount() == 0) {
				mAdapter.setData(new JSONArray());
				ProgressBar pb_loading_data = (ProgressBar) rootView
						.findViewById(R.id.pb_loading_data);
				pb_loading_data.setVisibility(View.VISIBLE);
			}
			if (typeLoading == 1) {
				(rootView.findViewById(R.id.lay_loading_more))
						.setVisibility(View.VISIBLE);
			}
			XMLBodyRequest data = new XMLBodyRequest();
			data.put("get_video_ids", "boolean",1);
			data.put("get_users_info", "boolean",1);
			data.put("selecttype", "string", "lastn");
			// The username chosen in the dialog; it also stays in nameToGetData for the next page.
			data.put("usejournal", "string", usejournalName);
			data.put("itemshow", "i4", 10);
			// With no cursor, the newest 10 events are requested.
			if (!Utils.isStringEmpty(beforedate)) {
				data.put("beforedate", "string", beforedate);
			}
			if (LJSharedPreference.isLogin(getActivity())) {
				data.put("auth_method", "string", "oauth");
			}

			// Here the request is signed before its body is set, unlike GetFeedDataAsyncTask.
			OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));

			String postData = data.createXMLRequest("LJ.XMLRPC.getevents");
			arrayRequest.get(position).setPostData(postData);
			Utils.log("XMLBodyRequest", postData);
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {

			processingDataUserResponse(result);
			isLoadingFeed = false;
			if (flagRefresh) {
				flagRefresh = false;
				refreshFeeds();
			}

		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			if (error != null && getActivity() != null) {
				Utils.showToast(getActivity(), error.getMessage());
			}
			clearLayoutWhenRequestComplete();
			isLoadingFeed = false;
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			// Unlike the general feed task, no toast is shown here.
			clearLayoutWhenRequestComplete();
			isLoadingFeed = false;
		}
	}

	/**
	 * Called from outside; if a load is running, the refresh waits and is replayed by the task's
	 * success callback, otherwise the list shows its refresh state.
	 */
	public void refreshFeeds() {
		if (isLoadingFeed) {
			flagRefresh = true;
		} else {
			flagRefresh = false;
			lvFeed.setRefreshing(true);
		}
	}

	public void deletePost(long postId) {
		if (mAdapter != null) mAdapter.deletePost(postId);
	}
	
	/**
	 * Same as resetParams but keeps category, so leaving or entering single-journal mode stays in
	 * the same section.
	 */
	private void resetParamsWithoutCategory() {
		loadingMore = false;
		isFirstTime = true;
		pageIndex = 1;
		beforedate = "";
		offset = 0;
		pageSize = 10;
		pageForTopJournal = 0;
		listPosterNotDisplay = "";
	}
	
	/**
	 * Fetches the Today and All Time top-user lists and stores them in the preferences chosen by
	 * what and country, together with the time of the fetch.
	 */
	private class GetUserAsyncTask extends VolleyAsyncTask {

		public GetUserAsyncTask(Context context,
				BaseFragment fragment, RequestQueue requestQueue,VolleyParam[] params) {
				// Takes the two prepared requests at once; onPostExecute is called for each with
				// its position.
				super(context, requestQueue,params);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
								 ArrayList<VolleyRequest> arrayRequest, int position) { }

		@Override
		public void onPostExecute(RequestQueue queue,
								  ArrayList<VolleyRequest> arrayRequest, int position,
								  String result) {
			try {
				if (!Utils.isStringEmpty(result)) {
					JSONObject response = new JSONObject(result);
					if(response.has("result")){
						JSONObject data = response.getJSONObject("result");
						if(data.has("journals")){
							JSONArray journal = data.getJSONArray("journals");
							// Each response adds its key to the shared listUser object, and the
							// whole object is saved, so after both replies the stored text holds
							// TODAY and ALLTIME.
							if(position == 0){
								listUser.put("TODAY", journal);
							}else if(position == 1){
								listUser.put("ALLTIME", journal);
							}
							// The fragment may be detached by the time the reply arrives; without
							// an activity nothing is saved.
							Activity mactivity = getActivity();
							if (mactivity != null) {							
								if (what.equals("users")) {
									if (country.equals("cyr")) {
										LJSharedPreference.setListUserCyrillic(mactivity,listUser.toString());
									} else if (country.equals("noncyr")) {
										LJSharedPreference.setListUserNoneCyrillic(mactivity,listUser.toString());
									} else {
										LJSharedPreference.setListUserUkraine(mactivity,listUser.toString());
									}
								} else {
									if (country.equals("cyr")) {
										LJSharedPreference.setListUserCyrillicCommunity(
												mactivity,listUser.toString());
									} else if (country.equals("noncyr")) {
										LJSharedPreference.setListUserNoneCyrillicCommunity(
												mactivity,listUser.toString());
									} else {
										LJSharedPreference.setListUserUkraineCommunity(
												mactivity,listUser.toString());
									}
								}
							}
						}
					}
						

					// Set Time Request for all type

					Activity mactivity = getActivity();
					// The fetch time is saved after each non-empty reply, even one without a
					// journals array, which restarts the 60-second cache window in excuteData.
					if (mactivity != null) {
						long time = System.currentTimeMillis();
						// Stored in seconds; a clock reading of 0 or less is saved as 0, which
						// excuteData treats as "never fetched".
						time = time > 0 ? time / 1000 : 0;
						if (what.equals("users")) {
							if (country.equals("cyr")) {
								LJSharedPreference
										.setLastTimeCyrillicRequestInSeconds(
												mactivity, time);
							} else if (country.equals("noncyr")) {
								LJSharedPreference
										.setLastTimeNoneCyrillicRequestInSeconds(
												mactivity, time);
							} else {
								LJSharedPreference
										.setLastTimeUkraineRequestInSeconds(
												mactivity, time);
							}
						} else {
							if (country.equals("cyr")) {
								LJSharedPreference
										.setLastTimeCyrillicRequestInSecondsCommunity(
												mactivity, time);
							} else if (country.equals("noncyr")) {
								LJSharedPreference
										.setLastTimeNoneCyrillicRequestInSecondsCommunity(
												mactivity, time);
							} else {
								LJSharedPreference
										.setLastTimeUkraineRequestInSecondsCommunity(
												mactivity, time);
							}
						}

					}
					Utils.log("LOG", "Save time");
				} else {
					Utils.showToast(getActivity(),"Data Null or Empty");
				}
			} catch (Exception e) {
				Utils.showToast(getActivity(),e.getMessage());
				LJLog.log(e);
			}

		}

		@Override
		public void onErrorExecute(RequestQueue queue,
								   ArrayList<VolleyRequest> arrayRequest, int position,
								   VolleyError error) {
			if (error != null && getActivity() != null) {
				Utils.showToast(getActivity(), error.getMessage());
			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
									 ArrayList<VolleyRequest> arrayRequest, int position) {
			Utils.showToast(getActivity(), "Error Before Run");
		}
	}
}
