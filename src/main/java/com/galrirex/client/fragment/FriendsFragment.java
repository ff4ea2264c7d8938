/*
 * Shows a paged, swipeable friends list that the user can search, pull to refresh and extend by
 * scrolling to the bottom. Every load goes through getDataFromServer or search, which build a
 * paged GET request from the host activity's userInfo and run a LoadFriendsTask. The task's
 * callbacks parse the reply, filter and tag each person, append the page to arrayFriends or
 * arraySearch, and push that list to the adapter through setData. The fields loadingMore and
 * stopLoadingData are shared between the scroll callback and the task, so that only one page is
 * fetched at a time and fetching stops after an empty page. The offset fields carry the paging
 * position from one request to the next.
 */
package com.galrirex.client.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewTouchListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.adapter.FriendsAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyAsyncTask.TYPE_LOADING;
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

public class FriendsFragment extends BaseFragment implements SwipeListViewTouchListener.OnCustomOnScrollListener {
    private Context context;
    private final String KEY = "friends";
    /**
     * Holds the accumulated pages of the plain friends list. It is cleared on a first load or
     * refresh and appended to on load-more, so clearSearch can show it again without a new
     * request.
     */
    private ArrayList<JSONObject> arrayFriends = new ArrayList<JSONObject>();
    /**
     * Holds the accumulated search results, kept apart from arrayFriends so that clearing a search
     * can restore the friends list.
     */
    private ArrayList<JSONObject> arraySearch = new ArrayList<JSONObject>();
    public SwipeListView listView;
    private EditText searchInput;
    private View loadMoreView;
    private ProgressBar progressBar;
    /**
     * Value sent as startIndex for friends requests. getDataFromServer resets it to zero for every
     * mode except LOAD_MORE, and it grows by one page size after each non-empty page.
     */
    private int offset = 0;
    /**
     * Value sent as startIndex for search requests. search resets it, and every successful search
     * reply advances it by one page size.
     */
    private int searchOffset = 0;
    /**
     * Starts true, so no scroll-triggered page can be requested until the first request completes
     * and sets it to false.
     */
    private boolean loadingMore = true;
    /**
     * Set once the server returns no entries, which stops further load-more requests until a first
     * load or refresh clears it again.
     */
    private boolean stopLoadingData = false;
    public FriendsAdapter adapter;
    /**
     * Stays false until the first onResume, so that resume skips the refresh that would duplicate
     * the load started in onCreateView.
     */
    private boolean firstCreate = false;
    private boolean isMe;
    private TextView clearTextButton;
    private TextView noResultLabel;
    private PullToRefreshSwipeListView mPullToRefreshList;
    /**
     * Scroll state of the list, captured before a load-more page replaces the adapter data and
     * restored afterwards so the visible rows do not jump. It is null for a first load or refresh.
     */
    private Parcelable state;
    /**
     * Favorite group read from preferences; isBelongFavoriteGroup compares its id against each
     * friend's group mask.
     */
    private JSONObject jsonFavorite;
    /**
     * Own user id, used to drop the user's own entry from the friends list.
     */
    private String myProfileID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        mPullToRefreshList = (PullToRefreshSwipeListView) rootView.findViewById(R.id.listView);
        listView = mPullToRefreshList.getRefreshableView();
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResultLabel = (TextView) rootView.findViewById(R.id.lbl_noresult);
        // The swipe offset is given in dp and converted, so the revealed width matches across
        // screen densities.
        listView.setOffsetLeft(convertDpToPixel(160f));

        Bundle bundle = getArguments();
        // Without an isMe argument, the swipe mode keeps the list's default and isMe stays false.
        if (bundle != null && bundle.containsKey("isMe")) {
            isMe = bundle.getBoolean("isMe");
            if (isMe) {
                listView.setSwipeMode(3);
            } else {
                listView.setSwipeMode(0);
            }
        }

