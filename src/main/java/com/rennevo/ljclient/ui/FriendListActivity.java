package com.rennevo.ljclient.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.ui.separatedlist.FriendListItemObject;
import com.rennevo.ljclient.ui.separatedlist.ListItemContainer;
import com.rennevo.ljclient.utils.ImageDownloader;
import com.rennevo.ljclient.utils.Size;
import com.rennevo.ljclient.xmlrpc.messages.LJEditFriendsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsRsp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseTabActivity;
import com.j256.ormlite.dao.Dao;
import com.galrirex.client.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for friendlist view.
 *
 * This Activity extends {@link com.j256.ormlite.android.apptools.
 * OrmLiteBaseTabActivity<DatabaseHelper>} that provides our database
 * {@link com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper}
 * to the Activity so that we can plug the OrmLite database into our Activity.
 * We use TabHost standard mechanism for users and communities
 * tabs, each tab implemented with {@link ListView} standard
 * component.
 *
 * @see LJServer
 * @see Preferences
 * @see DatabaseHelper
 * @see LJFriend
 */

@SuppressLint("NewApi")
public class FriendListActivity
        extends
            OrmLiteBaseTabActivity<DatabaseHelper>
        implements
            AdapterView.OnItemClickListener {

    // What class to show in log messages
	private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Context menu item. Refresh friendlist.
     */
    private static final int MENU_REFRESH = Menu.FIRST;
    /**
     * Context menu item. Add a friend to friendlist.
     */
    private static final int MENU_ADD_FRIEND = Menu.FIRST + 1;

    /**
     * Dialog IDs that form Activity's custom dialogs set.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int ADD_FRIEND_DIALOG = 2;
    private static final int FRIEND_NOT_FOUND_DIALOG = 3;

    /**
     * Displayable lists of {@link LJFriend}s of users and
     * communities types.
     */
    private ArrayList<LJFriend> mUsersList;
    private ArrayList<LJFriend> mCommunitiesList;

    /**
     * Adapters for users and communities views.
     */
    private SeparatedListAdapter mFriendsListAdapter;
    private SeparatedListAdapter mCommunitiesListAdapter;

    /**
     * Tab View layouts to contain users and communities
     * views.
     */
    private LinearLayout mFriendsTab;
    private LinearLayout mCommunitiesTab;

    /**
     * TextViews that hold "No friends" pictures and corresponding text.
     */
    private TextView mNoFriends;
    private TextView mNoCommunities;

    /**
     * The most recently started friends loading task.
     */
    private LoadFriendsTask mLoadFriendsTask;

    /**
     * DAO for accessing data base.
     */
    private Dao<LJFriend, Object> mFriendsListDAO;

    /**
     * ProgressDialog, for long operations.
     */
    private ProgressDialog mProgressDialog;
    private int mDialogMessageId;

    /**
     * Tab host view. Contains TabWidget and TabContent.
     */
    private TabHost mTabHost;

    /**
     * ListViews for {@link LJFriend}s of users
     * and communities types.
     */
    private ListView mFriendsListView;
    private ListView mCommunitiesListView;

    // Call OpenHelperManager.setOpenHelperClass to avoid doing a DB lookup
    // and using reflection in OpenHelperManager.
    static {
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
    }


    /**
     * Called when the Activity is first created. Responsible for initializing
     * the user interface, setting its content view with corresponding layout,
     * and calling {@link #setupViews()} method to initialize views.
     *
     * @param savedInstanceState
     *            The bundle that contains data supplied, if any.
     * @see OrmLiteBaseTabActivity
     * @see Preferences
     * @see LoadFriendsTask
     * @see #setupViews()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences.setContextLanguage(this);

        // Hide the Activity's title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView; Android rejects window features
        // requested after content is set.
        setContentView(R.layout.friend_list_screen);

        // Allocate ArrayLists to form the displayable data set.
        mUsersList = new ArrayList<LJFriend>();
        mCommunitiesList = new ArrayList<LJFriend>();

        // Order views initialization.
        setupViews();

        try {
            // Get reference to the data access object for the friends list.
            mFriendsListDAO = getHelper().getDataDao(LJFriend.class);
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.common_databaseerror),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mLoadFriendsTask = new LoadFriendsTask();
        // The flag selects the source. If friends were downloaded before, they load from the local
        // database; otherwise they are fetched from the server. The flag becomes true only after a
        // downloaded list has been written to the database.
        mLoadFriendsTask.execute(Preferences.getDownloadFlag(
                "ljclient.download.flag.friends"));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running load so it does not keep working for a destroyed Activity.
        if (mLoadFriendsTask != null)
            mLoadFriendsTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     *
     * Initialize the view.
     *
     */
    private void setupViews() {
        // Initialize LayoutInflater.
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflate List-Views layouts
        mFriendsTab = (LinearLayout) inflater.inflate(R.layout.friends_list_tab, null);
        mCommunitiesTab = (LinearLayout) inflater.inflate(R.layout.friends_list_tab, null);

        // Allocate resources for TextView widgets.
        mNoFriends = (TextView) mFriendsTab.findViewById(R.id.textnoitems);
        mNoCommunities = (TextView) mCommunitiesTab.findViewById(R.id.textnoitems);

        // Allocate resources for ListView widgets.
        mFriendsListView = (ListView) mFriendsTab.findViewById(R.id.list_friends);
        mCommunitiesListView = (ListView) mCommunitiesTab.findViewById(R.id.list_friends);

        try{
            // 2 is View.OVER_SCROLL_NEVER. The method exists only from API level 9.
            mFriendsListView.setOverScrollMode(2);
            mCommunitiesListView.setOverScrollMode(2);
        } catch(NoSuchMethodError e){
            // Over-scroll mode is not available on older platforms.
        }
        
        // Attach selection listeners to lists in tabs.
        mFriendsListView.setOnItemClickListener(this);
        mCommunitiesListView.setOnItemClickListener(this);

        // Get list adapters ready.
        mFriendsListAdapter = makeAdapter(mUsersList);
        mFriendsListView.setAdapter(mFriendsListAdapter);
        mCommunitiesListAdapter = makeAdapter(mCommunitiesList);
        mCommunitiesListView.setAdapter(mCommunitiesListAdapter);

        mTabHost = getTabHost();

        mTabHost.setup();

        // Friends tab
        View tabview = createTabView(mTabHost.getContext(), R.string.menu_friends,
                R.drawable.ic_tab_journals);
        // Tab order matters: code elsewhere treats current tab 0 as friends and any other index as
        // communities.
        TabHost.TabSpec tspec = mTabHost.newTabSpec("friends")
                .setIndicator(tabview)
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return mFriendsTab;
                    }
        });
        mTabHost.addTab(tspec);

        // Add communities tab
        tabview = createTabView(mTabHost.getContext(),
                R.string.menu_communities, R.drawable.ic_tab_friends);
        tspec = mTabHost.newTabSpec("communities")
                .setIndicator(tabview)
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return mCommunitiesTab;
                    }
        });
        mTabHost.addTab(tspec);
    }

    /**
     * Inflates the custom tab indicator from the "tabs_bg" layout.
     * @param context A context where custom tab's view is going to be
     * inflated.
     * @param title_id Resource identifier for a string that is a title
     * of a tab.
     * @param img_resource Drawable resource that is an image of a tab.
     * @return A view that is to be placed in the tab of a TabHost.
     */
    private static View createTabView(final Context context,
        final int title_id, final int img_resource) {
        View view = LayoutInflater.from(context).inflate(
        R.layout.tabs_bg, null);

        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);

      iv.setImageResource(img_resource);
      tv.setText(title_id);

        return view;
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     *
     * @see Activity#onCreateOptionsMenu(Menu)
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // We've added this title for menu item so that title should be
        // taken from resource file (res/values/strings.xml)
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_ADD_FRIEND, 0, R.string.menu_add_friend)
        .setIcon(R.drawable.ic_menu_friendslist);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        final int curTab = mTabHost.getCurrentTab();

        // Index 1 is the add item because onCreateOptionsMenu adds refresh first. Tab 0 is the
        // friends tab and any other tab is communities.
        menu.getItem(1).setTitle(curTab == 0 ?
                R.string.menu_add_friend : R.string.menu_add_community);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case MENU_REFRESH:
            mLoadFriendsTask=new LoadFriendsTask();
            mLoadFriendsTask.execute(false);
            break;

        case MENU_ADD_FRIEND:
            showDialog(ADD_FRIEND_DIALOG);
            break;

        default:
            break;
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        final int friendNotFoundMessageId = R.string.friend_not_found;
        final int communityNotFoundMessageId = R.string.community_not_found;
        // The tab is read when the dialog is built. Every button removes the dialog, so the next
        // showDialog rebuilds it with the tab current at that time.
        final int curTab = mTabHost.getCurrentTab();

        switch(id) {
        case PROGRESS_DIALOG:
            mProgressDialog = new ProgressDialog(this);
                Resources res = getResources();
                // The message comes from mDialogMessageId, so showProgressDialog must set it
                // before calling showDialog.
                mProgressDialog.setMessage(res.getString(mDialogMessageId));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(true);
            dialog = mProgressDialog;
            break;

        case ADD_FRIEND_DIALOG:
            final EditText friendName = new EditText(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setTitle(curTab == 0 ?
                       R.string.add_friend : R.string.add_community)
               .setPositiveButton(R.string.common_ok,
                       new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {

                        final String username = friendName.getText().toString().trim();

                        // Only request adding if the name is not already in the current list.
                        if (username.length() != 0) {

                            ArrayList<LJFriend> listToCheck;
                            if (curTab == 0) {
                                listToCheck = mUsersList;
                            } else {
                                listToCheck = mCommunitiesList;
                            }
                            // A name counts as already present when any user name in the current
                            // tab's list equals it. In that case no request is sent and nothing
                            // is reported.
                            boolean found = false;
                            Iterator<LJFriend> fIter = listToCheck.iterator();
                            while (fIter.hasNext()) {
                                LJFriend f = fIter.next();
                                if (f.getUserName().equals(username)) {
                                    found = true;
                                }
                            }

                            if (!found)
                                new AddFriendTask().execute(username);
                        }
                        removeDialog(ADD_FRIEND_DIALOG);
                    }
                })
              .setNegativeButton(R.string.common_cancel,
                      new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        removeDialog(ADD_FRIEND_DIALOG);
                    }
                }
            );

            dialog = builder.create();
            ((AlertDialog) dialog).setView(friendName, 10, 10, 10, 10);
            break;

        case FRIEND_NOT_FOUND_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(curTab == 0
                    ? R.string.friend_not_found : R.string.community_not_found);

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(curTab == 0
                    ? friendNotFoundMessageId : communityNotFoundMessageId);
            builder.setPositiveButton(R.string.common_ok,
                      new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        removeDialog(FRIEND_NOT_FOUND_DIALOG);
                    }
                }
            );

            dialog = builder.create();
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     *
     * Orientation locking hook; currently does nothing.
     *
     */
    private void freezeOrientation() {
    }

    /**
     *
     * Orientation unlocking hook; currently does nothing.
     *
     */
    private void unfreezeOrientation() {
    }

    /**
     *
     * Shows ProgressDialog with text from strings.xml, assigned by its ID
     *
     * @param message_id The title of ProgressDialog
     */
    private void showProgressDialog(final int message_id) {
        mDialogMessageId = message_id;
        showDialog(PROGRESS_DIALOG);
    }

    /**
     *
     * Hides ProgressDialog
     *
     */
    private void hideProgressDialog() {
        if(mProgressDialog != null)
            mProgressDialog.hide();
        // Removing the dialog drops the cached instance, so the next showProgressDialog builds a
        // new one with its own message.
        removeDialog(PROGRESS_DIALOG);
    }

    /**
     *
     * Opens the journal of the selected friend or community.
     *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v,
            int index, long id) {
        LJFriend f;

        // index counts header rows as well. It is resolved through the adapter of the visible tab,
        // which must be the same adapter that ListView shows. Headers are disabled, so getItem
        // returns a FriendListItemObject here.
        if (mTabHost.getCurrentTab() == 0) {
            FriendListItemObject o =
                (FriendListItemObject)mFriendsListAdapter.getItem(index);
            f = o.friend;
        } else {
            FriendListItemObject o =
                (FriendListItemObject)mCommunitiesListAdapter.getItem(index);
            f = o.friend;
        }

        Intent i = new Intent(this, JournalViewActivity.class);
        String ftype = f.getFriendType();
        // The friend type is matched case-sensitively, but the identity type is lower-cased first.
        // A null type, an unknown type and an unknown identity type all fall back to "p".
        String journal_type;
        if (ftype == null) {
            journal_type = "p";
        } else if (ftype.equals("community")) {
            journal_type = "p";
        } else if (ftype.equals("syndicated")) {
            journal_type = "y";
        } else if (ftype.equals("news")) {
            journal_type = "n";
        } else if (ftype.equals("identity")) {
            String itype = f.getFriendIdentityType() != null
                    ? f.getFriendIdentityType().toLowerCase() : null;
            if (itype != null)
                if (itype.equals("facebook"))
                    journal_type = "c";
                else if (itype.equals("openid"))
                    journal_type = "i";
                else if (itype.equals("twitter"))
                    journal_type = "c";
                else
                    journal_type = "p";
            else
                journal_type = "p";
        } else {
            journal_type = "p";
        }
        i.putExtra("JOURNAL", f.getUserName());
        i.putExtra("JOURNAL_TYPE", journal_type);
        startActivity(i);
    }

    /**
     *
     * LoadFriendsTask is responsible for asynchronous loading of friends list
     * and putting them into objects lists (mUsersList and mCommunitiesList)
     * and, then, into the list adapters.
     *
     * @see AsyncTask
     * @see DatabaseHelper
     */
    private class LoadFriendsTask extends AsyncTask
        <Boolean, Void, Void> {

        // Flag to show if we should load from local db or info to download
        private boolean mLoadFromLocalDb;
        // Loaded friends, or null if loading failed
        private List<LJFriend> mResultList;

        @Override
        protected void onPreExecute() {
            freezeOrientation();
            showProgressDialog(R.string.friendlist_view_loadingfriendlist);
        }

        @Override
        protected Void doInBackground(final Boolean... params) {

            // true means read the local database, false means download from the server.
            // mResultList stays null when the database read fails or the server returns no
            // response.
            mLoadFromLocalDb = params[0];

            if (mLoadFromLocalDb){
                try {
                    mResultList = mFriendsListDAO.queryForAll();
                } catch (java.sql.SQLException e) {
                    Log.e(LOG_TAG, "Database exception", e);
                    e.printStackTrace();
                }

            } else {

                LJGetFriendsRsp rsp = LJServer.getFriendsList();
                if (rsp != null){
                    mResultList = new ArrayList<LJFriend>();
                    for (LJFriend f : rsp.getFriends())
                        mResultList.add(f);
                }  else{
                    mResultList = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Turn off screen orientation lock

            unfreezeOrientation();

            if (mResultList != null) {
                // Only a downloaded list is written back. A list read from the database is
                // displayed as is.
                if (!mLoadFromLocalDb){
                        try {
                            FriendListActivity.this.getHelper()
                                    .updateDataList(mResultList, LJFriend.class);    
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                            Toast.makeText(FriendListActivity.this,
                                    R.string.common_databaseerror, Toast.LENGTH_LONG).show();
                            // Returns before the tab lists are rebuilt and before the download
                            // flag is set.
                            return;
                        }
                        
                    // Set only after the list is stored, so a failed download keeps the next start
                    // downloading again.
                    Preferences.setDownloadFlag(
                            "ljclient.download.flag.friends", true);
                }

                // Split friendlist into 2 different lists
                mUsersList.clear();
                mCommunitiesList.clear();
                // community, syndicated and news go to the communities tab. A null type, identity
                // and any other type go to the users tab.
                for(LJFriend f : mResultList){
                    String ftype = f.getFriendType();
                    if (ftype == null) {
                        mUsersList.add(f);
                    } else if (ftype.equals("community")) {
                        mCommunitiesList.add(f);   
                    } else if (ftype.equals("syndicated")) {
                        mCommunitiesList.add(f);
                    } else if (ftype.equals("news")) {
                        mCommunitiesList.add(f);
                    } else if (ftype.equals("identity")) {
                        mUsersList.add(f);
                    } else {
                        mUsersList.add(f);
                    }
                }
                // New adapters are built and attached instead of refilling the old ones, so both
                // tabs show the new list.
                mFriendsListAdapter = makeAdapter(mUsersList);
                mCommunitiesListAdapter = makeAdapter(mCommunitiesList);

                mFriendsListView.setAdapter(mFriendsListAdapter);
                mCommunitiesListView.setAdapter(mCommunitiesListAdapter);
            }

            // A null result means loading failed. The tabs keep whatever they showed before, and
            // the empty-list text is shown only for tabs that are still empty.
            if (mResultList == null){
                // Show beautiful message to let user
                // understand, that he has no friends yet or
                // friends list was not updated yet.

                if (mUsersList == null || mUsersList.size() == 0)
                    mNoFriends.setVisibility(View.VISIBLE);
                if (mCommunitiesList == null || mCommunitiesList.size() == 0)
                    mNoCommunities.setVisibility(View.VISIBLE);

                int message = R.string.friends_list_empty;

                // A failed local read before any successful download reports "data not loaded"
                // rather than "no friends".
                if(mLoadFromLocalDb){
                    if(!Preferences.getDownloadFlag(
                            "ljclient.download.flag.friends")){
                        message = R.string.common_data_not_loaded;
                        mNoFriends.setText(getString(R.string.common_data_not_loaded));
                        mNoCommunities.setText(getString(R.string.common_data_not_loaded));
                    } else {
                        mNoFriends.setText(getString(R.string.common_nofriends));
                        mNoCommunities.setText(getString(R.string.common_nofriends));
                    }
                } else {
                    mNoFriends.setText(getString(R.string.common_nofriends));
                    mNoCommunities.setText(getString(R.string.common_nofriends));
                }

                Toast.makeText(FriendListActivity.this, message, Toast.LENGTH_LONG).show();
            } else {
                // hide beautiful messages about friends absence
                if (mUsersList.size() != 0)
                    mNoFriends.setVisibility(View.GONE);
                if (mCommunitiesList.size() != 0)
                    mNoCommunities.setVisibility(View.GONE);
            }

            hideProgressDialog();
        }

    }

    /**
     * AddFriendTask is class to handle adding some {@link LJFriend} to the
     * remote friend list.
     */
    private class AddFriendTask
        extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            final int curTab = mTabHost.getCurrentTab();
            showProgressDialog(curTab == 0 ?
                    R.string.friendlist_view_addingfriend
                    : R.string.friendlist_view_addingcommunity);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            String username = params[0];

            LJEditFriendsRsp rsp = LJServer.addFriend(username);
            // Success means the server reported at least one added friend. A null response counts
            // as failure.
            if ( (rsp != null) && (rsp.getAddedFriends().length != 0) )
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            hideProgressDialog();

            if (result == true) {
                Toast.makeText(FriendListActivity.this,
                        R.string.friend_added, Toast.LENGTH_SHORT)
                        .show();

                // After a successful add, the list is reloaded from the server so the new entry
                // appears.
                mLoadFriendsTask = new LoadFriendsTask();
                mLoadFriendsTask.execute(false);
            } else {
                // Every failure, including no response from the server, is shown as "not found".
                showDialog(FRIEND_NOT_FOUND_DIALOG);
            }
        }

    }

    /**
     * ListAdapter is class to display {@link LJFriend}s
     * as list of friends.
     */
    private class FriendListAdapter
        extends ArrayAdapter<FriendListItemObject>
        implements LJImageDownloaderEventListener
    {

        /**
         * The Layout inflater from current context.
         */
        LayoutInflater mInflater;

        /**
         * Image downloader for downloading needed userpic.
         */
        private final ImageDownloader mImageDownloader = new ImageDownloader();

        /**
         * Map of userpic image url to user name. Used to tell whether a
         * downloaded userpic belongs to a user of this list.
         * */
        HashMap<String, String> maps = new HashMap<String, String>();

        /**
         * Default image.
         */
        private Bitmap defBitmap;

        /**
         * Constructor.
         */
        public FriendListAdapter(final Context context,
                final ArrayList<FriendListItemObject> items) {
            super(context, R.layout.friend_list_row, items);

            mInflater = LayoutInflater.from(context);
            defBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_userpic);
            // maps is filled from the initial items so onImageDownload can recognise this
            // section's urls.
            for (FriendListItemObject f : items) {
                if(f.friend.getDefaultPicUrl() != null)
                    maps.put(f.friend.getDefaultPicUrl(),
                        f.friend.getUserName());
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Entries are only added, never removed, so urls of friends no longer listed stay in
            // maps.
            for (int i=0; i < getCount(); i++) {
                LJFriend f = getItem(i).friend;
                if(f.getDefaultPicUrl() != null)
                    maps.put(f.getDefaultPicUrl(),
                        f.getUserName());
            }
        }

        @Override
        public View getView(int position, View convertView,
                final ViewGroup parent) {

            ViewHolder holder;

            // Convert incoming view to holder pattern.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.friend_list_row, null);

                holder = new ViewHolder();

                holder.image_userpic =
                        (ImageView) convertView.findViewById(R.id.image_userpic);
                holder.text_label =
                        (TextView) convertView.findViewById(R.id.text_label);
                holder.text_details =
                        (TextView) convertView.findViewById(R.id.text_details);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LJFriend info =
                getItem(position).friend;

            if (holder != null) {
                holder.text_label.setText(info.getUserName());
                holder.text_details.setText(info.getFullName());

                String pic_url = info.getDefaultPicUrl();
                // Friends without a picture url always get the default userpic and never trigger a
                // download.
                if (pic_url == null) {
                    holder.image_userpic.setImageResource(R.drawable.ic_userpic);
                    return convertView;
                }

                // Lookup order is the in-memory cache, then the userpic stored in the database,
                // then a download. A database hit is copied into the cache so later rows skip the
                // database.
                Bitmap image = mImageDownloader.getBitmapFromCache(pic_url);
                if (image != null) {
                    holder.image_userpic.setImageBitmap(image);
                } else {

                    LJUserpic userpic
                        = getHelper().getUserpicByUrl(info.getDefaultPicUrl());

                    if ((userpic != null) && (userpic.getUserpicImage() != null)) {
                        holder.image_userpic.setImageBitmap(userpic.getUserpicImage());
                        mImageDownloader.addBitmapToCache(pic_url, userpic.getUserpicImage());
                    } else {
                        // What the density is for our device?
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        float density = metrics.density;

                        // The userpic is sized relative to density 1.5. For example, density 1.5
                        // gives 60x60, 2.0 gives 80x80 and 1.0 gives 40x40 after truncation to
                        // int.
                        double x = density / 1.5;
                        if (mImageDownloader.download(pic_url,
                                holder.image_userpic,
                                new Size((int)(60.0 * x), (int)(60.0 * x)),
                                this, defBitmap)) {
                            // When download reports true but the view was not given a
                            // DownloadedDrawable, the default userpic is shown meanwhile.
                            Drawable drawable = holder.image_userpic.getDrawable();
                            if(!(drawable instanceof ImageDownloader.DownloadedDrawable)
                                ) {
                                // Set default bitmap while image loads.
                                holder.image_userpic.setImageResource(R.drawable.ic_userpic);
                            }
                        }
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView text_label;
            public TextView text_details;
            public ImageView image_userpic;
        }

        @Override
        public void onImageDownload(final Bitmap image, final String url, ImageView v) {
            String friend = null;

            // Only urls registered in maps are stored. A download for a url not in this adapter's
            // list is ignored.
            if (url != null)
                friend = maps.get(url);
            try {
                if(friend != null ) {

                    LJUserpic userpic = getHelper().getUserpicByUrl(url);
                    Bitmap img = image;

                    // A null image is replaced by the default bitmap, and that default is what
                    // gets saved for the url.
                    if(img == null){
                        img = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_userpic);
                        if (v != null){
                           v.setImageResource(R.drawable.ic_userpic);
                        }
                    }
                    // A url already in the database is updated in place; otherwise a new row is
                    // added.
                    if(userpic == null) {
                        LJUserpic u = new LJUserpic();
                        u.setUserpicImage(img);
                        u.setUserpicUrl(url);
                        getHelper().addUserpic(u);
                    } else {
                        userpic.setUserpicImage(img);
                        getHelper().addUserpic(userpic);
                    }
                }
            } catch (IllegalStateException e) {
                 // The database helper may already be unavailable; ignore.
            }
        }

    }

    /**
     * Builds a sectioned adapter from a list of friends.
     */
    public SeparatedListAdapter makeAdapter(ArrayList<LJFriend> objects) {

        ListItemContainer<FriendListItemObject> data =
            new ListItemContainer<FriendListItemObject>();
        for (LJFriend f : objects) {
            data.addData(new FriendListItemObject(f));
        }
        Map<String, ArrayList<FriendListItemObject>> sortedObjects =
                data.getSortedData();

        return makeAdapter(sortedObjects);
    }

    public SeparatedListAdapter makeAdapter(
            Map<String, ArrayList<FriendListItemObject>> sortedObjects) {
        Iterator<Map.Entry<String, ArrayList<FriendListItemObject>>> it = sortedObjects.entrySet().iterator();
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        ArrayList<FriendListItemObject> section = new ArrayList<FriendListItemObject>();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<FriendListItemObject>> pairs = it.next();
            section = pairs.getValue();
            String label = pairs.getKey();
            adapter.addSection(label, new FriendListAdapter(this, section));
        }

        return adapter;
    }

    /**
     * Refills an existing sectioned adapter from a list of friends.
     */
    public void updateAdapter(SeparatedListAdapter adapter, ArrayList<LJFriend> objects) {
        adapter.clearSections();

        ListItemContainer<FriendListItemObject> data = new ListItemContainer<FriendListItemObject>();
        for (LJFriend f : objects) {
            data.addData(new FriendListItemObject(f));
        }
        Map<String, ArrayList<FriendListItemObject>> sortedObjects = data.getSortedData();

        Iterator<Map.Entry<String, ArrayList<FriendListItemObject>>> it = sortedObjects.entrySet().iterator();
        ArrayList<FriendListItemObject> section = new ArrayList<FriendListItemObject>();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<FriendListItemObject>> pairs = it.next();
            section = pairs.getValue();
            String label = pairs.getKey();
            adapter.addSection(label, new FriendListAdapter(this, section));
        }
    }


    /**
     * Adapter that shows several lists, each preceded by a section header.
     */
    public class SeparatedListAdapter extends BaseAdapter {
        public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<String>(context,R.layout.list_header);
        }

        /**
         * Labels must be unique. A repeated label replaces the adapter in sections but adds a
         * second header, so header indices would no longer follow section order.
         */
        public void addSection(String section, Adapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        public void clearSections() {
            headers.clear();
            sections.clear();
        }

        /**
         * Each section takes getCount() + 1 positions, with its header first. With sections A (3
         * items) and B (2 items), 0 is A's header, 1-3 are A's items, 4 is B's header and 5-6 are
         * B's items. So getItem(5) skips A's 4 positions and returns B's item 0. A header position
         * returns the section label String, not a list item.
         */
        public Object getItem(int position) {
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                // check if position inside this section
                if(position == 0) return section;
                if(position < size) return adapter.getItem(position - 1);

                // otherwise jump into next section
                position -= size;
            }
            return null;
        }

        /**
         * An empty section still counts 1 for its header.
         */
        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            for(Adapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            for(Adapter adapter : this.sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // View types are numbered 0 for headers, then each section's own types shifted by the
            // type counts of the sections before it. With two sections of one type each, A's items
            // get 1, B's get 2 and getViewTypeCount() is 3, so every type stays below that count.
            int type = 1;
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                // check if position inside this section
                if(position == 0) return TYPE_SECTION_HEADER;
                if(position < size) return type + adapter.getItemViewType(position - 1);

                // otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }

            // Reached only for positions past the last section.
            return -1;
        }

        public boolean areAllItemsSelectable() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so item clicks never reach onItemClick on a header
            // position.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            // sectionnum indexes headers. It matches because the LinkedHashMap keeps sections in
            // insertion order and addSection adds header and section together.
            int sectionnum = 0;
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                // check if position inside this section
                if(position == 0) return headers.getView(sectionnum, convertView, parent);
                if (position < size) return adapter.getView(position - 1, convertView, parent);

                // otherwise jump into next section
                position -= size;
                sectionnum++;
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across adapter rebuilds.
            return position;
        }
    }

}
