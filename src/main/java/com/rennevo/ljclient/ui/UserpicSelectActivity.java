/*
 * Shows the current user's userpics from the local database in a list and returns the chosen
 * userpic name to the caller under the "result" extra. The list is refreshed in two cases: when
 * stored data exists but the download flag is unset, or when the refresh menu item is picked. A
 * refresh runs a background task that calls LJServer.relogin, downloads each userpic image, marks
 * the default one and replaces the stored list. Pressing Back runs a second task that writes
 * mItems back to the database and then finishes with the adapter's current selection, while
 * tapping an item finishes at once with that item. Both tasks share one progress dialog, and
 * cancelling it stops whichever task is running.
 */
package com.rennevo.ljclient.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.ImageDownloader;
import com.rennevo.ljclient.xmlrpc.messages.LJLoginRsp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for selecting userpics.
 *
 */
public class UserpicSelectActivity extends OrmLiteBaseActivity<DatabaseHelper> implements DialogInterface.OnCancelListener {
    private final String LOG_TAG = getClass().getSimpleName();

    // UI elements
    ProgressDialog mProgressDialog;

    //Userpics download task reference
    DownloadUserpicTask mDownloadUserpicTask;
    //Userpics save userpic task reference

    SaveUserpicTask mSaveUserpicTask;

    /**
     * Userpics shown in the list. They are loaded from the database in onCreate, replaced by a
     * download result that has at least one item, and written back by SaveUserpicTask.
     */
    private List<LJUserpic> mItems;

    /**
     * Dialog ids passed to showDialog and removeDialog; both ids build the same indeterminate
     * progress dialog.
     */
    private final static int PROGRESS_DIALOG = 1;
    private final static int SAVE_DIALOG = 2;

    /**
     * Removes before showing so onCreateDialog runs again and builds a fresh dialog instead of
     * reusing the one the activity cached for this id.
     */
    private void showProgressDialog() {
        removeDialog(PROGRESS_DIALOG);
        showDialog(PROGRESS_DIALOG);
    }
    
    private void hideProgressDialog() {
        removeDialog(PROGRESS_DIALOG);
    }
    
    private void showSaveDialog() {
        removeDialog(SAVE_DIALOG);
        showDialog(SAVE_DIALOG);
    }
    
    private void hideSaveDialog() {
        removeDialog(SAVE_DIALOG);
    }

