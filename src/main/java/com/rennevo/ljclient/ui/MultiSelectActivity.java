/*
 * Lets the user tick entries in one or two checkbox lists and hands the ticked names back to the
 * calling activity as a comma-separated string. The "req" extra picks communities (2) or friend
 * groups (3). Items are first read from the local database. If the stored download flag is not
 * set, or the refresh menu item is chosen, an AsyncTask fetches them from the server, saves them,
 * sets the flag and rebuilds the lists through PrepareView. Pressing back collects the ticked
 * rows, copies any "pre" extra and finishes with RESULT_OK.
 */
package com.rennevo.ljclient.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.objects.LJJournal;
import com.rennevo.ljclient.xmlrpc.messages.LJGetGroupsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJLoginRsp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectActivity extends OrmLiteBaseActivity<DatabaseHelper>
        implements DialogInterface.OnCancelListener {
    /**
     * Request kind from the "req" extra: 2 selects communities, 3 selects friend groups.
     */
    private int mType;
    /**
     * Names shown as rows. In community mode the first entry is the user's login name and goes to
     * the upper list, while the rest fill the main list. In group mode it can be null when no
     * groups are stored.
     */
    private List<String> mItems;
    /**
     * True for communities, which use the two-list layout; false for friend groups, which use the
     * single list.
     */
    private Boolean mUseTwice;
    /**
     * Taken from the "sel" extra and must be non-null, because isChecked splits it.
     * An item shows as ticked when its name equals one of the comma-separated entries of this
     * string, so "ab" is ticked when "sel" is "ab, x" but not when it is "cab, x".
     */
    private String mCheckedItems;

    //Progress dialog ID
    private static final int PROGRESS_DIALOG = 1;

    /**
     * Id of the only options item, which restarts the download for the current mode.
     */
    private static final int MENU_REFRESH = Menu.FIRST + 1;

    /**
     * Set by onCreateDialog each time the progress dialog is rebuilt.
     */
    ProgressDialog mProgressDialog;

    /**
     * Kept so onCancel can stop a running download. Each start reassigns the field, so only the
     * latest task of each kind can be cancelled.
     */
    DownloadCommunitiesTask mDownloadCommunitiesTask;
    DownloadUsersGroupsTask mDownloadUsersGroupsTask;

    private void showProgressDialog() {
        // Removing first drops the activity's cached dialog, so showDialog calls onCreateDialog
        // again and shows a fresh dialog with this activity as its cancel listener.
        removeDialog(PROGRESS_DIALOG);
        showDialog(PROGRESS_DIALOG);
    }

    private void hideProgressDialog() {
        // removeDialog dismisses the dialog if it is showing and also discards the cached
        // instance.
        removeDialog(PROGRESS_DIALOG);
    }


    /***
     * Create progress dialog for interacting with LJ
     *
     * @param id the dialogs ID. Only PROGRESS_DIALOG supported now
     * @return progress dialog with the "please wait" message
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG:
                mProgressDialog = new ProgressDialog(this);
                Resources res = this.getResources();
                mProgressDialog.setMessage(res.getString(R.string.common_pleasewait));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(true);
                // Cancelling the dialog with back runs onCancel, which stops the running download.
                mProgressDialog.setOnCancelListener(this);

                dialog = mProgressDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /***
     * Called when the progress dialog cancelled by the user
     *
     * @param dialog instance of the progress dialog
     */
    public void onCancel(DialogInterface dialog) {
        // Only tasks still in RUNNING are cancelled. A cancelled AsyncTask does not run
        // onPostExecute, so the lists keep their current items and no completion handler is
        // called.
        if (mDownloadCommunitiesTask != null && mDownloadCommunitiesTask.getStatus() ==  AsyncTask.Status.RUNNING) {
            mDownloadCommunitiesTask.cancel(true);
            mDownloadCommunitiesTask = null;
        }
        if (mDownloadUsersGroupsTask != null && mDownloadUsersGroupsTask.getStatus() ==  AsyncTask.Status.RUNNING) {
            mDownloadUsersGroupsTask.cancel(true);
            mDownloadUsersGroupsTask = null;
        }
    }

    private void onDownloadFriendsGroupsComplete(String[] result) {
        // The task returns null both on a failed call and when there are no groups, so both cases
        // land here. PrepareView is not called, so the previous list stays on screen.
        if (result == null || result.length < 1) {
            Toast.makeText(this, getResources().getString(R.string.multiselect_nodata), Toast.LENGTH_SHORT).show();
        } else {
            // Arrays.asList gives a fixed-size list backed by the array, which is enough because
            // PrepareView only reads mItems.
            mItems = Arrays.asList(result);
            PrepareView();
        }
    }

    private void onDownloadCommunitiesComplete(String[] result) {
        // Null means the login returned nothing. mItems keeps what was loaded from the database,
        // but PrepareView still runs at the end.
        if (result == null) {
            Toast.makeText(this, getResources().getString(R.string.multiselect_nodata), Toast.LENGTH_SHORT).show();
        } else if (result.length < 1) {
            Toast.makeText(this, getResources().getString(R.string.common_nocommunity), Toast.LENGTH_SHORT).show();
            mItems = new ArrayList<String>();
            String user = getHelper().getUser().getLoginName();
            mItems.add(user);
        } else {
            // The login name always goes first so PrepareView can put it in the upper list, and a
            // server entry equal to it is skipped. Example: login "me" with result
            // {"c1","me","c2"} gives [me, c1, c2].
            mItems = new ArrayList<String>();
            String user = getHelper().getUser().getLoginName();
            mItems.add(user);
            if (result != null) {
                for (String s : result) {
                    if (!user.equals(s)) {
                        mItems.add(s);
                    }
                }
            }
        }
        // Rebuilding creates new row maps whose ticks come from the original "sel" string, not
        // from any ticks made before the download finished.
        PrepareView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences.setContextLanguage(this);
        Intent mIntent = this.getIntent();
        mType = mIntent.getIntExtra("req", 0);
        // Never changes during the activity's life; isChecked splits it every time rows are built.
        mCheckedItems = mIntent.getStringExtra("sel");

        // Get resourse for messages
        Resources res = getResources();

        // 2 - pick communities, 3 - pick friend groups
        if (mType == 2) {
            mUseTwice = true;
            setTitle(res.getString(R.string.preferences_selectcomm));
        }
        else if (mType == 3) {
            mUseTwice = false;
            setTitle(res.getString(R.string.preferences_selectgroups));
        }

        // mUseTwice is only assigned when req is 2 or 3, and this unboxing needs it set, so
        // callers must pass one of those values.
        if (mUseTwice) {
            setContentView(R.layout.multiselect_twice_view);
        } else {
            setContentView(R.layout.multiselect_simple_view);

        }

        // getJournals always returns at least the login name, so community mode starts with one
        // entry even before any download.
        if (mType == 2) {
            mItems = new ArrayList<String>();
            List<String> mList = getJournals();
            if (mList != null) {
                for (String s : mList) {
                    mItems.add(s);
                }
            }
        } else if (mType == 3) {
            // May be null when no groups are stored; PrepareView then shows the empty message.
            mItems = getGroups();
        }

        // Stored data is shown at once, before the download below has a chance to finish.
        PrepareView();

        // if items not downloaded - download
        if (mType == 2 &&
             !Preferences.getDownloadFlag("ljclient.download.flag.usejournals")) {
            // The tasks set the flag only after a successful save, so later openings read the
            // database without contacting the server. execute returns the task itself, which is
            // kept for onCancel.
            mDownloadCommunitiesTask = (DownloadCommunitiesTask) new DownloadCommunitiesTask().execute();
        } else if (mType == 3 &&
                !Preferences.getDownloadFlag("ljclient.download.flag.friendgroups")) {
            mDownloadUsersGroupsTask = (DownloadUsersGroupsTask) new DownloadUsersGroupsTask().execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is the only way a result is returned; other keys fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            String result = "";
            // Upper-list rows come first, then the main list, and each ticked row's "line" is
            // joined with ", ". Example: ticks on "me" and "c2" among rows me, c1, c2 give "me,
            // c2".
            if (mUseTwice) {
                int p;
                // get result from first listview
                ListView l = (ListView) findViewById(R.id.prelist);
                CheckBoxArrayAdapter a = (CheckBoxArrayAdapter) l.getAdapter();
                if (a != null) {
                    for (p = 0; p < a.getCount(); p++) {

                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> m = (HashMap<String, Object>) a.getItem(p);
                        Boolean c = (Boolean) m.get("chk");
                        String line = (String) m.get("line");
                        if (c) {
                            if (result.length() > 0)
                                result += ", ";
                            result += line;
                        }
                    }
                }
                // get result from 2nd listview
                l = (ListView) findViewById(android.R.id.list);
                a = (CheckBoxArrayAdapter) l.getAdapter();
                if (a != null) {
                    for (p = 0; p < a.getCount(); p++) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> m = (HashMap<String, Object>) a.getItem(p);
                        Boolean c = (Boolean) m.get("chk");
                        String line = (String) m.get("line");
                        if (c) {
                            if (result.length() > 0)
                                result += ", ";
                            result += line;
                        }
                    }
                }
                // In community mode at least one entry must be ticked. Otherwise the back press is
                // consumed, the activity stays open and a toast repeats the selection title.
                if (result.trim().length() == 0) {
                    Toast.makeText(this, R.string.preferences_selectcomm, Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else {
                // Group mode accepts an empty selection, returned as an empty string.
                if (!mUseTwice) {
                    ListView l = (ListView) findViewById(android.R.id.list);
                    CheckBoxArrayAdapter a = (CheckBoxArrayAdapter) l.getAdapter();
                    if (a != null) {
                        for (int p = 0; p < a.getCount(); p++) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> m = (HashMap<String, Object>) a.getItem(p);
                            Boolean c = (Boolean) m.get("chk");
                            String line = (String) m.get("line");
                            if (c) {
                                if (result.length() > 0) {
                                    result += ", ";
                                }
                                result += line;
                            }
                        }
                    }
                }
            }
            // Check if we need to imdependently return extra data
            String mPrev = getIntent().getStringExtra("pre");
            // A null or empty "pre" is not copied, so the caller then gets no "pre" extra at all.
            if (mPrev != null && !mPrev.equals(""))
                i.putExtra("pre", mPrev);
            i.putExtra("result", result);
            setResult(RESULT_OK, i);
            finish();
            handled = true;
        } else {
            // Any other key gets the normal handling from the superclass.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void PrepareView() {
        Resources res = getResources();
        TextView tv;

        // The upper list holds at most one row, the first item, and stays empty when mItems is
        // null or empty.
        if (mUseTwice) {
            // User's community
            List<Map<String, Object>> resourceNames2 = new ArrayList<Map<String, Object>>();
            if (mItems != null && mItems.size() > 0) {
                Map<String, Object> data2 = new HashMap<String, Object>();
                data2.put("line", mItems.get(0));
                data2.put("chk", isChecked(mItems.get(0)));
                resourceNames2.add(data2);
            }

            CheckBoxArrayAdapter prelistAdapter = new CheckBoxArrayAdapter(
                    this,
                    resourceNames2,
                    R.layout.select_dialog_multichoice,
                    new String[] { "line", "chk" },
                    new int[] { android.R.id.text1, android.R.id.checkbox });
            ListView lv = (ListView) findViewById(R.id.prelist);
            tv = (TextView) findViewById(R.id.text1);
            tv.setText(res.getString(R.string.multiselect_view_your));
            lv.setAdapter(prelistAdapter);
            // Other community
            tv = (TextView) findViewById(R.id.text2);
            tv.setText(res.getString(R.string.multiselect_view_other));
        } else {
            tv = (TextView) findViewById(R.id.text2);
            tv.setText(res.getString(R.string.multiselect_view_groups));
        }

        List<Map<String, Object>> resourceNames = new ArrayList<Map<String, Object>>();
        if (mItems != null) {
            int itemIndex = 0;
            // Community mode skips index 0, which already sits in the upper list. Example: [me,
            // c1, c2] puts c1 and c2 here. With [me] alone the size is not above 1, so this list
            // stays empty.
            if ((mItems.size() > itemIndex + (mUseTwice ? 1 : 0))) {
                itemIndex += (mUseTwice ? 1 : 0);
                for (; itemIndex < mItems.size(); itemIndex++) {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("line", mItems.get(itemIndex));
                    data.put("chk", isChecked(mItems.get(itemIndex)));
                    resourceNames.add(data);
                }
            }
        }

        CheckBoxArrayAdapter notes = new CheckBoxArrayAdapter(
                this,
                resourceNames,
                R.layout.select_dialog_multichoice,
                new String[] { "line", "chk" },
                new int[] { android.R.id.text1, android.R.id.checkbox });

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(notes);

        tv = (TextView) findViewById(R.id.text2);
        TextView noitems = (TextView) findViewById(R.id.textnoitems);

        // The empty message depends on the flag: with it set, no rows means there really are none;
        // without it, the data was never loaded.
        boolean downloadSuccess = false;
        if (mUseTwice) {
            downloadSuccess = Preferences.getDownloadFlag("ljclient.download.flag.usejournals");
        } else {
            downloadSuccess = Preferences.getDownloadFlag("ljclient.download.flag.friendgroups");
        }

        if (downloadSuccess) {
            if (mUseTwice) {
                noitems.setText(res.getString(R.string.common_nocommunity));
            } else {
                noitems.setText(res.getString(R.string.common_nogroups));
            }
        } else {
            // data not downloaded
            noitems.setText(res.getString(R.string.common_data_not_loaded));
        }

        // Group mode hides the header and shows the empty text when there are no items; the list
        // itself stays visible.
        if (!mUseTwice) {
            if (mItems == null || mItems.size() < 1) {
                noitems.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
            } else {
                noitems.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        }

        // Fewer than two items means only the user's own journal exists, so the main list is
        // hidden while its header stays.
        if (mUseTwice) {
            if (mItems == null || mItems.size() < 2) {
                noitems.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            } else {
                noitems.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isChecked(String name) {
        // Returns on the first match. trim ignores spaces around entries, but case must match
        // exactly.
        for (String s : mCheckedItems.split(",")) {
            if (s.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private List<String> getGroups() {
        // Returns null rather than an empty list when getTableData gives null or nothing, and
        // callers treat that as no items.
        List<LJFriendGroup> frgr = getHelper().getTableData(LJFriendGroup.class);
        ArrayList<String> strings=null;
        if (frgr != null && frgr.size() != 0) {
            strings = new ArrayList<String>();
            for (LJFriendGroup gr : frgr) {
                strings.add(gr.getName());
            }
        }
        return strings;
    }

    private List<String> getJournals() {
        List<LJJournal> jrnl = getHelper().getTableData(LJJournal.class);
        ArrayList<String> strings = new ArrayList<String>();
        // The login name goes first whatever the table holds, and a stored journal with that name
        // is skipped. This matches the order onDownloadCommunitiesComplete builds.
        String user = getHelper().getUser().getLoginName();
        strings.add(user);
        if (jrnl != null && jrnl.size() != 0) {
            for (LJJournal j : jrnl) {
                if (!user.equals(j.getJournalName())) {
                    strings.add(j.getJournalName());
                }
            }
        }
        return strings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true makes the menu show with this single refresh item.
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case MENU_REFRESH: {

                // Refresh starts a download even when the flag is already set, and the new task
                // replaces the stored reference.
                if (mType == 2) {
                    // start refresh in background
                    mDownloadCommunitiesTask = (DownloadCommunitiesTask) new DownloadCommunitiesTask().execute();
                } else if (mType == 3) {
                    // start refresh in background
                    mDownloadUsersGroupsTask = (DownloadUsersGroupsTask) new DownloadUsersGroupsTask().execute();
                }
                break;
            }
        }

        return true;
    }

    private class DownloadCommunitiesTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            freezeOrientation();
            showProgressDialog();
        }

        @Override
        protected String[] doInBackground(Void... v) {
            // A null login response makes the task return null, which the completion handler
            // reports as no data.
            LJLoginRsp loginRsp = LJServer.relogin(false);

            if (loginRsp != null) {
                String[] useJournals = loginRsp.getUseJournals();
                if (useJournals != null) {
                    // save journlas
                    List<LJJournal> journals_list = new ArrayList<LJJournal>();
                    for (String j : useJournals) {
                        LJJournal journal = new LJJournal();
                        journal.setJournalName(j);
                        journals_list.add(journal);
                    }
                    DatabaseHelper dh = getHelper();
                    // The names are saved and the flag is set before returning, so the next
                    // opening skips the download. A response without a journal array saves nothing
                    // and leaves the flag unchanged.
                    dh.updateDataList(journals_list, LJJournal.class);

                    Preferences.setDownloadFlag("ljclient.download.flag.usejournals", true);

                } else {
                    useJournals = new String[] { };
                }
                return useJournals;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Runs on the UI thread, so it can touch the dialog and the views.
            unfreezeOrientation();
            hideProgressDialog();

            onDownloadCommunitiesComplete(result);
        }
    }

    private class DownloadUsersGroupsTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            freezeOrientation();
            showProgressDialog();
        }

        @Override
        protected String[] doInBackground(Void... v) {
            LJGetGroupsRsp rsp = LJServer.getFriendGroupsList();
            if (rsp != null) {
                LJFriendGroup[] g = rsp.getFriendGroups();
                // Zero groups is handled like a failure: nothing is saved, the flag stays as it
                // was and null is returned.
                if (g != null && g.length > 0) {
                    DatabaseHelper dh = getHelper();
                    dh.updateDataList(Arrays.asList(g), LJFriendGroup.class);
                    Preferences.setDownloadFlag("ljclient.download.flag.friendgroups", true);
                    // Names keep the server's order and become the rows of the single list.
                    String[] ss = new String[g.length];
                    for (int i = 0; i < g.length; i++) {
                        ss[i] = g[i].getName();
                    }
                    return ss;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            unfreezeOrientation();
            hideProgressDialog();

            onDownloadFriendsGroupsComplete(result);
        }
    }

    private void freezeOrientation() {
    }

    private void unfreezeOrientation() {
    }

    static {
        // Tells ORMLite which helper class to create, so getHelper returns a DatabaseHelper. The
        // static block runs when the class loads, before any instance calls getHelper.
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
    }
}
