/*
 * Shows a user's "friendsof" people in a pull-to-refresh list, with paging and a display-name
 * search that share one list and adapter. onCreateView wires the search box, clear button,
 * pull-to-refresh and scroll listeners, and each of them calls getDataFromServer or search. Both
 * build a GET request run by LoadFollowFriendTask, whose callbacks parse the reply, drop
 * communities and mutual relationships, and hand the list to setData. The fields offset,
 * loadingMore and stopLoadingData are shared by the listeners and the task callbacks and decide
 * when another page may be requested. The host activity is cast to SearchActivity, whose userInfo
 * must hold a "userid".
 */
package com.galrirex.client.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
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
import com.galrirex.client.adapter.FriendFollowAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FriendFollowFragment extends BaseFragment
{
	private Context	context;
	/**
	 * Path segment appended after "/@" in the follow-list request URL.
	 */
	final String	KEY				= "friendsof";

	private View	rootView;
	public ListView	listView;

	public FriendFollowAdapter	adapter;
	private EditText	searchInput;
	private PullToRefreshListView	pullToRefreshListView;
	private TextView	noResultLabel;
	private View 		loadMoreView;
	private ProgressBar progressBar;
	private TextView clearTextButton;
	/**
	 * Saved list scroll state: captured before a load-more result is appended and restored after
	 * setData, so the list does not jump back to the top.
	 */
	private Parcelable state;

	private boolean _areCommunitiesLoaded;
	
	/**
	 * Accumulated follow-list pages, kept so clearSearch can show them again without a new
	 * request.
	 */
	private ArrayList<JSONObject>	arrayFollowFriend	= new ArrayList<JSONObject>();
	private ArrayList<JSONObject>	arraySearch			= new ArrayList<JSONObject>();

	/**
	 * startIndex sent with the next request; it is reset to 0 by any non-load-more request.
	 */
	private int offset = 0;
	/**
	 * Paging position of the follow list alone, so clearSearch can resume paging there after a
	 * search has reset offset.
	 */
	private int followOffset = 0;
	
	
	private boolean isMe;
	/**
	 * Starts true so scrolling cannot trigger a load before the first request's callback clears
	 * it; set again in onPreExecute while a request runs.
	 */
	private boolean loadingMore = true;
	/**
	 * Set once the server returns no more entries; it stops scroll-triggered loads until a first
	 * load or refresh clears it.
	 */
	private boolean stopLoadingData = false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getActivity();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		rootView = inflater.inflate(R.layout.fragment_friend_follow, container, false);
		
		pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		listView = pullToRefreshListView.getRefreshableView();
		noResultLabel = (TextView) rootView.findViewById(R.id.lbl_noresult);
		searchInput = (EditText) rootView.findViewById(R.id.search_input);
		clearTextButton = (TextView) rootView.findViewById(R.id.clear_text);
		loadMoreView = rootView.findViewById(R.id.lay_loading);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			if (bundle.containsKey("isMe"))
			{
				isMe = bundle.getBoolean("isMe");
			}
		}
		// The search key only sends a request when the box has text; the keyboard is then hidden
		// and the event is reported as handled.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					if (searchInput.getText().length() > 0)
					{
						try
						{
							search(searchInput.getText().toString(), VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
						}
						catch (Exception e)
						{
							LJLog.log(e);
						}
						InputMethodManager imm = (InputMethodManager) getActivity()
														.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						handled = true;
					}

				}
				return handled;
			}

		});
		
		clearTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearSearch();
			}
		});
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// A pull refreshes whichever list is showing: the search when the box has text,
				// otherwise the follow list.
				if (searchInput.getText().length() > 0)
					try {
						search(searchInput.getText().toString(), VolleyAsyncTask.TYPE_LOADING.REFRESH);
					} catch (UnsupportedEncodingException e) {
						LJLog.log(e);
					}
				else
					getDataFromServer(VolleyAsyncTask.TYPE_LOADING.REFRESH);
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 10 and visibleItemCount 10 with totalItemCount 20
				// gives 20 == 20, so the next page is requested; the later check skips lists that
				// fit on one screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if((lastInScreen == totalItemCount) && !loadingMore && !stopLoadingData)
				{
					if (visibleItemCount < totalItemCount) {
						if(searchInput.getText().length() > 0)
							try {
								search(searchInput.getText().toString(), VolleyAsyncTask.TYPE_LOADING.LOAD_MORE);
							} catch (UnsupportedEncodingException e) {
								LJLog.log(e);
							}
						else
							getDataFromServer(VolleyAsyncTask.TYPE_LOADING.LOAD_MORE);
					}
				}
			}
		});
		// Hides the load-more footer until a load-more request shows it.
		onLoadMoreComplete(true);
		
		// Nothing is requested when no user is logged in, so the list stays empty.
		if (LJSharedPreference.isLogin(getActivity()))
		{
			getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
		}
		return rootView;
	}


	/**
	 * Restores the cached follow list and its paging offset when one exists; otherwise fetches the
	 * first page again.
	 */
	public void clearSearch() {
		try {
			searchInput.setText("");
			if(arrayFollowFriend != null && arrayFollowFriend.size() > 0)
			{
				offset = followOffset;
				setData(arrayFollowFriend, false);
			}
			else
				getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
		} catch (Exception e) {
			LJLog.log(e);
		}
		
	}
	
	private void onLoadMoreComplete(boolean complete)
	{
		if(complete)
		{
			loadMoreView.setVisibility(View.GONE);
		}else{
			loadMoreView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Creates the adapter on the first non-empty data and afterwards only swaps its data; empty or
	 * null data shows the empty message and clears any existing adapter.
	 */
	public void setData(ArrayList<JSONObject> array, boolean search) {
		if (array != null && array.size() > 0) {
			if (adapter == null) {
				adapter = new FriendFollowAdapter(getActivity(), array, isMe);
				listView.setAdapter(adapter);
				listView.invalidateViews();
			} else {
				adapter.setArrayData(array);
			}
			noResultLabel.setVisibility(View.GONE);
		} else {
			showEmptyMessage(search);
			if (adapter != null) {
				adapter.clearListView();
			}
		}
	}

	public void showEmptyMessage(boolean search) {
		noResultLabel.setVisibility(View.VISIBLE);
		// The search flag picks which empty-state text is shown.
		if(search)
			noResultLabel.setText(getString(R.string.seach_for_add));
		else
			noResultLabel.setText(getString(R.string.no_body_follow));
	}

	public void getDataFromServer(VolleyAsyncTask.TYPE_LOADING type) {
		// Only load-more keeps the current offset; first load and refresh restart from index 0.
		if(type != VolleyAsyncTask.TYPE_LOADING.LOAD_MORE)
			offset = 0;
		
		if((SearchActivity)context != null
				&& ((SearchActivity) context).userInfo != null )
		{
			JSONObject object = ((SearchActivity) context).userInfo;
			String pram="?fields=id,displayName,preferredUsername,aboutMe,birthday,gender,thumbnailUrl,profileUrl,lj_journalType,addresses,name,urls,relationships,lj_groupMask";
			String userid = object.get("userid").toString();
			// With a count of 20 and offset 40, the query ends "&startIndex=40&count=20".
			new LoadFollowFriendTask(getActivity(), mRequestQueue, Request.Method.GET, "https://api-host.example:81/os/1.0/rest/people/"
					+ userid + "/@"
					+ KEY + pram+
					"&startIndex=" + offset + "&count=" + Constants.CONSTANT_LOADMORE_COUNT, false, type).execute(false);
		}
	}

	/**
	 * Searches for an exact displayName match, URL-encoding the text as UTF-8; a new,
	 * non-load-more search also drops earlier results.
	 */
	private void search(String text, VolleyAsyncTask.TYPE_LOADING type) throws UnsupportedEncodingException
	{
		if(type != VolleyAsyncTask.TYPE_LOADING.LOAD_MORE){
			offset = 0;
			arraySearch.clear();
		}
		String pram = "?filterBy=displayName&filterOp=equals&filterValue=";
		String userid = ((SearchActivity)getActivity()).userInfo.get("userid").toString();
		new LoadFollowFriendTask(getActivity(), mRequestQueue, Request.Method.GET, "https://api-host.example:81/os/1.0/rest/people/"+ userid +"/@friendsof"+pram+URLEncoder.encode(text, "UTF-8")+"&startIndex=" + offset + "&count=" + Constants.CONSTANT_LOADMORE_COUNT, true, type).execute(false);
	}

	// Mutual when both "friend" and "friendof" relationships are present
	private boolean isMutual(JSONArray array)
	{
		// Counts matching values rather than distinct ones: ["friend","friendof"] returns true,
		// ["friend"] returns false, and any two matches return true as soon as the second is seen.
		int count = 0;
		for (int i = 0; i < array.length(); i++)
		{
			String relationShip = array.getJSONObject(i).getString("value");
			if(relationShip.equalsIgnoreCase("friend") || relationShip.equalsIgnoreCase("friendof"))
				count ++;
			if(count == 2)
			{
				return true;
			}
		}
		return false;
	}

	public class LoadFollowFriendTask extends VolleyAsyncTask
	{
		private boolean		search;
		private TYPE_LOADING type;
		public LoadFollowFriendTask(Context _context, RequestQueue request_queue, int method, String url,
				boolean search, TYPE_LOADING type)
		{
			super(_context, request_queue, method, url);
			Utils.log("LoadFriendOfTask", url);
			this.search = search;
			this.type = type;
		}

		@Override
		public void onPreExecute(RequestQueue volleyQueue, ArrayList<VolleyRequest> arrayTask, int position)
		{
			// Blocks scroll-triggered loads until this request finishes; clearing state keeps a
			// stale scroll position from being restored.
			loadingMore = true;
			state = null;
			VolleyRequest request = arrayTask.get(position);
			try
			{
				// Each request is signed with OAuth before it runs; a signing failure is only
				// logged.
				OAuth.getInstance().signVolleyRequest(request);
			}
			catch (Exception e)
			{
				LJLog.log(e);
			}
			// Load-more shows the footer; first load shows the progress bar; both first load and
			// refresh re-enable paging.
			if(type == VolleyAsyncTask.TYPE_LOADING.LOAD_MORE)
				onLoadMoreComplete(false);
			else if(type == VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD){
				stopLoadingData = false;
				progressBar.setVisibility(View.VISIBLE);
			}else {
				stopLoadingData = false;
			}
		}

		@Override
		public void onPostExecute(RequestQueue volleyQueue, ArrayList<VolleyRequest> arrayTask, int position,
				String response)
		{
			try
			{
				
				JSONObject object = new JSONObject(response);
				Utils.log("LOG", object.toString());

				if (search)
				{
					// A search reply is read as one person object, tagged with "search", and kept
					// only when it has a non-community journal type.
					object.put("search", true);
					if(type!=TYPE_LOADING.LOAD_MORE)
						arraySearch.clear();
					else
						state = listView.onSaveInstanceState();
					if(object.has("lj_journalType")
							&& !object.getString("lj_journalType").equalsIgnoreCase("community"))
						arraySearch.add(object);
					
					setData(arraySearch, true);
					if(state != null)
						listView.onRestoreInstanceState(state);
				}
				else if (object.has("entry"))
				{
					JSONArray array = object.getJSONArray("entry");
					if (array != null && array.length() > 0)
					{
						ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject relationships = array.getJSONObject(i);
							
							// Community journals are never listed.
							if(relationships.getString("lj_journalType").equalsIgnoreCase("community"))
								continue;
							
							// For the user's own list, only entries that carry relationships and
							// are not mutual are kept; for other users, entries without
							// relationships are kept as well.
							if (isMe)
							{
								if (relationships.has("relationships")
										&& !isMutual(relationships.getJSONArray("relationships")))
									arr.add(relationships);
							}
							else
							{
								if (!relationships.has("relationships") || (relationships.has("relationships") &&
										!isMutual(relationships.getJSONArray("relationships"))))
									arr.add(relationships);
							}
						}
						
						// The offset advances by a full page even when filtering keeps fewer rows;
						// with a count of 20, offset goes 0, 20, 40.
						offset += Constants.CONSTANT_LOADMORE_COUNT;
						followOffset = offset;
						if(type != VolleyAsyncTask.TYPE_LOADING.LOAD_MORE)
							arrayFollowFriend.clear();
						else
							state = listView.onSaveInstanceState();
						arrayFollowFriend.addAll(arr);
						setData(arrayFollowFriend, false);
						if(state != null)
							listView.onRestoreInstanceState(state);
					}
					else
					{
						//End data return
						stopLoadingData = true;
						// On a first load or refresh with no entries, the list is redrawn from
						// what is already cached, which shows the empty message when nothing is
						// cached.
						if(type != VolleyAsyncTask.TYPE_LOADING.LOAD_MORE)
						{
							if (search)
							{
								setData(arraySearch, true);
							}
							else
								setData(arrayFollowFriend, false);
						}
					}
				}
				else
				{
					//No more data, stop fetching data.
					stopLoadingData = true;
				}
			}
			catch (Exception e)
			{
				LJLog.log(e);
			}
			// These steps run after both parsed and failed replies, so the refresh spinner,
			// progress bar and footer are always reset and paging is unblocked.
			pullToRefreshListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
			onLoadMoreComplete(true);
			loadingMore = false;
		}

		@Override
		public void onErrorExecute(RequestQueue volleyQueue, ArrayList<VolleyRequest> arrayTask, int position,
				VolleyError error)
		{
			// Resets the same loading indicators as a successful reply and unblocks
			// scroll-triggered loads.
			Utils.log("LOG", "Error");
			pullToRefreshListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
			onLoadMoreComplete(true);
			loadingMore = false;
			// Unless a load-more failed, the label shows whatever text it had before, and the list is emptied.
			if (type != TYPE_LOADING.LOAD_MORE)
			{
				noResultLabel.setVisibility(View.VISIBLE);
				if (adapter != null)
				{
					adapter.clearListView();
				}
			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue volleyQueue, ArrayList<VolleyRequest> arrayTask, int position)
		{
			// Hides the progress bar and footer; loadingMore is left unchanged here.
			Utils.log("LOG", "Error");
			progressBar.setVisibility(View.GONE);
			onLoadMoreComplete(true);
		}
	}
}