    /**
     * Builds an identical cancelable "please wait" dialog for either id and routes its cancel to
     * this activity's onCancel; any other id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Resources res = getResources();
        Dialog dialog;
        switch(id) {
        case PROGRESS_DIALOG:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(res.getString(R.string.common_pleasewait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(this);
            dialog = mProgressDialog;
            break;
        case SAVE_DIALOG:
        	mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(res.getString(R.string.common_pleasewait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(this);
            dialog = mProgressDialog;
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    /**
     * Cancels whichever task is still running when the user dismisses the dialog and clears its
     * reference, which lets onKeyDown start a new save later.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    	
        if((mDownloadUserpicTask != null) && (mDownloadUserpicTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mDownloadUserpicTask.cancel(true);
        	mDownloadUserpicTask = null;
        }
        if((mSaveUserpicTask != null) && (mSaveUserpicTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mSaveUserpicTask.cancel(true);
        	mSaveUserpicTask = null;
        }
    }

    /**
     * Runs the relogin, the download and the database replacement off the UI thread, keeping the
     * progress dialog up from onPreExecute until onPostExecute.
     */
    private class DownloadUserpicTask extends AsyncTask<Void, Void, List<LJUserpic>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            freezeOrientation();
            showProgressDialog();
        }

        @Override
        protected List<LJUserpic> doInBackground(Void... params) {
            List<LJUserpic> ret = null;
            // A null response skips the database write and leaves the download flag untouched, so
            // the task yields null.
            LJLoginRsp resp = LJServer.relogin(true);
            if (resp != null) {
                ret = loadAndSaveUserPics(resp.getmUserPics(), resp.getmUserPicNames(), resp.getDefaultPicUrl());
                if (ret != null) {
                    for (LJUserpic u : ret) {
                        // Marks the entry whose URL matches the server's default, ignoring case.
                        // It also stores that entry's name as the default userpic, but only while
                        // the stored default name is empty.
                        if (u.getUserpicUrl().equalsIgnoreCase(resp.getDefaultPicUrl())) {
                            u.setIsDefault(true);
                            if (Preferences.getDefaultsUserpic().equals(""))
                                Preferences.setDefaultsUserpic(u.getUserpicName());
                        }
                    }
                }

                // Save in database
                getHelper().updateDataList(ret, LJUserpic.class);

                // Once set, this flag stops onCreate from starting a download on its own when
                // stored data exists, and empty results are then reported as "no userpics" rather
                // than "not loaded".
                Preferences.setDownloadFlag("ljclient.download.flag.userpics", true);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<LJUserpic> result) {
            unfreezeOrientation();
            hideProgressDialog();
            onmDownloadUserpicTaskComplete(result);
        }

    }
    
    /**
     * Writes mItems back to the database in the background, then finishes the activity with the
     * selected userpic.
     */
    private class SaveUserpicTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            freezeOrientation();
            showSaveDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {

	    	//Save changes in db
	        getHelper().updateDataList(mItems, LJUserpic.class);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            unfreezeOrientation();
            hideSaveDialog();
            onmSaveUserpicTaskComplete();
        }

    }
    
    /**
     * A null or empty result keeps the current list and view. The toast chosen depends on the
     * download flag that doInBackground sets after a successful relogin.
     */
    private void onmDownloadUserpicTaskComplete(List<LJUserpic> result) {
        if ((result == null) || (result.size() < 1)) {
            Resources res = getResources();
            if (Preferences.getDownloadFlag("ljclient.download.flag.userpics"))
            	Toast.makeText(this, res.getString(R.string.preferences_nouserpics), Toast.LENGTH_SHORT).show();
            else
            	Toast.makeText(this, res.getString(R.string.common_data_not_loaded), Toast.LENGTH_SHORT).show();
        } else {
            mItems = result;
            PrepareView();
        }
    }

    /**
     * Returns RESULT_CANCELED when there is no adapter or the selected position yields no item.
     * Otherwise it returns RESULT_OK with the userpic name under "result". Every path clears
     * mSaveUserpicTask after finishing.
     */
    private void onmSaveUserpicTaskComplete() {
        Intent intent = new Intent();
        String result = "";
        ListView lv = (ListView) findViewById(android.R.id.list);
        Adapter adapter = lv.getAdapter();
        if (adapter != null){
	        int sel = ((UserpicArrayAdapter)adapter).getSelection();
	        LJUserpic up = (LJUserpic) lv.getItemAtPosition(sel);
	        if (up != null)
	            result = up.getUserpicName();
	        else{
	        	setResult(RESULT_CANCELED, intent);
	            finish();
	            mSaveUserpicTask = null;
	            return;
	        }
        }else{
        	setResult(RESULT_CANCELED, intent);
            finish();
            mSaveUserpicTask = null;
            return;
        }

        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
        mSaveUserpicTask = null;

    }
    static{
        // Registers the helper class with ORMLite before any instance exists, so getHelper() can
        // open a DatabaseHelper.
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);

    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences.setContextLanguage(this);
        Resources res = getResources();
        setTitle(res.getString(R.string.preferences_selectuserpic));
        setContentView(R.layout.selectuserpic_view);
        
        // Try to load userpics from database
        DatabaseHelper db = getHelper();
    	// A null list only shows a toast and never starts a download. A non-null list is displayed
    	// first and then refreshed in the background when the download flag is unset.
    	mItems = db.getUserpicsForCurrentUser();
    	if( mItems == null){
            // Notify user about it
    		if (Preferences.getDownloadFlag("ljclient.download.flag.userpics"))
            		Toast.makeText(this, res.getString(R.string.preferences_nouserpics), Toast.LENGTH_SHORT).show();
                else
                	Toast.makeText(this, res.getString(R.string.common_data_not_loaded), Toast.LENGTH_SHORT).show();
    	}else{
    		PrepareView();
    		if (!Preferences.getDownloadFlag("ljclient.download.flag.userpics")){
	            //userpics are not loaded flag set. Start loading task
	    		mDownloadUserpicTask = (DownloadUserpicTask) new DownloadUserpicTask().execute();
    		}
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: instead of closing at once, it starts one save task whose completion
        // finishes the activity. Further presses do nothing while a task reference is held.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(mSaveUserpicTask == null) {
        		//Start Save userpic task
        		mSaveUserpicTask = (SaveUserpicTask) new SaveUserpicTask().execute();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds mItems to the list through UserpicArrayAdapter and installs the click handler. With no
     * items it only shows a toast and leaves the list and the empty-text view as they were.
     */
    private void PrepareView(){
    	if ((mItems == null) || (mItems.size() < 1)){
    		if (Preferences.getDownloadFlag("ljclient.download.flag.userpics"))
            	Toast.makeText(this, R.string.preferences_nouserpics, Toast.LENGTH_SHORT).show();
            else
            	Toast.makeText(this, R.string.common_data_not_loaded, Toast.LENGTH_SHORT).show();
            return;
            
        }
    	UserpicArrayAdapter adapter = new UserpicArrayAdapter(this, mItems);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);

        Resources res = getResources();
        TextView tvno = (TextView) findViewById(R.id.textnoitems);

        if ((mItems == null) || (mItems.size() == 0)) {
            tvno.setVisibility(View.VISIBLE);
            if (Preferences.getDownloadFlag("ljclient.download.flag.userpics"))
            	tvno.setText(res.getString(R.string.preferences_nouserpics));
            else
            	tvno.setText(res.getString(R.string.common_data_not_loaded));
        } else {
            // Hides the empty-state text once the list has items.
            tvno.setVisibility(View.GONE);
            tvno.setText("");
        }


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            // Records the tapped position as the adapter's selection, then finishes at once with
            // that userpic's name as RESULT_OK, without running the save task.
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Set alternate selection and return

                Adapter adapter = parent.getAdapter();
                if (adapter != null) {
                    ((UserpicArrayAdapter)adapter).setSelection(position);

                    Intent intent = new Intent();
                    ListView lv = (ListView) parent;
                    int sel = ((UserpicArrayAdapter)adapter).getSelection();
                    LJUserpic up = (LJUserpic) lv.getItemAtPosition(sel);
                    String result = up.getUserpicName();
                    intent.putExtra("result", result);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        };
        lv.setOnItemClickListener(itemClickListener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);
        return true;
    }

    /**
     * Downloads each URL's bitmap in order and pairs it with the name at the same index. Entries
     * whose download returns null are dropped, so the result can be shorter than the input; for
     * example, three URLs with one failed download give two userpics. Null or empty URL arrays,
     * and arrays of different lengths, give null.
     */
    private List<LJUserpic> loadAndSaveUserPics (String[] urls, String[] names, String defaultPicUrl) {
        if ((urls == null) || (urls.length == 0)) {
            return null;
        }
        if (urls.length != names.length) {
            Log.e(LOG_TAG, "Userpic urls and names arrays mismatch!");
            return null;
        }

        List<LJUserpic> ret = new ArrayList<LJUserpic>();

        for (int i = 0; i < urls.length; i++) {
            Bitmap bm = ImageDownloader.downloadBitmap(urls[i]);
            if (bm != null) {
                LJUserpic userpic = new LJUserpic();

                userpic.setUserpicName(names[i]);
                userpic.setUserpicUrl(urls[i]);
                userpic.setIsDefault(false);
                // Every downloaded userpic is tagged as belonging to the current user, the same
                // set onCreate later reads back through getUserpicsForCurrentUser.
                userpic.setIsCurrentUser(true);
                if (urls[i].equalsIgnoreCase(defaultPicUrl))
                    userpic.setIsDefault(true);
                userpic.setUserpicImage(bm);

                ret.add(userpic);
            }
        }

        return ret;
    }

    /**
     * Item id for the refresh entry added in onCreateOptionsMenu.
     */
    private final static int MENU_REFRESH     = Menu.FIRST + 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case (MENU_REFRESH):
        {
            // Starts a new download each time refresh is picked, even if one is already running;
            // the field then points to the newest task.
            mDownloadUserpicTask = (DownloadUserpicTask) new DownloadUserpicTask().execute();
            break;
        }
        }
        return true;
    }

    /**
     * Called before a long operation; intentionally does nothing.
     */
    private void freezeOrientation() {
    }

    /**
     * Called after a long operation; intentionally does nothing.
     */
    private void unfreezeOrientation() {
    }

}
