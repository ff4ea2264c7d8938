/*
 * Shows a pull-to-refresh list of communities. It can show the signed-in user's own communities,
 * communities browsed by category, or the result of a display-name search. A spinner, filled from
 * a category request, picks the source. Pulling to refresh, scrolling to the end, clearing the
 * search and changes in page visibility all issue requests through the two nested Volley task
 * classes. Each task's callbacks parse the JSON reply into plain row objects, append them or
 * replace the list with them, and call setData. The tasks and the listeners share the paging state
 * in the fields: the loadingMore and stopLoadingData flags, two next-page offsets and
 * isNoMoreData.
 */
package com.galrirex.client.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.adapter.CommunitiesAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONException;
import com.galrirex.client.xml2json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The host must be a SearchActivity, because onCreateView and setUserVisibleHint cast
 * getActivity() to read its userInfo; any other host throws ClassCastException there.
 */
public class CommunitiesFragment extends BaseFragment {

    /**
     * Request kinds for LoadCommunityCategoryAndComunity: the category list for the spinner, a
     * page of browsed communities, or a page of the user's own communities. onPostExecute branches
     * on them, so they only need to differ from each other.
     */
    private static final int TYPE_CATEGORY = 10;
    private static final int TYPE_FILTER = 11;
    private static final int TYPE_MY_COMMUNITY = 12;

    /**
     * Wraps the real ListView; it drives the pull gesture, and onRefreshComplete must be called
     * after every request path so the refresh indicator stops.
     */
    private PullToRefreshListView mPullToRefreshList;
    private TextView clearTextButton;

    private EditText searchInput;
    View rootView;

    Context mActivity;
    Spinner sn_filter;
    CommunitiesAdapter adapter;

    /**
     * Overlay shown only while a FIRST_LOAD request runs; every success and error callback hides
     * it again.
     */
    private LinearLayout lay_first_load;
    FrameLayout empty_layout;
    RelativeLayout lay_search;
    public ListView listView;
    private RelativeLayout lay_fillter;

    /**
     * Spinner entries in display order, so index equals spinner position. Category ids are read
     * from it by position. Leading placeholder entries carry only a name: "My community" and "All"
     * when signed in, just "All" otherwise.
     */
    ArrayList<JSONObject> arrayCommunitiesCategory = new ArrayList<JSONObject>();
    /**
     * Rows shown outside search mode, in both filter and my-communities mode. A first-page
     * response clears it, a load-more response appends to it, and clearSearch redisplays it
     * without a request.
     */
    ArrayList<JSONObject> arrayCommunities = new ArrayList<JSONObject>();
    /**
     * Search results only; search clears it before each request so old hits do not mix with new
     * ones.
     */
    private ArrayList<JSONObject> arraySearch = new ArrayList<>();
    JSONObject userInfo;
    /**
     * Set once the first load for the current visible period has started, so repeated visibility
     * callbacks do not fetch again.
     */
    boolean _areCommunitiesLoaded;
    /**
     * Lets a signed-in user's spinner skip its first selection callback, because getMyComunity has
     * already filled the list for position 0.
     */
    boolean isFirstTime = false;
    /**
     * True while the list shows browsed communities (TYPE_FILTER) rather than the user's own.
     * Refresh, clearSearch and scroll paging check it to choose which request to send.
     */
    boolean isFilterList = false;

    // used for loading more communities
    private boolean loadingMore = true;
    /**
     * Cleared in the LoadCommunityCategoryAndComunity constructor and set again when that task
     * succeeds or fails, so scrolling does not start a page request while one is pending.
     */
    private boolean stopLoadingData = false;
    /**
     * Footer spinner toggled by onLoadMoreComplete.
     */
    private View loadMoreView;
    private TextView noResultLabel;
    /**
     * startIndex for the next my-communities page, taken from the startIndex the server echoes
     * plus one page.
     */
    int nextIndexForLoadingMore = 0;

    /**
     * Page size sent as count or pagesize in every paged request.
     */
    private final int itemPerPage = Constants.CONSTANT_LOADMORE_COUNT;
    /**
     * Offset for the next browsed-communities page. getDataFilterCommunity resets it to 0, and
     * each TYPE_FILTER response advances it.
     */
    int nextIndexForLoadingMoreGlobal = 0;
    final String KEY;
    /**
     * Set when a page comes back empty, which stops scroll paging. A pull-to-refresh clears it.
     */
    boolean isNoMoreData;