        // A failure to read or parse either preference is only logged, which leaves jsonFavorite
        // or myProfileID null.
        try {
            String favorite = LJSharedPreference.getFavoriteGroup(context);
            if (!Utils.isStringEmpty(favorite)) {
                jsonFavorite = new JSONObject(LJSharedPreference.getFavoriteGroup(context));
            }
            JSONObject json = new JSONObject(LJSharedPreference.getUserInfo(context));
            myProfileID = json.getString("userid");
        } catch (Exception e) {
            LJLog.log(e);
        }
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
            }

            @Override
            public void onOpened(int position, boolean toRight) {
                super.onOpened(position, toRight);
                // The reported position is one higher than the adapter index, so it is reduced by
                // one before it reaches the adapter; list position 1 opens adapter row 0.
                adapter.checkShowOption(position - 1, true);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                super.onClosed(position, fromRight);
                adapter.checkShowOption(position - 1, false);
            }
        });
        searchInput = (EditText) rootView.findViewById(R.id.search_input);

        clearTextButton = (TextView) rootView.findViewById(R.id.clear_text);
        loadMoreView = rootView.findViewById(R.id.lay_loading);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search key with non-empty text starts a search and consumes the event;
                // otherwise false is returned so the default editor action still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchInput.getText().length() > 0) {
                        try {
                            search(searchInput.getText().toString(), TYPE_LOADING.FIRST_LOAD);
                        } catch (UnsupportedEncodingException e) {
                            LJLog.log(e);
                        }
                        // Hides the soft keyboard after submitting, so the results are not
                        // covered.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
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

        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {

            @Override
            public void onRefresh(
                    PullToRefreshBase<SwipeListView> refreshView) {
                reLoadData();
            }
        });
        // The swipe library's touch listener wraps scrolling; this fragment is registered as its
        // custom listener so that scroll events reach onCusomScroll while swipe handling keeps
        // working.
        SwipeListViewTouchListener touchListener = listView.getMakeScrollListener();
        touchListener.setCustomOnScrollListener(this);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        // Hides the load-more footer until a LOAD_MORE request shows it.
        onLoadMoreComplete(true);
        if (LJSharedPreference.isLogin(getActivity())) {
            getDataFromServer(TYPE_LOADING.FIRST_LOAD);
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LJLog.log("FriendsFragment", "onResume");
        if (LJSharedPreference.isLogin(getActivity())) {
            // A return to this screen refreshes the friends list only when no search text is
            // present, so an active search result is not replaced.
            if (firstCreate && searchInput.getText().length() == 0) {
                getDataFromServer(TYPE_LOADING.REFRESH);
            }
            firstCreate = true;
        }
    }


    @Override
    public void onCusomScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible: with firstVisibleItem 10, visibleItemCount 5 and
        // totalItemCount 15, lastInScreen is 15 and a page is requested. The visibleItemCount <
        // totalItemCount test stops it when the whole list already fits on screen.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount
                && !loadingMore
                && !stopLoadingData
                && visibleItemCount < totalItemCount) {
            // The search box decides which source gets the next page, so paging continues
            // whichever list is shown.
            if (searchInput.getText().length() > 0) {
                try {
                    search(searchInput.getText().toString(),
                            TYPE_LOADING.LOAD_MORE);
                } catch (UnsupportedEncodingException e) {
                    LJLog.log(e);
                }
            } else {
                getDataFromServer(TYPE_LOADING.LOAD_MORE);
            }

        }
    }

    /**
     * Restores the cached friends list without a request when it has rows; an empty cache falls
     * back to a fresh first load.
     */
    public void clearSearch() {
        searchInput.setText("");
        if (arrayFriends != null && arrayFriends.size() > 0) {
            setData(arrayFriends);
        } else {
            getDataFromServer(TYPE_LOADING.FIRST_LOAD);
        }
    }

    /**
     * Called by pull-to-refresh; it repeats the current search when text is present, otherwise it
     * refreshes the friends list from offset zero.
     */
    public void reLoadData() {
        if (searchInput.getText().length() > 0) {
            try {
                search(searchInput.getText().toString(), TYPE_LOADING.REFRESH);
            } catch (UnsupportedEncodingException e) {
                LJLog.log(e);
            }
        } else {
            getDataFromServer(TYPE_LOADING.REFRESH);
        }
    }

    /**
     * Scales by densityDpi / 160; for example, 160 dp at 320 dpi gives 160 × 2 = 320 px, and the
     * fraction is truncated by the int cast.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    private void onLoadMoreComplete(boolean complete) {
        if (complete) {
            loadMoreView.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the adapter on the first non-empty list and later swaps only its data. An empty or
     * null list shows the no-result label and clears any rows already shown.
     */
    public void setData(ArrayList<JSONObject> object) {
        if (object != null && object.size() > 0) {
            if (adapter == null) {
                adapter = new FriendsAdapter(getActivity(),
                        object, isMe);
                listView.setAdapter(adapter);
            } else {
                adapter.setArrayFriendList(object);
            }
            // Closes any row left swiped open, so the new data is not drawn with a stale open
            // state.
            listView.closeOpenedItems();
            noResultLabel.setVisibility(View.GONE);
        } else {
            noResultLabel.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.clearlistview();
            }
        }
    }

    /**
     * Any failure here, including a host activity that is not a SearchActivity or a bad
     * favorite-group preference, is caught and logged, and no request is sent.
     */
    public void getDataFromServer(TYPE_LOADING type) {
        try {
            if (type != TYPE_LOADING.LOAD_MORE) {
                offset = 0;
            }
            // Nothing is requested while the activity has no userInfo.
            JSONObject userInfo = ((SearchActivity) getActivity()).userInfo;
            if (userInfo != null) {
                String userId = null;
                String favorite_groupId = null;
                String pram = "?fields=id,displayName,preferredUsername,aboutMe,birthday,gender,thumbnailUrl,profileUrl,lj_journalType,addresses,name,urls,relationships,lj_groupMask";

                // When userInfo has a favorite group, the group's members are requested instead of
                // the user's full friends list; the group id comes from preferences, not from
                // userInfo.
                if (userInfo.has("favorite_group")) {
                    JSONObject favorite_group = new JSONObject(LJSharedPreference.getFavoriteGroup(getActivity()));
                    favorite_groupId = favorite_group.getInt("id") + "";
                    new LoadFriendsTask(getActivity(), mRequestQueue, Request.Method.GET, "https://friends-api.example:81/os/1.0/rest/people/@me/"
                            + favorite_groupId + pram + "&startIndex="
                            + offset + "&count="
                            + Constants.CONSTANT_LOADMORE_COUNT, false, type).execute(false);
                } else {
                    userId = userInfo.get("userid").toString();
                    new LoadFriendsTask(getActivity(), mRequestQueue, Request.Method.GET, "https://friends-api.example:81/os/1.0/rest/people/" + userId
                            + "/@friends" + pram
                            + "&startIndex=" + offset + "&count="
                            + Constants.CONSTANT_LOADMORE_COUNT, false, type).execute(false);
                }

            }
        } catch (Exception e) {
            LJLog.log(e);
        }
    }

    /**
     * Unlike getDataFromServer, only the encoding exception is declared, and the callers catch
     * just that one.
     */
    private void search(String search, TYPE_LOADING type) throws UnsupportedEncodingException {
        // A new search or refresh starts from an empty result list and index zero; LOAD_MORE keeps
        // both so the next page is appended.
        if (type != TYPE_LOADING.LOAD_MORE) {
            arraySearch.clear();
            searchOffset = 0;
        }
        JSONObject userInfo = ((SearchActivity) getActivity()).userInfo;
        String userId = null;
        // Asks the server for people whose displayName equals the typed text; the text is
        // URL-encoded as UTF-8 before it is added to the query.
        String pram = "?filterBy=displayName&filterOp=equals&filterValue=";
        String favorite_groupId = null;
        if (userInfo.has("favorite_group")) {
            JSONObject favorite_group = new JSONObject(LJSharedPreference.getFavoriteGroup(getActivity()));
            favorite_groupId = favorite_group.getInt("id") + "";
            new LoadFriendsTask(getActivity(), mRequestQueue, Request.Method.GET, "https://friends-api.example:81/os/1.0/rest/people/@me/"
                    + favorite_groupId + pram
                    + URLEncoder.encode(search, "UTF-8") + "&startIndex=" + searchOffset + "&count="
                    + Constants.CONSTANT_LOADMORE_COUNT, true, type).execute(false);
        } else {
            userId = userInfo.get("userid").toString();
            new LoadFriendsTask(getActivity(), mRequestQueue, Request.Method.GET, "https://friends-api.example:81/os/1.0/rest/people/"
                    + userId + "/@friends" + pram
                    + URLEncoder.encode(search, "UTF-8") + "&startIndex="
                    + searchOffset + "&count=" + Constants.CONSTANT_LOADMORE_COUNT, true, type).execute(false);
        }
    }

    /**
     * Returns true as soon as any relationship entry has the value "friend", compared without
     * case; an empty array gives false.
     */
    private boolean isFriendActual(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            String type = array.getJSONObject(i).getString("value");
            if (type.equalsIgnoreCase("friend")) {
                return true;
            }


        }
        return false;
    }

    /**
     * Utils.getGroupMask turns the mask into a list of integers, and the friend belongs when that
     * list contains the favorite group id. With no favorite loaded the result is false.
     */
    private boolean isBelongFavoriteGroup(long lj_groupMask) {
        ArrayList<Integer> array = Utils.getGroupMask(lj_groupMask);
        if (jsonFavorite != null && array.contains(jsonFavorite.getInt("id"))) {
            return true;
        }

        return false;
    }

    /**
     * Runs one signed request for either the friends list or a search; the search flag chooses how
     * the reply is parsed, and the loading type chooses the indicators and whether the page
     * replaces or extends the list.
     */
    public class LoadFriendsTask extends VolleyAsyncTask {
        private boolean search;
        private TYPE_LOADING type;

        public LoadFriendsTask(Context context, RequestQueue request_queue,
                               int type, String url, boolean search, TYPE_LOADING loading_type) {
            super(context, request_queue, type, url);
            Utils.log("URLLoadFriendsTask", url);
            this.search = search;
            this.type = loading_type;
        }

        @Override
        public void onPreExecute(RequestQueue queue,
                                 ArrayList<VolleyRequest> arrayRequest, int position) {
            // Disable load more
            loadingMore = true;
            // The request is signed with OAuth before it is sent; a signing failure is only logged
            // and the request goes on.
            VolleyRequest request = arrayRequest.get(position);
            try {
                OAuth.getInstance().signVolleyRequest(request);
            } catch (Exception e) {
                LJLog.log(e);
            }

            // Load-more shows the footer, refresh relies on the pull-to-refresh header, and first
            // load shows the central progress bar. Both refresh and first load re-enable paging.
            if (type == TYPE_LOADING.LOAD_MORE) {
                onLoadMoreComplete(false);
            } else if (type == TYPE_LOADING.REFRESH) {
                stopLoadingData = false;
            }else{
                progressBar.setVisibility(View.VISIBLE);
                stopLoadingData = false;
            }

        }

        @Override
        public void onPostExecute(RequestQueue queue,
                                  ArrayList<VolleyRequest> arrayRequest, int position,
                                  String result) {
            LJLog.log("LoadFriendsTask", result);
            try {
                JSONObject jsonResult = new JSONObject(result);
                // Search replies are handled as one person object rather than an entry array, and
                // the result is flagged as a search row and never as a favorite.
                if (search) {
                    // The search offset advances for every reply, whether or not the person passes
                    // the journal-type filter.
                    searchOffset += Constants.CONSTANT_LOADMORE_COUNT;
                    if (type != TYPE_LOADING.LOAD_MORE) {
                        arraySearch.clear();
                        state = null;
                    } else {
                        // The list position is saved before setData, because replacing the adapter
                        // data would otherwise move the list back to the top.
                        state = listView.onSaveInstanceState();
                    }
                    if (jsonResult.has("relationships")) {
                        jsonResult.put("isFriend", isFriendActual(jsonResult.getJSONArray("relationships")));
                    } else {
                        jsonResult.put("isFriend", false);
                    }
                    jsonResult.put("belongFavorite", false);
                    jsonResult.put("search", true);
                    // Only people whose lj_journalType is present and is neither community nor
                    // news are kept; a reply without that field is dropped.
                    if (jsonResult.has("lj_journalType")
                            && !(jsonResult.getString("lj_journalType").equalsIgnoreCase("community") || jsonResult.getString("lj_journalType").equalsIgnoreCase("news")))
                        arraySearch.add(jsonResult);
                    setData(arraySearch);
                    if (state != null) {
                        listView.onRestoreInstanceState(state);
                    }
                } else {
                    if (jsonResult.has("entry")) {

                        JSONArray arrarItem = jsonResult
                                .getJSONArray("entry");
                        if (arrarItem != null && arrarItem.length() > 0) {
                            ArrayList<JSONObject> array = new ArrayList<JSONObject>();

                            for (int i = 0; i < arrarItem.length(); i++) {
                                JSONObject object = arrarItem
                                        .getJSONObject(i);
                                // Each entry is tagged with isFriend and belongFavorite before
                                // filtering, so the adapter can read both flags from the same
                                // object.
                                if (object.has("relationships")) {
                                    object.put("isFriend", isFriendActual(object.getJSONArray("relationships")));
                                } else {
                                    object.put("isFriend", false);
                                }

                                if (object.has("lj_groupMask")
                                        && isBelongFavoriteGroup(object.getLong("lj_groupMask"))) {
                                    object.put("belongFavorite", true);
                                } else {
                                    object.put("belongFavorite", false);
                                }
                                // Drops community and news journals and the user's own entry; an
                                // entry without lj_journalType is kept. The own id is matched
                                // after the id prefix is removed.
                                if ((!object.has("lj_journalType") || !(object.getString("lj_journalType").equalsIgnoreCase("community") || object.getString("lj_journalType").equalsIgnoreCase("news")))
                                        && !myProfileID.equalsIgnoreCase(object.getString("id").replace("galrirex.com:", ""))) {
                                    array.add(object);
                                }
                            }
                            // Offset grows by the full page size, not by the number of kept rows;
                            // if the page size were 10, a page with 2 communities would add 8 rows
                            // but still move offset from 0 to 10, so the next startIndex skips no
                            // server entries.
                            offset += Constants.CONSTANT_LOADMORE_COUNT;
                            if (type != TYPE_LOADING.LOAD_MORE) {
                                arrayFriends.clear();
                                state = null;
                            } else {
                                state = listView.onSaveInstanceState();
                            }
                            arrayFriends.addAll(array);
                            setData(arrayFriends);
                            if (state != null) {
                                listView.onRestoreInstanceState(state);
                            }
                            // Only the user's own list is cached, and what is stored is the raw
                            // entry array before filtering.
                            if (isMe) {
                                LJSharedPreference.setTempFriends(context, arrarItem.toString());
                            }

                        } else {
                            // An empty page marks the end of the data. A first load or refresh
                            // still redisplays the current list, but a load-more keeps the rows
                            // already shown.
                            stopLoadingData = true;
                            if (type != TYPE_LOADING.LOAD_MORE) {
                                if (search) {
                                    setData(arraySearch);
                                } else {
                                    setData(arrayFriends);
                                }
                            }
                            if (type == TYPE_LOADING.FIRST_LOAD) {
                                noResultLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A reply with no entry array also ends paging; the no-result label is
                        // shown only for a first load.
                        if (type == TYPE_LOADING.FIRST_LOAD) {
                            noResultLabel.setVisibility(View.VISIBLE);
                        }
                        stopLoadingData = true;
                    }
                }
            } catch (Exception e) {
                LJLog.log(e);
            }
            // These resets run after parsing even when parsing threw, so the indicators always
            // close and paging is re-enabled for the next scroll.
            mPullToRefreshList.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            onLoadMoreComplete(true);

            loadingMore = false;
        }

        @Override
        public void onErrorExecute(RequestQueue queue,
                                   ArrayList<VolleyRequest> arrayRequest, int position,
                                   VolleyError error) {
            Utils.log("LOG", "onErrorExecute");
            mPullToRefreshList.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            onLoadMoreComplete(true);
            loadingMore = false;
            // A failed load-more keeps the rows already shown, while a failed first load or
            // refresh empties the list and shows the no-result label.
            if (type != TYPE_LOADING.LOAD_MORE) {
                noResultLabel.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.clearlistview();
                }
            }
        }

        @Override
        public void onErrorBeforeRun(RequestQueue queue,
                                     ArrayList<VolleyRequest> arrayRequest, int position) {
            Utils.log("LOG", "onErrorBeforeRun");
            // Only the central and footer indicators are hidden here; the refresh header and
            // loadingMore are left as they are.
            progressBar.setVisibility(View.GONE);
            onLoadMoreComplete(true);
        }

    }
}
