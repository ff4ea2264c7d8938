/*
 * Shows and edits the image upload settings kept in the lj_preferences file: maximum width,
 * compression quality, the fixed-width and compress switches, and the target album. On creation it
 * starts a background quota download that fills the used and free space summaries. Clicking the
 * album entry starts a second download whose result opens a picker dialog. Both tasks show one
 * shared managed progress dialog, and cancelling that dialog stops whichever task is running.
 */
package com.rennevo.ljclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.GetChars;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.scrapbook.ScrapbookAlbum;
import com.rennevo.ljclient.scrapbook.ScrapbookQuota;
import com.rennevo.ljclient.scrapbook.ScrapbookServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

import java.util.List;

/**
 * Activity for editing user preferences for image hosting 
 */
public class PreferencesImageActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, 
	Preference.OnPreferenceClickListener, DialogInterface.OnCancelListener {

	/**
	 * Preference widgets found by key in onCreate; each seek bar is enabled only while its
	 * matching checkbox is checked.
	 */
	private SeekBarPreference mMaxImageSize;
	private SeekBarPreference mImageQuality;
	private CheckBoxPreference mFixedWidth;
	private CheckBoxPreference mCompress;
	private Preference mAlbum;
	private Preference mHosting;
	private Preference mUsedSpace;
	private Preference mFreeSpace;
	
	Context mContext;
	
	ProgressDialog mProgressDialog;
	
	/**
	 * Running tasks, kept so onCancel can stop them; set to null once cancelled.
	 */
	DownloadDataTask mDownloadDataTask;
	DownloadAlbumsTask mDownloadAlbumsTask;
	
	/**
	 * Albums from the last album download; null when that download failed.
	 */
	List<ScrapbookAlbum> mAlbums;
	
	/**
	 * Id for the managed progress dialog built in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;

	/**
	 * Shows the quota in megabytes rounded to two decimals, treating the returned values as bytes:
	 * 1,500,000 gives 1.4305, times 100 is 143.05, which rounds to 143, shown as "1.43 Mb". A null
	 * result, from a failed request, sets both summaries to the not-defined text and shows a short
	 * toast.
	 */
	private void onDownloadComplete(ScrapbookQuota result) {
		if (result != null){
			double used = Math.round(result.getUsedSpace() / 1024. / 1024. *100) /100.;
			double free = Math.round(result.getRemainingSpace() / 1024. / 1024. * 100) /100.;
			mUsedSpace.setSummary(Double.valueOf(used).toString() + " Mb");
			mFreeSpace.setSummary(Double.valueOf(free).toString() + " Mb");
		}
		else {
			Resources res = getResources();
			mUsedSpace.setSummary(res.getText(R.string.preferences_notdefined));
			mFreeSpace.setSummary(res.getText(R.string.preferences_notdefined));
			Resources resources = getResources();
		    String message = resources.getString(R.string.preferences_scrapbookfailed);
		    Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		    toast.show();			
		}
	}	
	
	/**
	 * Opens the album picker after an album download. On failure it shows a toast and still opens
	 * the picker with an empty list, so a name can be typed by hand. The text field starts with
	 * the current album summary.
	 */
	private void onDownloadAlbumsComplete(List<ScrapbookAlbum> result) {
		if (result == null){
			mAlbums = null;
			Resources res = getResources();
			Toast.makeText(this, res.getString(R.string.preferences_connectionfailed), Toast.LENGTH_SHORT).show();
		}
		else
		mAlbums = result;
		
		final View selectAlbums = LayoutInflater.from(this).inflate(
				R.layout.selectmood_view, null);

		Resources res = getResources();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.preferences_selectgallery));
		builder.setView(selectAlbums);
		
		final ListView listAlbums = (ListView)selectAlbums.findViewById(R.id.listalbum);
		
		final EditText albumText = (EditText)selectAlbums.findViewById(R.id.album);
		albumText.setText(mAlbum.getSummary()); 
		
		ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1);

		if (mAlbums!= null&&!mAlbums.isEmpty()){
			for (ScrapbookAlbum alb: mAlbums){
				adapter.add(alb.getName());
			}
		
		}
		
		listAlbums.setAdapter(adapter);
		
		// Tapping a row copies its text into the album field; the cast holds because
		// simple_list_item_1 rows are TextViews.
		listAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				final EditText albumText = (EditText)selectAlbums.findViewById(R.id.album);
				
				albumText.setText(((TextView)v).getText());
			
			}
			
			});
		
	    // OK stores the typed text as the album preference. The summary changes only if commit
	    // reports success, so a failed write leaves the old name on screen.
	    builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		EditText editText = (EditText)selectAlbums.findViewById(R.id.album);
	    		
	    		GetChars a = editText.getText();
	    		
	    		SharedPreferences.Editor prefsEditor = 
					getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();
	    		
	    		prefsEditor.putString("ljclient.image.album", a.toString());
				
				if (prefsEditor.commit()) {
					mAlbum.setSummary(a.toString());
				}			    		
	    	
	    		dialog.dismiss();
	    	}
	    });
	       
	    builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          dialog.dismiss();
	        }
	    });
	    
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    
		
	}	
	
	/**
	 * Removing the dialog first makes onCreateDialog build a fresh progress dialog on each show
	 * instead of reusing the cached one.
	 */
	private void showProgressDialog() {
		removeDialog(PROGRESS_DIALOG);
		showDialog(PROGRESS_DIALOG);
	}
	
	private void hideProgressDialog() {
		removeDialog(PROGRESS_DIALOG);
	}
	
	/**
	 * Builds the indeterminate, cancelable progress dialog and routes its cancel to onCancel; any
	 * other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(this);				
				Resources res = getResources();
				mProgressDialog.setMessage(res.getString(R.string.common_pleasewait));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(this);
				dialog = mProgressDialog;
				break;
		}
		return dialog;
	}
	
	private void freezeOrientation() {
	}
	
	private void unfreezeOrientation() {
	}
	
	/**
	 * Stops whichever download is still running when the progress dialog is cancelled. A cancelled
	 * AsyncTask does not run onPostExecute, so no summary update or album dialog follows.
	 */
	public void onCancel(DialogInterface dialog) {
		if (mDownloadDataTask != null && mDownloadDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDownloadDataTask.cancel(true);
			mDownloadDataTask = null;
		}
		if (mDownloadAlbumsTask != null && mDownloadAlbumsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDownloadAlbumsTask.cancel(true);
			mDownloadAlbumsTask = null;
		}		
	}
	
	/**
	 * Fetches the user's albums off the UI thread using the login name and password hash; the
	 * progress dialog stays up until the result arrives and the picker opens.
	 */
	private class DownloadAlbumsTask extends AsyncTask<LJUser, Void, List<ScrapbookAlbum>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			freezeOrientation();
			showProgressDialog();			
		}
		
		@Override
		protected List<ScrapbookAlbum> doInBackground(LJUser... user) {
			// Only the first user argument is used.
			return ScrapbookServer.getAlbums(user[0].getLoginName(), user[0].getPasswordHash());
		}
		
		@Override
		protected void onPostExecute(List<ScrapbookAlbum> result) {
			unfreezeOrientation();
			hideProgressDialog();			
			onDownloadAlbumsComplete(result);
		}
	}
	
	/**
	 * Same flow as the album task, but fetches the storage quota and fills the used and free space
	 * summaries.
	 */
	private class DownloadDataTask extends AsyncTask<LJUser, Void, ScrapbookQuota> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			freezeOrientation();
			showProgressDialog();
		}
		
		@Override
		protected ScrapbookQuota doInBackground(LJUser... user) {
			return ScrapbookServer.getQuota(user[0].getLoginName(), user[0].getPasswordHash());
		}
		
		@Override
		protected void onPostExecute(ScrapbookQuota result) {
			unfreezeOrientation();
			hideProgressDialog();			
			onDownloadComplete(result);
		}
	}
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Preferences.setContextLanguage(this);		
		
		// The file name must be set before the XML is loaded, so the preferences read and write
		// lj_preferences rather than the default file.
		getPreferenceManager().setSharedPreferencesName(
				"lj_preferences");
		addPreferencesFromResource(R.xml.preferences_image);

		mContext = this;
		
		SharedPreferences currentUserSettings = 
			getSharedPreferences("lj_preferences", Context.MODE_PRIVATE);

		// The Preferences getters below read from the settings passed here, so this call must come
		// first.
		Preferences.setPreferences(currentUserSettings);
		
		Preferences.getHosting();

		String albumKey = Preferences.getAlbum();
		
		int maxSizeKey = Preferences.getMaxImageSize();
		int qualityKey = Preferences.getImageQuality();
		
		boolean fixedWidthKey = Preferences.getImageFixedWidth(); 
		boolean compressKey = Preferences.getImageCompress(); 
		
		Preferences.getDownloadMode();
		
		mHosting = findPreference("ljclient.image.hosting");
		mHosting.setSummary("Scrapbook");
	
		mAlbum = findPreference("ljclient.image.album");
		
		
		mAlbum.setSummary(albumKey);
		
		mAlbum.setOnPreferenceChangeListener(this);
		mAlbum.setOnPreferenceClickListener(this);

		mUsedSpace = findPreference("ljclient.image.album.usedspace");
		mFreeSpace = findPreference("ljclient.image.album.freespace");
		
		
		// The helper is held only long enough to read the current user, which is handed to the
		// task, and is released right after.
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		mDownloadDataTask = (DownloadDataTask) new DownloadDataTask().execute(databaseHelper.getUser());
		OpenHelperManager.releaseHelper();
		
		mFixedWidth = (CheckBoxPreference) findPreference("ljclient.image.fixedwidth");
		mFixedWidth.setChecked(fixedWidthKey);		
		mFixedWidth.setOnPreferenceChangeListener(this);
		
		

		mCompress = (CheckBoxPreference) findPreference("ljclient.image.compress");
		mCompress.setChecked(compressKey);		
		mCompress.setOnPreferenceChangeListener(this);
		
		
		// The width bar runs from 200 to 1600 in steps of 20, and the stored value is shown as its
		// summary.
		mMaxImageSize = (SeekBarPreference) findPreference("ljclient.image.maxsize");
		
		mMaxImageSize.setStepping(20);
		mMaxImageSize.setMax(1600);
		mMaxImageSize.setMin(200);
		mMaxImageSize.setProgress(maxSizeKey);
		mMaxImageSize.setSummary(String.valueOf(maxSizeKey));		
		mMaxImageSize.setOnPreferenceChangeListener(this);
		
		
		mImageQuality = (SeekBarPreference) findPreference("ljclient.image.quality");

		mImageQuality.setStepping(1);
		mImageQuality.setMax(10);
		mImageQuality.setMin(1);
		mImageQuality.setProgress(qualityKey);
		mImageQuality.setSummary(String.valueOf(qualityKey));		
		mImageQuality.setOnPreferenceChangeListener(this);	

		// The starting enabled state follows the checkboxes; onPreferenceChange keeps it in step
		// afterwards.
		mMaxImageSize.setEnabled(mFixedWidth.isChecked());
		mImageQuality.setEnabled(mCompress.isChecked());
	
	}



	/**
	 * Returning true lets every change be saved. Checkbox keys enable or disable the matching seek
	 * bar. Seek bar keys carry an Integer that also becomes the summary; for example, moving the
	 * size to 800 shows "800". The hosting key is accepted unchanged.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		
		if("ljclient.image.hosting".equals(key)){
			
		} else if ("ljclient.image.fixedwidth".equals(key)) {
			mMaxImageSize.setEnabled((Boolean)newValue);
		} else if ("ljclient.image.compress".equals(key)) {
			mImageQuality.setEnabled((Boolean)newValue);
		} else if ("ljclient.image.maxsize".equals(key)) {
			mMaxImageSize.setProgress((Integer)newValue);
			preference.setSummary(newValue.toString());
		} else if ("ljclient.image.quality".equals(key)) {
			mImageQuality.setProgress((Integer)newValue);
			preference.setSummary(newValue.toString());
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		boolean result = false;
		if (pref.getKey().equals("ljclient.image.album")) {
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
			mDownloadAlbumsTask = (DownloadAlbumsTask) new DownloadAlbumsTask().execute(databaseHelper.getUser());
			OpenHelperManager.releaseHelper();	
			result = true;
		} else if (pref.getKey().equals("ljclient.location.decoding")) {
			result = true;
		} else if (pref.getKey().equals("ljclient.location.snap")) {
			result = true;
		}
		
		return result;
	} 
}