    public CommunitiesFragment() {
        KEY = "community";
        isNoMoreData = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept as the Context for the request tasks built later.
        mActivity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_communities,
                container, false);
        // May be null; the filter and load branches below check for that before reading userid.
        userInfo = ((SearchActivity)getActivity()).userInfo;

        empty_layout = (FrameLayout) rootView.findViewById(R.id.empty_layout);
        lay_fillter = (RelativeLayout) rootView.findViewById(R.id.lay_fillter);
        sn_filter = (Spinner) rootView.findViewById(R.id.sn_filter);
        lay_first_load = (LinearLayout) rootView.findViewById(R.id.lay_first_load);

        mPullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        // The adapter and scroll listener go on this inner view, not on the wrapper.
        listView = mPullToRefreshList.getRefreshableView();

        loadMoreView = rootView.findViewById(R.id.lay_loading);
        // Stays hidden until a load-more request shows it.
        loadMoreView.setVisibility(View.GONE);

        lay_search = (RelativeLayout) rootView.findViewById(R.id.lay_search);
        noResultLabel = (TextView)rootView.findViewById(R.id.noResultLabel);
        searchInput = (EditText) rootView.findViewById(R.id.search_input);
        clearTextButton = (TextView) rootView.findViewById(R.id.clear_text);

