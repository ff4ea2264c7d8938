/*
 * Search screen with three swipeable pages: the friends list, the "friend of" list and
 * communities. onCreate reads an optional JSON "data" extra into userInfo and compares its userid
 * with the stored login to set isMe. It then builds the three fragments in a fixed order and picks
 * the first page from login state and the extra's "tab" key. Login-gated pages send the user to
 * LoginActivity, and notifyLogin reloads the page that was tapped. Inner VolleyAsyncTask
 * subclasses sign and post editfriends XML-RPC requests for adding or removing friends and
 * favorite-group membership, and update the friends page from the replies.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.galrirex.client.adapter.ViewPagerStateAdapter;
import com.galrirex.client.fragment.BaseFragment;
import com.galrirex.client.fragment.CommunitiesFragment;
import com.galrirex.client.fragment.FriendFollowFragment;
import com.galrirex.client.fragment.FriendsFragment;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.StructValue;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.view.CustomViewPager;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {

    /**
     * First pager page; the add-friend and remove-friend tasks update its adapter directly.
     */
    FriendsFragment friend;
    /**
     * Second pager page; cleared by the add-friend task and reloaded when its tab is selected
     * while logged in.
     */
    FriendFollowFragment friendFollow;
    CustomViewPager viewPaper;

    /**
     * Stays false when no "data" extra arrives, so both list fragments then get isMe false in
     * their arguments.
     */
    public boolean isMe;
    /**
     * The user whose lists are shown, parsed from the launch extra; notifyLogin replaces it with
     * the logged-in user's id and name.
     */
    public JSONObject userInfo = null;
    /**
     * Page order defines the pager indices: 0 friends, 1 friend-of, 2 communities. notifyLogin
     * casts list.get(0) and list.get(1) on that order.
     */
    ArrayList<BaseFragment> list = new ArrayList<BaseFragment>();
    private Context context;
    /**
     * Created lazily and shared by addFriend and removeFriend; each call rewrites its message and
     * OK listener, so the last caller's JSON is what gets sent.
     */
    private ConfirmDialog dialog;
    /**
     * Defaults to true, so adding friends stays allowed when the stored user lacks "is_validated"
     * or reading it throws.
     */
    private boolean isValidated = true;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_search);

        context = this;
        PagerSlidingTabStrip tab = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPaper = (CustomViewPager) findViewById(R.id.pager);

        // The extra must be a JSON string under "data"; without it userInfo stays null and the
        // generic search title is used.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("data")) {
                String data = getIntent().getStringExtra("data");
                userInfo = new JSONObject(data);
            }
        }

        // A failure reading the stored login is only logged, so isMe and isValidated keep their
        // defaults.
        if (userInfo != null) {
            String userId = userInfo.get("userid").toString();
            try {
                JSONObject userJS = new JSONObject(LJSharedPreference.getUserInfo(context));
                LJLog.log("SearchActivity", "userid: " + userJS.getString("userid") + " - myid: " + userId);
                // Case-insensitive string compare of the stored login's userid against the shown
                // user's userid.
                if (userJS.getString("userid").equalsIgnoreCase(userId)) {
                    isMe = true;
                    LJLog.log("SearchActivity", "isME");
                } else {
                    LJLog.log("SearchActivity", "notME");
                }
                if (userJS.has("is_validated")) {
                    // Any non-zero value counts as validated, zero as not.
                    isValidated = userJS.getInt("is_validated") != 0 ? true : false;
                }
            } catch (Exception e) {
                LJLog.log(e);
            }
            if (userInfo.has("username")) {
                getSupportActionBar().setTitle(userInfo.getString("username").toUpperCase());
            }

            friend = new FriendsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isMe", isMe);
            friend.setArguments(bundle);
            // The first tab is titled as favorites whenever the extra carries a "favorite_group"
            // key, whatever its value.
            if (userInfo.has("favorite_group")) {
                friend.setTitle(getString(R.string.favorites));
            } else {
                friend.setTitle(getString(R.string.txt_title_infriend));
            }
        } else {
            friend = new FriendsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isMe", isMe);
            friend.setArguments(bundle);
            friend.setTitle(getString(R.string.txt_title_infriend));
        }
        // Built on both paths and given the same isMe flag as the friends fragment.
        friendFollow = new FriendFollowFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMe", isMe);
        friendFollow.setArguments(bundle);
        friendFollow.setTitle(getString(R.string.txt_title_friend_of));

        // Gets no arguments, unlike the two friend lists.
        CommunitiesFragment commu = new CommunitiesFragment();
        commu.setTitle(getApplicationContext().getString(R.string.txt_title_communities));

        list.add(friend);
        list.add(friendFollow);
        list.add(commu);

        // Must come before tab.setViewPager so the tab strip can read the adapter's page titles.
        viewPaper.setAdapter(new ViewPagerStateAdapter(getSupportFragmentManager(), list));

        // With only three pages, a limit of 4 keeps every fragment alive. The tasks below can then
        // reach friend.adapter even when the friends page is off screen.
        viewPaper.setOffscreenPageLimit(4);
        tab.setViewPager(viewPaper);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The username title set earlier wins; otherwise this falls back to the search title.
        if (userInfo == null || !userInfo.has("username")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.search_title));
        }
        // The listener is set on the tab strip, which forwards pager page events.
        tab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting page 0 or 1 reloads it from the server when logged in, or opens login
                // and records which tab was wanted. Page 2 needs no login and is left alone.
                switch (position) {
                    case 0:
                        if (LJSharedPreference.isLogin(SearchActivity.this)) {
                            if (friend != null) {
                                friend.getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
                            }
                        } else {
                            gotoLogin(0);
                        }
                        break;
                    case 1:
                        if (LJSharedPreference.isLogin(SearchActivity.this)) {
                            if (friendFollow != null) {
                                friendFollow.getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
                            }
                        } else {
                            gotoLogin(1);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Logged out always starts on communities. Logged in follows the extra's "tab": 0 and 1
        // map to the same pages and 3 maps to page 2. Any other value leaves the pager where
        // setAdapter left it.
        if (LJSharedPreference.isLogin(this)) {
            if (userInfo != null && userInfo.has("tab")) {
                int index = userInfo.getInt("tab");
                if (index == 0) {
                    viewPaper.setCurrentItem(0);
                } else if (index == 1) {
                    viewPaper.setCurrentItem(1);
                } else if (index == 3) {
                    viewPaper.setCurrentItem(2);
                }
            } else {
                viewPaper.setCurrentItem(0);
            }
        } else {
            viewPaper.setCurrentItem(2);
        }
    }

    /**
     * Asks for confirmation before posting an add-friend request, but only when the stored account
     * is validated; otherwise it shows the not-validated alert and sends nothing.
     */
    public void addFriend(final JSONObject json) {
        if (isValidated) {
            // The dialog is reused, so its OK listener must be reset on every call, as the next
            // lines do.
            if (dialog == null) {
                dialog = new ConfirmDialog(context);
            }
            dialog.setMessage(getString(R.string.do_you_want_to_add_friend));
            dialog.setOkButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task captures this call's json; it is posted only after the user
                    // confirms, and the dialog is dismissed right after it is queued.
                    new AddFriendVolleyTask(SearchActivity.this, mRequestQueue, Request.Method.POST,
                            "https://xmlrpc.example:81/interface/xmlrpc", json).execute(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            showAlertDialog(getString(R.string.email_not_validated));
        }
    }

    /**
     * Sends immediately, with no confirmation or validation check, unlike addFriend.
     */
    public void addFavorite(final JSONObject json) {
        new AddFavoriteGroupVolleyTask(SearchActivity.this, mRequestQueue, Request.Method.POST,
                "https://xmlrpc.example:81/interface/xmlrpc", json).execute(true);
    }

    /**
     * Also unconfirmed; the task recomputes the user's group mask without the favorite group.
     */
    public void removeFavorite(final JSONObject json) {
        new RemoveFavoriteGroupVolleyTask(SearchActivity.this, mRequestQueue, Request.Method.POST,
                "https://xmlrpc.example:81/interface/xmlrpc", json).execute(true);
    }

    /**
     * Hands SendMessageActivity a JSON string that maps the search item's displayName and
     * lj_journalType to display_name and user_type, with an empty subject.
     */
    public void sentMessage(JSONObject json) {
        Intent intent = new Intent(getApplicationContext(), SendMessageActivity.class);
        JSONObject data = new JSONObject();
        data.put("from", SearchActivity.class.getSimpleName());
        data.put("display_name", json.getString("displayName"));
        data.put("user_type", json.getString("lj_journalType"));
        data.put("subject", "");
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Same shared-dialog pattern as addFriend, but with no validation check before unfollowing.
     */
    public void removeFriend(final JSONObject json) {
        if (dialog == null) {
            dialog = new ConfirmDialog(context);
        }
        dialog.setMessage(getString(R.string.do_you_want_to_unfollow));
        dialog.setOkButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RemoveFriendVolleyTask(SearchActivity.this, mRequestQueue, Request.Method.POST,
                        "https://xmlrpc.example:81/interface/xmlrpc", json).execute(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the live object, which notifyLogin may have replaced after a login.
     */
    public JSONObject getUserInfo() {
        return userInfo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_comment_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The add action opens the post composer when logged in; otherwise it opens login tagged with
     * this class's name, so notifyLogin reacts on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add:
                if (LJSharedPreference.isLogin(getApplicationContext())) {
                    AddPostActivity.showAddPost(this);
                } else {
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    JSONObject data = new JSONObject();
                    data.put("from", SearchActivity.class.getSimpleName());
                    intentLogin.putExtra("data", data.toString());
                    startActivity(intentLogin);
                }
                break;
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    /**
     * Logging out on another screen and returning moves the pager to communities, the only page
     * shown without login.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!LJSharedPreference.isLogin(this)) {
            viewPaper.setCurrentItem(2);
        }
    }

    /**
     * Which login-gated tab sent the user to login; notifyLogin treats 0 as friends and anything
     * else as the friend-of page.
     */
    int tabClicked = 0;

    /**
     * The "from" value is the runtime class's simple name, which notifyLogin compares against
     * SearchActivity's name.
     */
    private void gotoLogin(int tab) {
        tabClicked = tab;
        Intent intent = new Intent(this, LoginActivity.class);
        JSONObject data = new JSONObject();
        data.put("from", getClass().getSimpleName());
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Login callback. It acts only when "from" names this class, case-insensitively; other sources
     * are ignored.
     */
    @Override
    public void notifyLogin(Object parameter) {
        JSONObject json = new JSONObject(parameter.toString());
        if (json.has("from")) {
            if (json.getString("from").equalsIgnoreCase(SearchActivity.class.getSimpleName())) {
                JSONObject info = new JSONObject(LJSharedPreference.getUserInfo(getApplicationContext()));
                // The stored userid is round-tripped through int, so a non-numeric id throws here
                // before userInfo is replaced.
                int userId = Integer.parseInt("" + info.get("userid"));
                String username = info.getString("username");

                JSONObject data = new JSONObject();
                // Tab 3 is the value onCreate maps to the communities page; here only the userid
                // and username are used, since the page is chosen from tabClicked.
                data.put("tab", 3);
                data.put("userid", "" + userId);
                data.put("username", username);
                userInfo = data;
                // tabClicked starts at 0, so a login started from the menu action reloads the
                // friends page unless a tab tap recorded 1 earlier.
                if (tabClicked == 0) {
                    viewPaper.setCurrentItem(0);
                    FriendsFragment friendsFragment = (FriendsFragment) list.get(0);
                    friendsFragment.getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
                } else {
                    viewPaper.setCurrentItem(1);
                    FriendFollowFragment friendFollowFragment = (FriendFollowFragment) list.get(1);
                    friendFollowFragment.getDataFromServer(VolleyAsyncTask.TYPE_LOADING.FIRST_LOAD);
                }

            }
        }
    }

    /**
     * True when the stored favorite group's "id" appears among the group ids Utils.getGroupMask
     * derives from the mask. Any exception reading or parsing the stored favorite group is logged
     * and gives false.
     */
    private boolean isBelongFavoriteGroup(int lj_groupMask) {
        ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
        try {
            JSONObject jsonFavorite = new JSONObject(LJSharedPreference.getFavoriteGroup(context));
            if (jsonFavorite != null) {
                if (groupMask.contains(jsonFavorite.getInt("id"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LJLog.log(e);
        }
        return false;
    }

    /**
     * Looks for a relationship entry whose "value" equals "friend" ignoring case; "friendof" does
     * not match here, as equality is exact.
     */
    private boolean isFriendActual(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("value").equalsIgnoreCase("friend")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isFriendActual, but for the value "friendof".
     */
    private boolean isFriendOf(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("value").equalsIgnoreCase("friendof")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts an editfriends "add" that re-sends the user with a group mask including the favorite
     * group. The reply is only checked for a fault message.
     */
    public class AddFavoriteGroupVolleyTask extends VolleyAsyncTask {

        private JSONObject json;

        public AddFavoriteGroupVolleyTask(Context context, RequestQueue request_queue, int method, String url, JSONObject json) {
            super(context, request_queue, method, url);
            LJLog.log("AddFavoriteGroupVolleyTask", url);
            this.json = json;
        }

        /**
         * The Content-Type header is set and the request signed before the XML body is attached.
         * Any exception is only logged, leaving the request without this body.
         */
        @Override
        public void onPreExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id) {
            try {
                VolleyRequest volleyRequest = request.get(id);
                volleyRequest.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
                OAuth.getInstance().signVolleyRequest(volleyRequest);
                XMLBodyRequest xmlData = new XMLBodyRequest();
                xmlData.setOauth(true);
                StructValue structValue = new StructValue();
                int favoriteGroupID = new JSONObject(LJSharedPreference.getFavoriteGroup(SearchActivity.this.context)).getInt("id");
                // The mask starts from the favorite group's own value, and each group the user
                // already has is added to it.
                int favoriteId = Utils.changeGroupMask(favoriteGroupID);
                int lj_groupMask = Integer.parseInt(json.getString("lj_groupMask"));
                LJLog.log("addFavorite", "MyfavoriteId : " + favoriteGroupID + " - lj_groupMask: " + lj_groupMask);
                ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
                for (int i = 0; i < groupMask.size(); i++) {
                    int groupId = groupMask.get(i);
                    favoriteId += Utils.changeGroupMask(groupId);
                }
                String username = json.getString("preferredUsername");
                // One struct carries the username and the new mask as an i4; it is wrapped in an
                // array under the "add" member.
                structValue.setData("username", "string", username).setData("groupmask", "i4", Integer.valueOf(favoriteId));

                ArrayValue valueData = new ArrayValue();
                valueData.setData(structValue);
                String body = xmlData.put("add", valueData).createXMLRequest("LJ.XMLRPC.editfriends");
                LJLog.log("AddFavoriteGroupVolleyTask", body);
                volleyRequest.setPostData(body);
            } catch (Exception e) {
                LJLog.log(e);
            }
        }

        /**
         * A fault is shown only when the reply lacks "added"; success changes no lists or flags
         * here.
         */
        @Override
        public void onPostExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id, String response) {
            LJLog.log("AddFavoriteGroupVolleyTask", response);
            try {
                JSONObject jsonObject = XMLBodyResponse.parseXMLResponse(response);
                LJLog.log("AddFavoriteGroupVolleyTask", "JSON: " + jsonObject.toString());
                if (jsonObject.has("value")) {
                    JSONObject value = jsonObject.getJSONObject("value");
                    if (!value.has("added")) {
                        if (value.has("faultString")) {
                            String faultString = value.getString("faultString");
                            SearchActivity.this.showAlertDialog(faultString);
                        }
                    }
                }
            } catch (Exception e) {
                LJLog.log(e);
            }
        }

        /**
         * Network errors are ignored.
         */
        @Override
        public void onErrorExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id, VolleyError error) {

        }

        @Override
        public void onErrorBeforeRun(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id) {

        }
    }

    /**
     * Posts an editfriends "add" with only the username. On a non-fault reply it refreshes the
     * friends page locally instead of refetching it.
     */
    public class AddFriendVolleyTask extends VolleyAsyncTask {

        private JSONObject json;

        public AddFriendVolleyTask(Context context, RequestQueue request_queue, int method, String url, JSONObject json) {
            super(context, request_queue, method, url);
            this.json = json;
        }

        /**
         * Unlike the favorite tasks, no groupmask is sent. A build failure calls the empty
         * onErrorBeforeRun.
         */
        @Override
        public void onPreExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                 int id) {
            try {
                VolleyRequest volleyRequest = request.get(id);
                volleyRequest.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
                OAuth.getInstance().signVolleyRequest(volleyRequest);
                XMLBodyRequest xmlData = new XMLBodyRequest();
                xmlData.setOauth(true);
                String username = json.getString("preferredUsername");
                StructValue structValue = new StructValue();
                structValue.setData("username", "string", username);
                ArrayValue valueData = new ArrayValue();
                valueData.setData(structValue);
                String body = xmlData.put("add", valueData).createXMLRequest("LJ.XMLRPC.editfriends");
                volleyRequest.setPostData(body);
            } catch (Exception e) {
                onErrorBeforeRun(requestQueue, request, id);
            }
        }

        /**
         * A fault message is shown and returns before any list changes. A reply that fails to
         * parse is only logged and then handled like success.
         */
        @Override
        public void onPostExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                  int id, String response) {
            try {
                JSONObject jsonObject = XMLBodyResponse.parseXMLResponse(response);
                if (jsonObject.has("value")) {
                    JSONObject value = jsonObject.getJSONObject("value");
                    if (value.has("faultString")) {
                        SearchActivity.this.showAlertDialog(value.getString("faultString"));
                        return;
                    }
                }
            } catch (Exception e) {
                LJLog.log(e);
            }
            // Both list fragments drop their search state before the item is reused as a regular
            // list entry.
            friendFollow.clearSearch();
            friend.clearSearch();

            // The search-result JSON is reshaped into a list item: "search" is removed and the
            // isFriend and belongFavorite flags are recomputed from relationships and
            // lj_groupMask.
            json.remove("search");
            if (json.has("relationships")) {
                json.put("isFriend", isFriendActual(json.getJSONArray("relationships")));
            } else {
                json.put("isFriend", false);
            }
            if (json.has("lj_groupMask")) {
                if (isBelongFavoriteGroup(json.getInt("lj_groupMask"))) {
                    json.put("belongFavorite", true);
                } else {
                    json.put("belongFavorite", false);
                }
            } else {
                json.put("belongFavorite", false);
            }

            // The item is put at the top of the friends list unless the friend-of page is showing
            // or the user already has a "friendof" relationship.
            if (viewPaper.getCurrentItem() != 1) {
                if (!json.has("relationships") || !isFriendOf(json.getJSONArray("relationships"))) {
                    friend.adapter.addItemAtBeginning(json);
                }
            }

            // Always ends on the friends page, even when the item was not inserted.
            viewPaper.setCurrentItem(0);
        }

        /**
         * Network errors are ignored.
         */
        @Override
        public void onErrorExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                   int id, VolleyError error) {
        }

        @Override
        public void onErrorBeforeRun(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                     int id) {
        }
    }

    /**
     * Posts an editfriends "add" whose group mask is the user's current mask with the favorite
     * group taken out.
     */
    public class RemoveFavoriteGroupVolleyTask extends VolleyAsyncTask {

        /**
         * Per-request user JSON; inside this class it shadows the activity's userInfo field.
         */
        private JSONObject userInfo;

        public RemoveFavoriteGroupVolleyTask(Context context, RequestQueue request_queue, int method, String url, JSONObject username) {
            super(context, request_queue, method, url);
            this.userInfo = username;
        }

        /**
         * Builds the mask by summing Utils.changeGroupMask over each group id from lj_groupMask,
         * then subtracting the favorite's value.
         */
        @Override
        public void onPreExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id) {
            try {
                VolleyRequest volleyRequest = request.get(id);
                volleyRequest.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
                OAuth.getInstance().signVolleyRequest(volleyRequest);
                XMLBodyRequest xmlData = new XMLBodyRequest();
                xmlData.setOauth(true);
                StructValue structValue = new StructValue();
                int favoriteGroupID = new JSONObject(LJSharedPreference.getFavoriteGroup(SearchActivity.this.context)).getInt("id");
                int favoriteId = 0;
                int lj_groupMask = Integer.parseInt(userInfo.getString("lj_groupMask"));
                LJLog.log("RemoveFavoriteGroupVolleyTask", "MyfavoriteId : " + favoriteGroupID + " - lj_groupMask: " + lj_groupMask);
                ArrayList<Integer> groupMask = Utils.getGroupMask(lj_groupMask);
                for (int i = 0; i < groupMask.size(); i++) {
                    int groupId = groupMask.get(i);
                    favoriteId += Utils.changeGroupMask(groupId);
                }
                // drop the favorite group's bit; a mask of 1 keeps the user as a plain friend
                favoriteId -= Utils.changeGroupMask(favoriteGroupID);
                // For example, a user whose only group is the favorite sums to the favorite's
                // value, and the subtraction leaves 0, so 1 is sent.
                if (favoriteId == 0) {
                    favoriteId = 1;
                }
                structValue.setData("username", "string", userInfo.getString("preferredUsername")).setData("groupmask", "i4", Integer.valueOf(favoriteId));
                ArrayValue valueData = new ArrayValue();
                valueData.setData(structValue);
                String body = xmlData.put("add", valueData).createXMLRequest("LJ.XMLRPC.editfriends");
                LJLog.log("RemoveFavoriteGroupVolleyTask", body);
                volleyRequest.setPostData(body);
            } catch (Exception e) {
                onErrorBeforeRun(requestQueue, request, id);
            }
        }

        /**
         * Same handling as the add-favorite reply: a fault is shown only when "added" is absent,
         * and nothing else is updated.
         */
        @Override
        public void onPostExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id, String response) {
            LJLog.log("RemoveFavoriteGroupVolleyTask", response);
            try {
                JSONObject jsonObject = XMLBodyResponse.parseXMLResponse(response);
                LJLog.log("RemoveFavoriteGroupVolleyTask", "JSON: " + jsonObject.toString());
                if (jsonObject.has("value")) {
                    JSONObject value = jsonObject.getJSONObject("value");
                    if (!value.has("added")) {
                        if (value.has("faultString")) {
                            String faultString = value.getString("faultString");
                            SearchActivity.this.showAlertDialog(faultString);
                        }
                    }
                }
            } catch (Exception e) {
                LJLog.log(e);
            }
        }

        /**
         * Network errors are ignored.
         */
        @Override
        public void onErrorExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id, VolleyError error) {

        }

        @Override
        public void onErrorBeforeRun(RequestQueue requestQueue, ArrayList<VolleyRequest> request, int id) {

        }
    }

    /**
     * Posts an editfriends "delete" naming the user. On success it removes the row from the
     * friends page.
     */
    public class RemoveFriendVolleyTask extends VolleyAsyncTask {

        private JSONObject json;

        public RemoveFriendVolleyTask(Context context, RequestQueue request_queue, int method, String url, JSONObject json) {
            super(context, request_queue, method, url);
            this.json = json;
        }

        @Override
        public void onPreExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                 int id) {
            try {
                VolleyRequest volleyRequest = request.get(id);
                volleyRequest.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
                OAuth.getInstance().signVolleyRequest(volleyRequest);
                XMLBodyRequest xmlData = new XMLBodyRequest();
                xmlData.setOauth(true);
                ArrayValue valueData = new ArrayValue();
                String username = json.getString("preferredUsername");
                // The delete array holds plain username strings, not structs like the add
                // requests.
                valueData.setData("string", username);
                String body = xmlData.put("delete", valueData).createXMLRequest("LJ.XMLRPC.editfriends");
                LJLog.log("RemoveFriendVolleyTask", body);
                volleyRequest.setPostData(body);
            } catch (Exception e) {
                onErrorBeforeRun(requestQueue, request, id);
            }
        }

        /**
         * The row is removed only when the reply value has an "added" key; closeOpenedItems resets
         * any swiped-open rows afterwards.
         */
        @Override
        public void onPostExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                  int id, String response) {
            LJLog.log("RemoveFriendVolleyTask", response);
            try {
                JSONObject jsonObject = XMLBodyResponse.parseXMLResponse(response);
                LJLog.log("RemoveFriendVolleyTask", "JSON: " + jsonObject.toString());
                if (jsonObject.has("value")) {
                    JSONObject value = jsonObject.getJSONObject("value");
                    if (value.has("added")) {
                        friend.adapter.removeItem(json);
                        friend.listView.closeOpenedItems();
                    } else {
                        if (value.has("faultString")) {
                            String faultString = value.getString("faultString");
                            SearchActivity.this.showAlertDialog(faultString);
                        }
                    }
                }
            } catch (Exception e) {
                LJLog.log(e);
            }
        }

        /**
         * Network errors are logged only; the list is left as it was.
         */
        @Override
        public void onErrorExecute(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                   int id, VolleyError error) {
            LJLog.log("RemoveFriendVolleyTask", "onErrorExecute");
        }

        @Override
        public void onErrorBeforeRun(RequestQueue requestQueue, ArrayList<VolleyRequest> request,
                                     int id) {
        }
    }
}
