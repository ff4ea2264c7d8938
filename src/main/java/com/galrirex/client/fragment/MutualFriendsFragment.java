/*
 * Shows the mutual friends shared with the user held by SearchActivity, as a paged, swipeable list
 * with pull-to-refresh and a name search box. Every load goes through getDataFromServer or search,
 * which build a paged GET URL from the shared offset and start a LoadMutualFriendTask. The task
 * signs the request, then merges each page into either the browse list or the search list and
 * pushes it to the adapter through setFriendslist. The flags loadingMore and stopLoadingData, read
 * by the scroll listener, keep a second page request from starting while one is running or after
 * the server has run out of entries.
 */
package com.galrirex.client.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.adapter.FriendsAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class MutualFriendsFragment extends BaseFragment {

    /**
     * Value sent as startIndex for the next page. Browse and search share it, and any load that is
     * not LOAD_MORE resets it to 0.
     */
    private int offset = 0;
    private View loadMoreView;
    /**
     * True while a request is in flight. It starts true, so scrolling cannot start a load-more
     * before the first response arrives.
     */
    private boolean loadingMore = true;
    /**
     * Set once the server returns no entries. onPreExecute clears it again for refresh and first
     * loads, but not for LOAD_MORE.
     */
    private boolean stopLoadingData = false;
    public FriendsAdapter adapter;
    private ProgressBar progressBar;
    private boolean isMe;
    private PullToRefreshSwipeListView mPullToRefreshList;

    private EditText searchInput;
    private TextView countLabel;
    private TextView clearTextButton;
    private final String KEY = "mutual";
    /**
     * Holds the totalResults text from the last non-empty page. The count label shows this value,
     * not the number of rows in the list.
     */
    private String countMutual = "";
    public SwipeListView listView;
    private ArrayList<JSONObject> arrayMutualFriend = new ArrayList<>();
    private ArrayList<JSONObject> arraySearch = new ArrayList<>();
    /**
     * Scroll position saved before a LOAD_MORE page is applied, so the list stays where it was
     * instead of jumping to the top.
     */
    private Parcelable state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mutual_friends, container, false);

        countLabel = (TextView) rootView.findViewById(R.id.tv_total_mutual_friend);
        mPullToRefreshList = (PullToRefreshSwipeListView) rootView.findViewById(R.id.listView);
        listView = mPullToRefreshList.getRefreshableView();
        loadMoreView = rootView.findViewById(R.id.lay_loading);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);


        listView.setOffsetLeft(convertDpToPixel(160f));
        listView.setSwipeCloseAllItemsWhenMoveList(true);
        listView.setChoiceMode(SwipeListView.CHOICE_MODE_SINGLE);

        // isMe comes from the host activity, so the fragment must be attached to a SearchActivity.
        // The same flag is also passed to the adapter.
        isMe = ((SearchActivity)getActivity()).isMe;
        // Only the user's own friend list can be swiped open for options
        if (isMe) {
            listView.setSwipeMode(3);

        }else{
            listView.setSwipeMode(0);
        }

        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                super.onOpened(position, toRight);
                // The swipe list reports positions one higher than the adapter indices used by
                // checkShowOption, so one is subtracted before the call.
                adapter.checkShowOption(position - 1, true);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                super.onClosed(position, fromRight);
                adapter.checkShowOption(position - 1, false);
            }

            @Override
            public void onClickFrontView(int position) {
            }
        });

        // searchInput is only assigned further down, but this callback runs after onCreateView
        // returns. By then the field is set.
        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
                // Any text in the search box makes a pull-to-refresh rerun the search from the
                // start instead of reloading the full list.
                if(searchInput.getText().length() > 0){
                    search(searchInput.getText().toString(),VolleyAsyncTask.TYPE_LOADING.REFRESH);
                }else{
                    getDataFromServer(VolleyAsyncTask.TYPE_LOADING.REFRESH);
                }

            }
        });

        searchInput =  (EditText) rootView.findViewById(R.id.search_input);
        clearTextButton =  (TextView) rootView.findViewById(R.id.clear_text);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The box reacts only to the keyboard's search action with non-empty text. It then
                // hides the keyboard and returns true to consume the event. Any other case returns
                // false, so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(searchInput.getText().length() > 0){
                        search(searchInput.getText().toString(), VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // A page is requested only when all of these hold: the last row is visible, no
                // request is running, the server has not run out, and the list is longer than the
                // screen. For example, first 5 + visible 10 = total 15 triggers. A list of 8 rows
                // that all fit on screen does not.
                if (lastInScreen == totalItemCount) {
                    if (!loadingMore) {
                        if (stopLoadingData == false) {
                            // Begin asynctask to load more
                            if (visibleItemCount < totalItemCount) {
                                if(searchInput.getText().length() > 0){
                                    search(searchInput.getText().toString(),VolleyAsyncTask.TYPE_LOADING.LOAD_MORE);
                                }else{
                                    getDataFromServer(VolleyAsyncTask.TYPE_LOADING.LOAD_MORE);
                                }

                            }
                        }
                    }
                }
            }
        });

        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text first matters: later refreshes and scroll loads check the box
                // to choose search or browse mode.
                searchInput.setText("");
                getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);

            }
        });


        getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
        // Hides the load-more footer at start. onPreExecute only shows it for LOAD_MORE requests.
        onLoadMoreComplete(true);
        return rootView;
    }

    private void onLoadMoreComplete(final boolean showAllLoaded) {
        if (showAllLoaded) {
            loadMoreView.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scales dp by densityDpi/160 and truncates the result. For example, 160 dp at 320 dpi gives
     * 160 × 2.0 = 320 px, and 1.5 px would become 1.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * The adapter is created on the first non-empty list and updated after that. A null or empty
     * list detaches and drops the adapter and shows "0", so the next non-empty list builds a new
     * adapter.
     */
    public void setFriendslist(ArrayList<JSONObject> list){
        if (list != null && list.size() > 0){
            if (adapter == null) {
                adapter = new FriendsAdapter(getActivity(),list,isMe);
                listView.setAdapter(adapter);
            } else {
                adapter.setArrayFriendList(list);
            }
            countLabel.setText(countMutual+" "+getString(R.string.txt_title_friend));
        }else{
            listView.setAdapter(null);
            adapter = null;
            countLabel.setText("0 "+getString(R.string.txt_title_friend));
        }
    }

    /**
     * Counts the rows currently in the adapter, unlike setFriendslist, which shows the server's
     * total.
     */
    public void reCount(){
        countLabel.setText(adapter.getCount()+" "+getString(R.string.txt_title_friend));
    }

    /**
     * The search flag picks which stored list (arraySearch or arrayMutualFriend) a response is
     * merged into. The type decides whether the response replaces that list or appends to it.
     */
    private class LoadMutualFriendTask extends VolleyAsyncTask {
        private boolean search;
        private TYPE_LOADING type;

        public LoadMutualFriendTask(Context context, RequestQueue request_queue, int method, String mUrl, boolean search,TYPE_LOADING type) {
            super(context, request_queue, method, mUrl);
            Utils.log("LoadMutualFriendTask", mUrl);
            this.search = search;
            this.type = type;
        }

        @Override
        public void onPreExecute(RequestQueue mRequest_queue, ArrayList<VolleyRequest> mList, int position) {
            // Setting this first blocks the scroll listener from starting another request until a
            // post or error callback clears it.
            loadingMore = true;
            VolleyRequest req = mList.get(position);

            // A signing failure is only logged, and the request setup goes on.
            try {
                OAuth.getInstance().signVolleyRequest(req);
            }catch (Exception e){
                LJLog.log(e);
            }

            // LOAD_MORE shows the footer and keeps stopLoadingData as it is. FIRST_LOAD shows the
            // spinner. Both FIRST_LOAD and refresh re-allow paging by clearing stopLoadingData.
            if (type == TYPE_LOADING.LOAD_MORE){
                onLoadMoreComplete(false);
            }else if (type == TYPE_LOADING.FIRST_LOAD) {
                stopLoadingData = false;
                progressBar.setVisibility(View.VISIBLE);
            }else {
                stopLoadingData = false;
            }
        }

        @Override
        public void onPostExecute(RequestQueue mRequest_queue, ArrayList<VolleyRequest> mList, int position, String response) {
            try {
                JSONObject jsonResult = new JSONObject(response);
                Utils.log("LOG",jsonResult.toString());
                // A response without "entry", or with an empty entry array, marks the end of the
                // data and stops further load-more requests.
                if (jsonResult.has("entry")){
                    JSONArray arrarItem = jsonResult.getJSONArray("entry");
                    if (arrarItem != null && arrarItem.length() > 0) {
                        countMutual = jsonResult.getString("totalResults");
                        // Communities are left out of the friend list
                        ArrayList<JSONObject> array = new ArrayList<>();
                        for (int i = 0; i < arrarItem.length(); i++) {
                            JSONObject object = arrarItem.getJSONObject(i);
                            if(!object.getString("lj_journalType").equalsIgnoreCase("community")){
                                array.add(object);
                            }
                        }

                        // Offset grows by the requested page size, not by the number of rows kept.
                        // Dropping community entries therefore does not shift the next startIndex.
                        offset += Constants.CONSTANT_LOADMORE_COUNT;
                        if(search){
                            // A new search or refresh replaces the stored results. LOAD_MORE
                            // appends to them and saves the scroll position so it can be restored
                            // after the adapter update.
                            if (type != TYPE_LOADING.LOAD_MORE){
                                arraySearch.clear();
                                state = null;
                            }else{
                                state = listView.onSaveInstanceState();
                            }
                            arraySearch.addAll(array);
                            setFriendslist(arraySearch);
                            if(state != null){
                                listView.onRestoreInstanceState(state);
                            }
                        }else{
                            if (type != TYPE_LOADING.LOAD_MORE){
                                arrayMutualFriend.clear();
                                state = null;
                            }else{
                                state = listView.onSaveInstanceState();
                            }
                            arrayMutualFriend.addAll(array);
                            setFriendslist(arrayMutualFriend);
                            if(state != null){
                                listView.onRestoreInstanceState(state);
                            }
                        }
                    }else {
                        stopLoadingData = true;
                        // With no entries on a first load or refresh, the stored list for that
                        // mode is shown again. For a new search, search() has already emptied
                        // arraySearch, so the list clears and the label reads 0.
                        if (type != TYPE_LOADING.LOAD_MORE) {
                            if(search){
                                setFriendslist(arraySearch);
                            }else{
                                setFriendslist(arrayMutualFriend);
                            }
                        }
                    }
                }else{
                    stopLoadingData = true;
                }
            }catch (Exception e){
                LJLog.log(e);
            }
            // Every path ends the pull-to-refresh animation, hides the spinner and footer, and
            // clears loadingMore, so scrolling can request pages again.
            mPullToRefreshList.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            onLoadMoreComplete(true);
            loadingMore = false;
        }

        /**
         * On a request error the same cleanup runs, but the stored lists, offset and
         * stopLoadingData are left unchanged.
         */
        @Override
        public void onErrorExecute(RequestQueue mRequest_queue, ArrayList<VolleyRequest> mList, int position, VolleyError error) {
            Utils.log("LOG","Error");
            mPullToRefreshList.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            onLoadMoreComplete(true);
            loadingMore = false;
        }

        @Override
        public void onErrorBeforeRun(RequestQueue mRequest_queue, ArrayList<VolleyRequest> mList, int position) {
            Utils.log("LOG","Error");
            mPullToRefreshList.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            onLoadMoreComplete(true);
            loadingMore = false;
        }

    }

    private void getDataFromServer(VolleyAsyncTask.TYPE_LOADING type) {
        JSONObject userInfo = ((SearchActivity)getActivity()).userInfo;
        String pram = "?fields=id,displayName,preferredUsername,aboutMe,birthday,gender,thumbnailUrl,profileUrl,lj_journalType,addresses,name,urls,relationships";
        // Reads userid from the activity's userInfo, so that data must be loaded before any
        // request is made.
        String userId = userInfo.get("userid").toString();
        // Only LOAD_MORE continues from the current offset. Every other type starts again at index
        // 0.
        if (type != VolleyAsyncTask.TYPE_LOADING.LOAD_MORE){
            offset = 0;
        }
        new LoadMutualFriendTask(getActivity(), mRequestQueue, Request.Method.GET,
                "https://people-api.example:81/os/1.0/rest/people/" + userId +"/@mutual"+pram+"&startIndex="+offset+"&count="+ Constants.CONSTANT_LOADMORE_COUNT,
                false,type).execute(false);
    }

    private void search(String search,VolleyAsyncTask.TYPE_LOADING type) {
        // A new search resets paging and empties the old search results before the request starts,
        // so stale rows never mix with the new query.
        if (type != VolleyAsyncTask.TYPE_LOADING.LOAD_MORE){
            offset = 0;
            arraySearch.clear();
        }
        JSONObject userInfo = ((SearchActivity)getActivity()).userInfo;
        String pram = "?filterBy=displayName&filterOp=contains&filterValue=";
        String userId = userInfo.get("userid").toString();
        // The search text is URI-encoded before being appended, so spaces and symbols cannot break
        // the query string. Paging uses the same startIndex and count pattern as the full list.
        new LoadMutualFriendTask(getActivity(), mRequestQueue, Request.Method.GET,
                "https://people-api.example:81/os/1.0/rest/people/" + userId +"/@mutual"+pram+Uri.encode(search)+"&startIndex="+offset+"&count="+ Constants.CONSTANT_LOADMORE_COUNT,
                true,type).execute(false);
    }
}