        // Only the keyboard's search action with non-empty text starts a search; returning true
        // consumes the event, and false lets other actions fall through to default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(searchInput.getText().length() > 0){
                        try {
                            search(searchInput.getText().toString().trim());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Hides the keyboard once the request is sent, so the results are not
                        // covered.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });

        // The clear control empties the query and brings back the community list.
        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.log("LOG","onClick");
                clearSearch();
            }

        });

        // Chooses what to reload: the current search if there is query text, or else the active
        // list mode.
        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh may find new rows again, so paging is allowed to resume.
                isNoMoreData = false;
                if(searchInput.getText().length() > 0){
                    try {
                        search(searchInput.getText().toString().trim());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // loadingMore starts out true and only a finished task sets it false. Until
                    // then, refresh just ends the indicator instead of starting a second request.
                    if(!loadingMore){
                        if(isFilterList) {
                            getDataFilterCommunity(sn_filter.getSelectedItemPosition());
                        }else{
                            // The own-communities request needs userInfo, so a signed-out user in
                            // this mode only has the gesture finished.
                            if(LJSharedPreference.isLogin(getActivity())){
                                getMyComunity(VolleyAsyncTask.TYPE_LOADING.REFRESH);
                            }
                            else{
                                mPullToRefreshList.onRefreshComplete();
                            }
                        }
                    }
                    else{
                        mPullToRefreshList.onRefreshComplete();
                    }
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Page at the bottom only while more data may exist.
                if(!isNoMoreData) {
                    // Position just past the last visible row. For example, first 5 plus 10
                    // visible is 15, which equals a total of 15 when the end is reached.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Also requires that no task is running (loadingMore) and that the previous
                    // one has finished (stopLoadingData).
                    if ((lastInScreen == totalItemCount) && !(loadingMore) && (stopLoadingData)) {
                        // Skips paging when every row already fits on screen, so a short list does
                        // not request more on layout.
                        if (visibleItemCount < totalItemCount) {
                            if (isFilterList) {
                                loadingMoreGlobalComunity();
                            } else {
                                // Own-community paging passes the offset computed from the last
                                // response's startIndex.
                                loadingMoreComunity(nextIndexForLoadingMore);
                            }
                        }
                    }
                }
            }
        });

        // The category filter shows for a signed-out user, or for a signed-in user viewing their
        // own profile; it is hidden for another user's profile.
        if (LJSharedPreference.isLogin(getActivity())) {
            if (userInfo != null ){
                // Strips the domain prefix from the id before comparing it in isMyUser.
                String id =  userInfo.getString("userid").replace("galrirex.com:", "");
                if(isMyUser(id)){
                    lay_fillter.setVisibility(View.VISIBLE);

                }else{
                    lay_fillter.setVisibility(View.GONE);
                }
            }
        } else {
            lay_fillter.setVisibility(View.VISIBLE);
        }
        // Search is offered only to signed-in users, matching the OAuth-signed search request.
        checkShowHideSearchUI();
        // the pager may show this page before it is attached; its first load then runs here
        setUserVisibleHint(getUserVisibleHint());

        return rootView;
    }

    /**
     * Toggles the search bar on the stored sign-in state.
     */
    private void checkShowHideSearchUI() {
        if(LJSharedPreference.isLogin(getActivity())){
            lay_search.setVisibility(View.VISIBLE);
        }
        else{
            lay_search.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the people endpoint for an exact display-name match with the given text and fetches the
     * fields SearchCommunityTask reads. Offline, it shows an alert and sends nothing.
     */
    private void search(String search) throws UnsupportedEncodingException {
        if(isOnline()) {
            // Cleared here, before the request, so that error paths which show an empty result
            // start from an empty list.
            arraySearch.clear();
            String url = "https://api-host.example:81/os/1.0/rest/people?" +
                    "filterBy=displayName&" +
                    "filterOp=equals&" +
                    "filterValue="+ URLEncoder.encode(search, "UTF-8") +
                    "&fields=id,displayName,preferredUsername,aboutMe,birthday," +
                    "gender,thumbnailUrl,profileUrl,lj_journalType," +
                    "addresses,name,urls,relationships" ;

            // FIRST_LOAD makes the task show the full-screen loading overlay.
            new SearchCommunityTask(
                    getActivity(),
                    mRequestQueue,
                    Request.Method.GET,
                    url,
                    VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD).execute(false);
        } else {
            showAlertDialog(getString(R.string.network_problem));
        }
    }

    /**
     * Empties the query. It redraws cached communities if any exist, or else reloads the active
     * mode, unless a request is still running.
     */
    public void clearSearch() {
        searchInput.setText("");
        if(arrayCommunities != null && arrayCommunities.size() > 0){
            // Non-search mode, so an empty list shows the empty layout rather than the no-result
            // label.
            setData(arrayCommunities, false);
        }
        else{
            if(!loadingMore){
                if(isFilterList) {
                    getDataFilterCommunity(sn_filter.getSelectedItemPosition());
                }else{

                    // Unlike the refresh path, this does not check sign-in first and relies on
                    // userInfo being set.
                    getMyComunity(VolleyAsyncTask.TYPE_LOADING.REFRESH);
                }
            }
            else{
                mPullToRefreshList.onRefreshComplete();
            }
        }
    }

    /**
     * Runs the first load when the page becomes visible with its view created; onCreateView calls
     * it too, because the pager may set visibility before the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // All three conditions must hold. Any other call, including a second visible call after
        // loading, clears the flag, so a later visible call with a view loads again.
        if (isVisibleToUser && !_areCommunitiesLoaded && rootView != null) {
            if (LJSharedPreference.isLogin(getActivity())) {
                // Re-read here because the activity may have filled userInfo after onCreateView.
                userInfo = ((SearchActivity)getActivity()).userInfo;

                if (userInfo != null ){
                    String id =  userInfo.getString("userid").replace("galrirex.com:", "");
                    // Only the user's own profile gets categories; another user's profile lists
                    // just their communities.
                    if(isMyUser(id)){
                        getDataCommunityCategory();
                    }
                    getMyComunity(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
                } else {
                    showAlertDialog(getResources().getString(R.string.error_data));
                }

            } else {
                // Signed-out users get only the category list. Its spinner then selects position
                // 0, and the selection callback loads the "All" page.
                getDataCommunityCategory();
            }
            _areCommunitiesLoaded = true;

        } else {
            _areCommunitiesLoaded = false;
        }

    }
    /**
     * Parses the stored user-info JSON on every call and compares its userid by exact string
     * equality with the given id.
     */
    private boolean isMyUser(String profileId){

        String profile = LJSharedPreference.getUserInfo(getActivity());
        JSONObject jUserInfo= new JSONObject(profile);
        String mUserId = jUserInfo.getString("userid");

        if (mUserId.equals(profileId)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Scales by density relative to the 160 dpi baseline and truncates. At densityDpi 480, 10 dp
     * becomes 10 × 3 = 30 px.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }



    // display data
    public void setData(ArrayList<JSONObject> list, boolean isSearch){

        // Reuses the adapter when there are rows, which keeps the scroll position. An empty or
        // null list gets a fresh empty adapter instead.
        if(list != null && list.size() > 0){
            if(adapter == null){

                adapter = new CommunitiesAdapter( getActivity(), list);
                listView.setAdapter(adapter);

            }else{
                // Passes the field list itself, so later appends to arrayCommunities reach the
                // adapter on the next notify.
                adapter.setArrayData(list);
                adapter.notifyDataSetChanged();

            }
        }

        else {
            adapter = new CommunitiesAdapter( getActivity(), new ArrayList<JSONObject>());
            listView.setAdapter(adapter);

        }

        // Search mode uses the no-result label as its empty state and hides the community empty
        // layout; list mode does the reverse.
        if(isSearch){
            empty_layout.setVisibility(View.GONE);
            if(adapter != null && adapter.getCount() > 0){
                noResultLabel.setVisibility(View.GONE);
            }
            else{
                noResultLabel.setVisibility(View.VISIBLE);
            }
        }
        else{
            noResultLabel.setVisibility(View.GONE);
            if(adapter != null && adapter.getCount() > 0){
                empty_layout.setVisibility(View.GONE);
            }
            else{
                empty_layout.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Fills the spinner with each entry's name, in list order, so spinner positions match
     * arrayCommunitiesCategory indexes.
     */
    public void setCategoryList(ArrayList<JSONObject> values){

        List<String> list = new ArrayList<>();

        for(int i=0; i<values.size(); i++){
            list.add(values.get(i).getString("name"));
        }

        // The application context is passed to the adapter, so the row layouts are inflated with
        // it.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.view_communities_category_title, list);
        dataAdapter.setDropDownViewResource(R.layout.view_communities_category);

        sn_filter.setAdapter(dataAdapter);

        // The selection callback that follows is handled by the isFirstTime logic below.
        sn_filter.setSelection(0);

        sn_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A filter change leaves search mode, so the query is emptied.
                searchInput.setText("");
                if(LJSharedPreference.isLogin(getActivity())){
                    // The first selection for a signed-in user is skipped, because position 0 ("My
                    // community") is already loaded. Later selections fetch.
                    if(isFirstTime){
                        getDataFilterCommunity(position);
                    }
                    else{
                        isFirstTime = true;
                    }
                }
                else{
                    getDataFilterCommunity(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

    }

    /**
     * One request of a kind given by type. It shares the fragment's list and paging fields and
     * updates them in its callbacks. isLoadingMore chooses append over replace, and typeLoading
     * decides whether the first-load overlay appears.
     */
    public class LoadCommunityCategoryAndComunity extends VolleyAsyncTask {

        int type = TYPE_CATEGORY;
        boolean isLoadingMore = false;
        private TYPE_LOADING typeLoading;

        public LoadCommunityCategoryAndComunity(Context context,
                                                RequestQueue request_queue, int method, String url, int type, boolean isLoadingMore, TYPE_LOADING typeLoading) {
            super(context, request_queue, method, url);
            Utils.log("URLGetProfile",url);
            this.type = type;
            this.isLoadingMore = isLoadingMore;
            this.typeLoading = typeLoading;
            // Marks a request as pending, so onScroll will not page until a callback sets this
            // back.
            stopLoadingData = false;

        }

        @Override
        public void onPreExecute(RequestQueue queue,
                                    ArrayList<VolleyRequest> arrayRequest, int position) {

            VolleyRequest request = arrayRequest.get(position);

            try {
                // Only the own-communities request is OAuth-signed. The category and browse
                // requests go out unsigned, and a signing failure is logged while the request
                // still runs.
                if (type == TYPE_MY_COMMUNITY) {
                    OAuth.getInstance().signVolleyRequest(request);
                }

            } catch (Exception ex) {
                LJLog.log(ex);

            }

            // LOAD_MORE and NO_SHOW_LOADING requests rely on the footer or on nothing, not on the
            // full-screen overlay.
            if(typeLoading == TYPE_LOADING.FIRST_LOAD)
            {
                if(lay_first_load != null){
                    lay_first_load.setVisibility(View.VISIBLE);

                }
            }
        }

        @Override
        public void onPostExecute(RequestQueue queue,
                                     ArrayList<VolleyRequest> arrayRequest, int position, String result) {
            try {
                // Browse reply: result.communities is an array of rows already in the adapter's
                // shape, so they are added without mapping.
                if (type == TYPE_FILTER) {
                    isFilterList = true;
                    JSONObject jsonResult = new JSONObject(result);
                    Utils.log("LOG", "TYPE_FILTER: " + jsonResult.toString());

                    // case not load more
                    if (!isLoadingMore) {
                        // A first-page request replaces the list; a load-more request keeps what
                        // is shown.
                        arrayCommunities.clear();
                    }


                    // Advances on every reply, even an empty one. With a page size of 20,
                    // getDataFilterCommunity resets the offset to 0, the first reply makes it 20,
                    // and the next load-more asks from 20 and leaves 40.
                    nextIndexForLoadingMoreGlobal = nextIndexForLoadingMoreGlobal + itemPerPage;

                    if(jsonResult.has("result")){

                        JSONObject data = jsonResult.getJSONObject("result");
                        if(data.has("communities")){
                            JSONArray arrayCom = data.getJSONArray("communities");
                            if(arrayCom != null && arrayCom.length() > 0){
                                for(int i=0; i<arrayCom.length(); i++){
                                    JSONObject obj = arrayCom.getJSONObject(i);
                                    arrayCommunities.add(obj);

                                }
                                isNoMoreData = false;
                            }
                            else{
                                // An empty page ends scroll paging. If "result" or "communities"
                                // is missing, isNoMoreData keeps its old value.
                                isNoMoreData = true;
                            }
                        }
                    }

                    setData(arrayCommunities, false);

                } else if (type == TYPE_CATEGORY) {
                    JSONObject jsonResult = new JSONObject(result);
                    Utils.log("LOG", "TYPE_CATEGORY: " + jsonResult.toString());

                    // Rebuilt from scratch each time, so spinner positions start over from 0.
                    arrayCommunitiesCategory.clear();


                    if(jsonResult.has("result")){
                        // The "My community" placeholder exists only when signed in; this shifts
                        // "All" to position 1, which is why the position checks differ by sign-in
                        // state.
                        if(LJSharedPreference.isLogin(getActivity())){
                            JSONObject json = new JSONObject();
                            try {
                                json.put("name", getResources().getString(R.string.my_community));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arrayCommunitiesCategory.add(json);
                        }

                        // Placeholders hold only a name, so code that reads an "id" by position
                        // must not hit these indexes.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("name", getResources().getString(R.string.all));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        arrayCommunitiesCategory.add(json);

                        JSONObject data = jsonResult.getJSONObject("result");
                        if(data.has("categories")){
                            JSONArray arrayCate = data.getJSONArray("categories");
                            if(arrayCate != null && arrayCate.length() > 0){
                                // Some replies wrap the categories in one extra array; the first
                                // element's type decides whether to unwrap one level.
                                if(arrayCate.get(0) instanceof JSONArray) {
                                    arrayCate = arrayCate.getJSONArray(0);
                                }
                                for(int i=0; i<arrayCate.length(); i++){
                                    JSONObject obj;
                                    obj = arrayCate.getJSONObject(i);

                                    arrayCommunitiesCategory.add(obj);
                                }
                            }
                        }

                    }

                    setCategoryList(arrayCommunitiesCategory);

                } else if (type == TYPE_MY_COMMUNITY) {
                    // The own-communities reply puts the list back into non-filter mode for
                    // refresh and paging.
                    isFilterList = false;

                    JSONObject jsonResult = new JSONObject(result);
                    // startIndex arrives as a string. If it is missing or not numeric, an
                    // exception is thrown before the list is touched and is logged below. For
                    // example, startIndex "40" with a page size of 20 gives a next index of 60.
                    int currentStartIndex = Integer.parseInt(jsonResult.getString("startIndex")) ;
                    nextIndexForLoadingMore = itemPerPage + currentStartIndex;

                    // case not load more
                    if (!isLoadingMore) {
                        arrayCommunities.clear();
                    }

                    if(jsonResult.has("entry")){
                        JSONArray arrayCate = jsonResult.getJSONArray("entry");
                        Utils.log("LOG", "TYPE_MY_COMMUNITY: " + arrayCate.toString());

                        if(arrayCate != null && arrayCate.length() > 0){
                            for(int i=0; i<arrayCate.length(); i++){
                                JSONObject obj;
                                obj = arrayCate.getJSONObject(i);

                                // Maps each people entry to the keys the adapter reads. userpic
                                // falls back to an empty string, and both display_name and
                                // username take displayName.
                                JSONObject community = new JSONObject();
                                if(obj.has("thumbnailUrl")){
                                    community.put("userpic", obj.getString("thumbnailUrl"));
                                }
                                else{
                                    community.put("userpic" , "");
                                }
                                community.put("display_name", obj.getString("displayName"));

                                // Drops the domain prefix so the stored id matches ids used
                                // elsewhere in this class.
                                String jId = obj.getString("id").replace("galrirex.com:", "");

                                community.put("id", jId);
                                community.put("username", obj.getString("displayName"));

                                if(obj.has("relationships")) {
                                    community.put("relationships", obj.getJSONArray("relationships"));
                                }

                                arrayCommunities.add(community);
                            }
                            isNoMoreData = false;
                        }
                        else{
                            isNoMoreData = true;
                        }
                    }

                    setData(arrayCommunities, false);
                }

            } catch (Exception e) {
                LJLog.log(e);
            }

            // Runs whether parsing succeeded or not, so the overlay, flags, footer and refresh
            // indicator are always reset.
            if(lay_first_load != null) {
                lay_first_load.setVisibility(View.GONE);
            }

            // Re-enables scroll paging and marks that no request is in flight;
            // onLoadMoreComplete(true) then hides the footer.
            stopLoadingData = true;
            loadingMore = false;
            onLoadMoreComplete(!loadingMore);

            mPullToRefreshList.onRefreshComplete();

        }

        @Override
        public void onErrorExecute(RequestQueue queue,
                                      ArrayList<VolleyRequest> arrayRequest, int position,
                                      VolleyError error) {
            // Clears the same indicators and flags as a successful reply, shows a failure alert,
            // and leaves the current rows in place.
            try {
                hideProgressDialog();
                onLoadMoreComplete(true);
                if(lay_first_load != null) {
                    lay_first_load.setVisibility(View.GONE);
                }

                showAlertDialog(getResources().getString(R.string.failed_to_get_data));

                mPullToRefreshList.onRefreshComplete();

                stopLoadingData = true;
                loadingMore = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorBeforeRun(RequestQueue queue,
                                        ArrayList<VolleyRequest> arrayRequest, int position) {
            // Called when the request could not be started. It clears the overlay, flags and
            // refresh indicator the same way.
            try {


                hideProgressDialog();
                if(lay_first_load != null) {
                    lay_first_load.setVisibility(View.GONE);
                }
                showAlertDialog(getResources().getString(R.string.failed_to_get_data));

                mPullToRefreshList.onRefreshComplete();

                stopLoadingData = true;
                loadingMore = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JSON-RPC 2.0 call passed in the query string with a fixed id of 1. NO_SHOW_LOADING keeps the
     * overlay hidden, and the reply goes to setCategoryList.
     */
    public void getDataCommunityCategory(){

        String urlCategory = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\"," +
                "\"method\":\"browse.get_categories\",\"params\":{},\"id\":1}";
        new LoadCommunityCategoryAndComunity(
                mActivity,
                mRequestQueue,
                Request.Method.GET,
                urlCategory,
                TYPE_CATEGORY,
                false,
                VolleyAsyncTask.TYPE_LOADING.NO_SHOW_LOADING).execute(false);
    }

    /**
     * Requests the next own-communities page from index. It sets loadingMore and shows the footer
     * first, so onScroll and refresh stay quiet until the reply.
     */
    public void loadingMoreComunity(int index){
        Utils.log("LOGG", "loadingMoreComunity");
        loadingMore = true;
        onLoadMoreComplete(!loadingMore);

        // Needs userInfo to be non-null, as getMyComunity does.
        String id = userInfo.getString("userid").replace("galrirex.com:", "");
        String url = "https://api-host.example:81/os/1.0/rest/people/"+ id +"/@friends?" +
                "filterBy=lj_journalType&filterOp=contains&filterValue=community" +
                "&startIndex="+index+
                "&count="+itemPerPage+
                "&fields=id,displayName,preferredUsername,aboutMe,birthday," +
                "gender,thumbnailUrl,profileUrl,lj_journalType," +
                "addresses,name,urls,relationships" ;
        // isLoadingMore true makes the reply append to arrayCommunities.
        new LoadCommunityCategoryAndComunity(
                mActivity,
                mRequestQueue,
                Request.Method.GET,
                url,
                TYPE_MY_COMMUNITY,
                true,
                VolleyAsyncTask.TYPE_LOADING.LOAD_MORE).execute(false);
    }

    /**
     * Requests the next browsed page at nextIndexForLoadingMoreGlobal for the spinner's current
     * choice. The "All" entry is at position 1 when signed in and at position 0 when signed out,
     * because of the placeholder layout built for the category reply.
     */
    public void loadingMoreGlobalComunity(){
        Utils.log("LOGG", "loadingMoreGlobalComunity");
        loadingMore = true;
        onLoadMoreComplete(!loadingMore);

        isFilterList = true;

        String url = "";

        if(LJSharedPreference.isLogin(getActivity())){

            // Signed in, position 1 is "All", so category_id is left out.
            if(sn_filter.getSelectedItemPosition() == 1){

                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\",\"method\":" +
                        "\"browse.get_communities\",\"params\":{\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"" + nextIndexForLoadingMoreGlobal + "\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";
            }

            else{

                // Any other position is a real category, and its id is read from the entry at the
                // same index.
                String id = arrayCommunitiesCategory.get(sn_filter.getSelectedItemPosition()).getString("id");

                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\",\"method\":" +
                        "\"browse.get_communities\",\"params\":{\"category_id\":\"" + id + "\",\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"" + nextIndexForLoadingMoreGlobal + "\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";

            }
            new LoadCommunityCategoryAndComunity(
                    mActivity,
                    mRequestQueue,
                    Request.Method.GET,
                    url,
                    TYPE_FILTER,
                    true,
                    VolleyAsyncTask.TYPE_LOADING.LOAD_MORE).execute(false);

        }
        else{

            // Signed out, "All" is at position 0.
            if(sn_filter.getSelectedItemPosition() == 0){

                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\",\"method\":" +
                        "\"browse.get_communities\",\"params\":{\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"" + nextIndexForLoadingMoreGlobal + "\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";
            }

            else{

                String id = arrayCommunitiesCategory.get(sn_filter.getSelectedItemPosition()).getString("id");

                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\",\"method\":" +
                        "\"browse.get_communities\",\"params\":{\"category_id\":\"" + id + "\",\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"" + nextIndexForLoadingMoreGlobal + "\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";

            }
            new LoadCommunityCategoryAndComunity(
                    mActivity,
                    mRequestQueue,
                    Request.Method.GET,
                    url,
                    TYPE_FILTER,
                    true,
                    VolleyAsyncTask.TYPE_LOADING.LOAD_MORE).execute(false);
        }
    }

    /**
     * Loads the first own-communities page (startIndex 0) and replaces the list. The caller's
     * typeLoading picks FIRST_LOAD with the overlay or REFRESH without it.
     */
    public void getMyComunity(VolleyAsyncTask.TYPE_LOADING typeLoading){

        isFilterList = false;
        // Needs userInfo to be non-null.
        String id = userInfo.getString("userid").replace("galrirex.com:", "");
        String url = "https://api-host.example:81/os/1.0/rest/people/"+ id +"/@friends?" +
                "filterBy=lj_journalType&filterOp=contains&filterValue=community" +
                "&startIndex=0"+
                "&count="+itemPerPage+
                "&fields=id,displayName,preferredUsername,aboutMe,birthday," +
                "gender,thumbnailUrl,profileUrl,lj_journalType," +
                "addresses,name,urls,relationships" ;


        new LoadCommunityCategoryAndComunity(
                mActivity,
                mRequestQueue,
                Request.Method.GET,
                url,
                TYPE_MY_COMMUNITY,
                false,
                typeLoading).execute(false);

    }

    /**
     * Loads the first page for a spinner position. Position meanings depend on sign-in state:
     * signed in, 0 is the user's own communities, 1 is "All" and later positions are categories;
     * signed out, 0 is "All" and later positions are categories.
     */
    public void getDataFilterCommunity(int possition){

        // Restarts browse paging, so the first reply moves the offset to exactly one page.
        nextIndexForLoadingMoreGlobal = 0;

        String url = "";

        if(LJSharedPreference.isLogin(getActivity())){

            if(possition == 0){
                // Own communities use startIndex paging, not this offset.
                getMyComunity(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
            }

            else if(possition == 1){
                // Set before the request, so refresh and paging already treat the list as browse
                // mode while it loads.
                isFilterList = true;
                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\"," +
                        "\"method\":\"browse.get_communities\",\"params\":{\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"0\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";

                new LoadCommunityCategoryAndComunity(
                        mActivity,
                        mRequestQueue,
                        Request.Method.GET,
                        url,
                        TYPE_FILTER,
                        false,
                        VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD).execute(false);
            }

            else{
                isFilterList = true;
                String id = arrayCommunitiesCategory.get(possition).getString("id");
                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\"," +
                        "\"method\":\"browse.get_communities\",\"params\":{\"category_id\":\""+ id +"\",\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"0\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";

                new LoadCommunityCategoryAndComunity(
                        mActivity,
                        mRequestQueue,
                        Request.Method.GET,
                        url,
                        TYPE_FILTER,
                        false,
                        VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD).execute(false);

            }

        }
        else{
            if(possition == 0){
                isFilterList = true;
                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\"," +
                        "\"method\":\"browse.get_communities\",\"params\":{\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"0\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";

                new LoadCommunityCategoryAndComunity(
                        mActivity,
                        mRequestQueue,
                        Request.Method.GET,
                        url,
                        TYPE_FILTER,
                        false,
                        VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD).execute(false);
            }

            else{
                isFilterList = true;
                String id = arrayCommunitiesCategory.get(possition).getString("id");
                url = "https://api-host.example:81/__api/?request={\"jsonrpc\":\"2.0\"," +
                        "\"method\":\"browse.get_communities\",\"params\":{\"category_id\":\""+ id +"\",\"pagesize\":\"" + itemPerPage + "\",\"offset\":\"0\"}," +
                        "\"id\":"+ Utils.generateRequestId(Calendar.getInstance().getTimeInMillis()) +"}";

                new LoadCommunityCategoryAndComunity(
                        mActivity,
                        mRequestQueue,
                        Request.Method.GET,
                        url,
                        TYPE_FILTER,
                        false,
                        VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD).execute(false);

            }
        }
    }

    /**
     * true hides the footer and false shows it; callers pass !loadingMore.
     */
    private void onLoadMoreComplete(boolean complete) {
        if(complete){
            loadMoreView.setVisibility(View.GONE);
        }
        else{
            loadMoreView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs one display-name search. It always signs the request and turns the reply into at most
     * one community row in arraySearch.
     */
    public class SearchCommunityTask extends VolleyAsyncTask {
        private TYPE_LOADING type;
        public SearchCommunityTask(Context context, RequestQueue request_queue,
                                   int method, String url, TYPE_LOADING type) {
            super(context, request_queue, method, url);
            Utils.log("LoadFriendOfTask",url);
            this.type = type;
        }

        @Override
        public void onPreExecute(RequestQueue queue,
                                    ArrayList<VolleyRequest> arrayRequest, int position) {

            VolleyRequest request = arrayRequest.get(position);
            try {
                // Signing failures are logged and the request still runs.
                OAuth.getInstance().signVolleyRequest(request);
            } catch (Exception ex) {
                LJLog.log(ex);
            }

            if(type == TYPE_LOADING.FIRST_LOAD)
            {
                if(lay_first_load != null) {
                    lay_first_load.setVisibility(View.VISIBLE);
                }

            }

        }

        @Override
        public void onPostExecute(RequestQueue queue,
                                     ArrayList<VolleyRequest> arrayRequest, int position, String result) {
            try {

                // The reply is read as a single person object; it becomes a row only when
                // lj_journalType is "community".
                JSONObject obj = new JSONObject(result);
                Utils.log("LOG", obj.toString());
                if(obj.has("lj_journalType"))
                {
                    if(obj.getString("lj_journalType").equals("community")) {
                        // Builds the same keys as the own-communities mapping, so
                        // CommunitiesAdapter can show search hits.
                        JSONObject community = new JSONObject();
                        if (obj.has("thumbnailUrl")) {
                            community.put("userpic", obj.getString("thumbnailUrl"));
                        } else {
                            community.put("userpic", "");
                        }
                        community.put("display_name", obj.getString("displayName"));

                        String jId = obj.getString("id").replace("galrirex.com:", "");

                        community.put("id", jId);
                        community.put("username", obj.getString("displayName"));
                        if (obj.has("relationships")) {
                            community.put("relationships", obj.getJSONArray("relationships"));
                        }
                        arraySearch.add(community);
                    }
                }


            } catch (Exception e) {
                LJLog.log(e);
            }

            // Called even after a parse failure, so search mode always ends showing either the
            // hits or the no-result label.
            setData(arraySearch, true);

            if(lay_first_load != null) {
                lay_first_load.setVisibility(View.GONE);
            }
            mPullToRefreshList.onRefreshComplete();
        }

        @Override
        public void onErrorExecute(RequestQueue queue,
                                      ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
            Utils.log("LOG", "Error");
            mPullToRefreshList.onRefreshComplete();
            if(lay_first_load != null) {
                lay_first_load.setVisibility(View.GONE);
            }
            // A null list gives an empty adapter, and search mode then shows the no-result label.
            setData(null,true);
        }

        @Override
        public void onErrorBeforeRun(RequestQueue queue,
                                        ArrayList<VolleyRequest> arrayRequest, int position) {
            Utils.log("LOG", "Error");
            mPullToRefreshList.onRefreshComplete();
            if(lay_first_load != null) {
                lay_first_load.setVisibility(View.GONE);
            }
            setData(null,true);
        }

    }
}
