/*
 * Shows a paged list of journal events for one user or community, limited to a tag when one is
 * given, fetched by signed XML-RPC POST requests. onCreate reads the launch extras, titles the bar
 * with the tag or else the username, wires the adapter and scroll listener, and requests the first
 * page. Each request is built in onPreExecute from tag and beforedate. onPostExecute appends the
 * returned events and moves beforedate to the last event's time, so the next request continues
 * from there. The scroll listener requests further pages, and refreshFeed resets the cursor to
 * start over.
 */
package com.galrirex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.adapter.FeedsAdapter;
import com.galrirex.client.adapter.ProfilePagerAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class FilterByTagActivity extends BaseActivity {
	ListView lv_profile;
	FeedsAdapter mfeedAdapter;
	JSONObject profile;
	int userId;
	String username;
	String tag;
	boolean isCommunities;
	String userAvatar;
	boolean isAddComment = false;
	boolean isFirstTime = false;
	boolean isMyProfile = false;
	JSONObject userInfo;
	/**
	 * Paging cursor holding the time of the last event received; while empty it is left out of the
	 * request, as for the first page.
	 */
	String beforedate = "";

	/**
	 * A value of 1 marks the first page: the scroll listener resets its counters whenever it sees
	 * 1, and refreshFeed sets it back to 1.
	 */
	int pageIndex = 1;
	int pageSize = 10;

	// Loads the next page once the list has been scrolled to its last item.
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		// totalItem is the row count the list must reach before another page may be requested;
		// page counts the pages requested since the last reset.
		int totalItem = 0;
		int page = 0;
		boolean loading = true;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// On the first page the counters start over, so a refreshed list can trigger loading
			// again.
			if (pageIndex == 1) {
				totalItem = 0;
				page = 0;
				loading = true;
			}
			// loading is cleared on every scroll once the first load is over, so the totalItem
			// threshold is what stops repeated requests while one is in flight.
			if (!isFirstTime) {
				if (loading) {
					loading = false;
				}
			}

			int lastInScreen = firstVisibleItem + visibleItemCount;
			// Example: with the first 10 rows, scrolling to the end gives lastInScreen 10, equal
			// to totalItemCount; 10 >= 0 and 10 >= pageSize, so pageIndex becomes 2, page 1 and
			// totalItem 1*10+10 = 20. No new request fires until 20 rows are present. If the list
			// stops short, say at 15 rows, the threshold is never met and paging ends. A list with
			// fewer than pageSize rows never pages.
			if (!loading
					&& ((lastInScreen == totalItemCount)
							&& totalItemCount >= totalItem && (totalItemCount >= pageSize))) {
				pageIndex++;
				page += 1;
				totalItem = page * pageSize + pageSize;
				loading = true;

				excuteGetData(1);
			}

		}
	};

	/**
	 * Opens this screen for another journal, expecting a result under CONSTANT_COMMENT;
	 * isMyProfile is always sent as false, and the other values become the extras onCreate reads.
	 */
	public static void showAnotherProfile(BaseActivity mContext, int userId,
			String username, String userAvatar, boolean isCommunities,
			String tag) {
		Intent intent = new Intent(mContext, FilterByTagActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("username", username);
		intent.putExtra("userAvatar", userAvatar);
		intent.putExtra("isMyProfile", false);
		intent.putExtra("isCommunities", isCommunities);
		intent.putExtra("tag", tag);
		mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_detail);
		userId = getIntent().getIntExtra("userId", 0);
		username = getIntent().getStringExtra("username");
		userAvatar = getIntent().getStringExtra("userAvatar");
		isMyProfile = getIntent().getBooleanExtra("isMyProfile", false);
		isCommunities = getIntent().getBooleanExtra("isCommunities", false);
		tag = getIntent().getStringExtra("tag");
		if (Utils.isStringEmpty(tag)) {
			getSupportActionBar().setTitle(username);
		} else {
			getSupportActionBar().setTitle(tag);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		lv_profile = (ListView) findViewById(R.id.lv_profile);
		mfeedAdapter = new FeedsAdapter(this, new JSONArray());
		lv_profile.setAdapter(mfeedAdapter);
		lv_profile.setOnScrollListener(mOnScrollListener);
		// loadingType 0 shows no loading-more footer; since isFirstTime starts false, the adapter
		// is not cleared and the full-screen loader is not shown either.
		excuteGetData(0);
	}

	@Override
	public void notifyLogin(Object parameter) {
		super.notifyLogin(parameter);
	}

	private void back() {
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == Constants.CONSTANT_COMMENT
				&& resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				if (mfeedAdapter != null) {
					if (intent.getAction().equals("AddComment")) {
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Starts one request for the current username's journal; loadingType 1 shows the loading-more
	 * footer while it runs. Tag and beforedate are read later, in onPreExecute.
	 */
	private void excuteGetData(int loadingType) {
		new GetFeedDataByUserAsyncTask(this, mRequestQueue, Request.Method.POST,
				"https://journal-server.example:81/interface/xmlrpc", loadingType, username).execute();
	}

	/**
	 * Starts over from the newest page: isFirstTime makes onPreExecute empty the adapter and show
	 * the full-screen loader, and keeps the scroll listener from clearing loading until the result
	 * arrives.
	 */
	public void refreshFeed() {
		isFirstTime = true;
		beforedate = "";
		pageIndex = 1;
		excuteGetData(0);
	}

	private class GetFeedDataByUserAsyncTask extends VolleyAsyncTask {
		int typeLoading;
		String usejournalName;

		public GetFeedDataByUserAsyncTask(Context context,
				RequestQueue request_queue, int method, String url,
				int typeLoading, String usejournalName) {
			super(context, request_queue, method, url);
			this.typeLoading = typeLoading;
			this.usejournalName = usejournalName;
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			if (isFirstTime) {
				mfeedAdapter.setData(new JSONArray());
				RelativeLayout lay_loading_data = (RelativeLayout) findViewById(R.id.lay_loading_data);
				lay_loading_data.setVisibility(View.VISIBLE);
			}
			if (typeLoading == 1) {
				RelativeLayout lay_loading_data = (RelativeLayout) findViewById(R.id.lay_loading_more);
				lay_loading_data.setVisibility(View.VISIBLE);
			}
			XMLBodyRequest request = new XMLBodyRequest();
			request.put("get_video_ids", "boolean", true);
			request.put("usejournal/journal", "string", usejournalName);
			// Each request asks for 10 events, the same count as pageSize, which the scroll
			// listener's arithmetic relies on.
			request.put("itemshow", "i4", 10);
			// With a tag, events are selected by that tag; without one, selecttype lastn is sent
			// instead.
			if(!Utils.isStringEmpty(tag)){
				request.put("tags","string",tag);
				request.put("selecttype","string","tag");
			}else{
				request.put("selecttype","string","lastn");
			}
			// beforedate is sent only after an earlier page has set it.
			if (!Utils.isStringEmpty(beforedate)) {
				request.put("beforedate", "string", beforedate);
			}
			// auth_method oauth is added only while the user is logged in.
			if (LJSharedPreference.isLogin(FilterByTagActivity.this)) {
				request.put("auth_method", "string", "oauth");
			}

			// The request at position is signed and then given the XML body built above.
			OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
			String postData = request.createXMLRequest("LJ.XMLRPC.getevents");
			arrayRequest.get(position).setPostData(postData);
			Utils.log("XMLBodyRequest", postData);
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {

			if (result != null) {
				try {
					Utils.log("XMLBodyResponse", result);
					// Events are read from value.events of the parsed response; a missing key or
					// bad XML throws, and the message is shown in a toast below.
					JSONArray data = XMLBodyResponse.parseXMLResponse(result)
							.getJSONObject("value").getJSONArray("events");
					if (data.length() > 0) {
						// The cursor field depends on the journal kind, eventtime for users and
						// logtime for communities, taken from the last event of the page. An empty
						// page leaves beforedate and the list unchanged.
						if (!isCommunities) {
							beforedate = data.getJSONObject(data.length() - 1)
									.getString("eventtime");
						} else {
							beforedate = data.getJSONObject(data.length() - 1)
									.getString("logtime");
						}
						Utils.log("BeforeDateByUser", beforedate);

						if (isMyProfile) {
							mfeedAdapter.setType(FeedsAdapter.MY_PROFILE);
						} else {
							mfeedAdapter.setType(FeedsAdapter.ANOTHER_PROFILE);
						}

						for (int i = 0; i < data.length(); i++) {
							Utils.log("ItemFeedForProfileDetail[" + i + "]",
									data.get(i).toString());
						}

						// The journal owner's id, name, picture and community flag go to the
						// adapter along with the new events, which are added through addData.
						JSONObject objectUser = new JSONObject();
						objectUser.put("userid", userId);
						objectUser.put("username", username);
						objectUser.put("userpic", userAvatar);
						objectUser.put("isCommunities", isCommunities);
						mfeedAdapter.setUser(objectUser);
						mfeedAdapter.addData(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(FilterByTagActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			// Runs whether or not parsing succeeded: ends the first-load state and hides both
			// loaders.
			if (isFirstTime) {
				isFirstTime = false;
			}
			RelativeLayout lay_loading_data = (RelativeLayout) findViewById(R.id.lay_loading_data);
			lay_loading_data.setVisibility(View.GONE);
			RelativeLayout lay_loading_more = (RelativeLayout) findViewById(R.id.lay_loading_more);
			lay_loading_more.setVisibility(View.GONE);
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			// On a request failure the error message is toasted and both loaders are hidden; the
			// list and beforedate stay as they were.
			Toast.makeText(FilterByTagActivity.this, error.getMessage(),
					Toast.LENGTH_LONG).show();
			RelativeLayout lay_loading_data = (RelativeLayout) findViewById(R.id.lay_loading_data);
			lay_loading_data.setVisibility(View.GONE);
			RelativeLayout lay_loading_more = (RelativeLayout) findViewById(R.id.lay_loading_more);
			lay_loading_more.setVisibility(View.GONE);
		}

	}

	private View.OnClickListener onTabFriendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	private View.OnClickListener onTabCommunitiesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener onTabFavoriteClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	private ProfilePagerAdapter.OnProfileInfo mOnProfileInfo = new ProfilePagerAdapter.OnProfileInfo() {

		@Override
		public void onProfileInfoClick(String urlProfile) {
			if (!Utils.isStringEmpty(urlProfile)) {
				if (!urlProfile.startsWith("http://")
						&& !urlProfile.startsWith("https://")) {
					urlProfile = "http://" + urlProfile;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlProfile));
				startActivity(intent);
			}
		}
	};
}
