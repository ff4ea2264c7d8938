/*
 * Lets the user edit one post's settings (location, music, mood, notification and comment flags,
 * target journals, privacy and userpic) on a preference screen bound to the "TempValues"
 * preferences file. onCreate reads an LJEntryProperties and the journal and privacy strings from
 * the launching intent. setupViews seeds the file and the widgets from them. The change and click
 * handlers, plus onActivityResult for the picker activities, update mProperties and the member
 * strings. Pressing Back puts all of these onto the intent as the activity's result, so that state
 * is what the caller gets back.
 */
package com.rennevo.ljclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.GetChars;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJEntryProperties;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

public class PreferencesCurrentPost extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    
	private final String LOG_TAG = getClass().getSimpleName();
	
    private Preference mJournals;
    private Preference mUserpic;
    private ListPreference mPrivacy;
    private EditTextPreference mLocation;
    private CheckBoxPreference mComments;
    private Preference mMood;
    private EditTextPreference mMusic;
    private CheckBoxPreference mNotifications;
    
    /**
     * mPrivacyList is the group selection shown after the privacy prefix while the privacy value
     * is "3"; mPrivacyValue is the last confirmed level, "0" to "3", used to revert a cancelled
     * group pick.
     */
    private String mPrivacyList = "";
    private String mPrivacyValue = "";

    /**
     * Journals as a comma-separated string, as split by prepareJournalsSummary; it is returned to
     * the caller unchanged apart from picker results.
     */
    private String mJournalsValue = "";
    
    /**
     * When true the journals preference is disabled, so an existing post's target journals cannot
     * change.
     */
    private boolean mIsPostEdit = false;
    
    private LJEntryProperties mProperties;
    

    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; SELECT_JOURNALS and
     * SELECT_GROUPS are also passed to MultiSelectActivity as the "req" extra.
     */
    private static final int SELECT_JOURNALS = 2;
    private static final int SELECT_GROUPS = 3;
    private static final int SELECT_USERPIC = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Preferences.setContextLanguage(this);
        Log.v(LOG_TAG, "OnCreate");
        
        // Set before inflating so the preferences below read and persist through the same
        // "TempValues" file that setupViews writes.
        getPreferenceManager().setSharedPreferencesName("TempValues");
        
        addPreferencesFromResource(R.xml.preferences_current);
        
        Intent intent = getIntent();
        
        // setupViews and every handler dereference mProperties, so the caller must supply the
        // "output" extra.
        mProperties = intent.getParcelableExtra("output");
        
        mJournalsValue = intent.getStringExtra("outputJournals");
        
        mPrivacyList = intent.getStringExtra("outputPrivacyList");
        mPrivacyValue = intent.getStringExtra("outputPrivacyValue");
        
        mIsPostEdit = intent.getBooleanExtra("outputEditPost", false);
        setupViews();
        
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }
    
    private void setupViews(){
    	
    	// Overwrites the temp file with this post's values under the preference keys, so stored
    	// values match this post and not one edited before. The two flags are stored inverted, so
    	// checked means "enabled".
    	SharedPreferences.Editor editor = getSharedPreferences("TempValues", Context.MODE_PRIVATE).edit();
    	editor.putString("nobuffer.location", mProperties.getUserLocationString());
    	editor.putString("nobuffer.mood", mProperties.getCurrentMood());
    	editor.putString("nobuffer.music", mProperties.getCurrentMusic());
    	editor.putBoolean("nobuffer.notifications", !mProperties.isOptNoemail());
    	editor.putBoolean("nobuffer.comments", !mProperties.isOptNocomments());
    	editor.putString("nobuffer.journals", mJournalsValue);
    	editor.putString("nobuffer.privacy", mPrivacyValue);
    	editor.putString("nobuffer.userpic", mProperties.getPictureKeyword());
    	editor.commit();
    	
        // The casts rely on the preference types declared in preferences_current.
        mLocation = (EditTextPreference)findPreference("nobuffer.location");
        mMood = findPreference("nobuffer.mood");
        mMusic = (EditTextPreference)findPreference("nobuffer.music");
        mNotifications = (CheckBoxPreference)findPreference("nobuffer.notifications");
        mComments = (CheckBoxPreference)findPreference("nobuffer.comments");
        mJournals = findPreference("nobuffer.journals");
        mPrivacy  = (ListPreference) findPreference("nobuffer.privacy");
        mUserpic = findPreference("nobuffer.userpic");
    	
        
        mLocation.setOnPreferenceChangeListener(this);
        mMusic.setOnPreferenceChangeListener(this);
        mPrivacy.setOnPreferenceChangeListener(this);
        mNotifications.setOnPreferenceChangeListener(this);
        mComments.setOnPreferenceChangeListener(this);
        
        mMood.setOnPreferenceClickListener(this);
        mJournals.setOnPreferenceClickListener(this);
        mUserpic.setOnPreferenceClickListener(this);
    	
    	Resources res = getResources();
		mLocation.setText(mProperties.getUserLocationString());
		mLocation.setSummary(mProperties.getUserLocationString());
    	
		mMusic.setText(mProperties.getCurrentMusic());
		mMusic.setSummary(mProperties.getCurrentMusic());
		
		mNotifications.setChecked(!mProperties.isOptNoemail());
		mComments.setChecked(!mProperties.isOptNocomments());
		
		


    	// A post may carry only a mood id. mood_list_ids and mood_list_values are parallel arrays,
    	// so a matching index gives the name; if no id matches, the mood stays empty.
    	String mood = mProperties.getCurrentMood();
		if (mood == null || mood.length() == 0){
			// look the mood name up by its id
			int mood_id = mProperties.getCurrentMoodId();
	    	
			String moods[] = res.getStringArray(R.array.mood_list_values);
			int ids[] = res.getIntArray(R.array.mood_list_ids);
			
			for (int i = 0; i < ids.length; i++){
				if (mood_id == ids[i]){
					String mood1 = moods[i];
					
					mProperties.setCurrentMood(mood1);
				}
			}
		}
		
		
    	
    	mMood.setSummary(mProperties.getCurrentMood());
		mUserpic.setSummary(mProperties.getPictureKeyword());
		
		// With no journals passed in, the post targets the logged-in user's own journal; the
		// database helper is acquired and released around that single lookup.
		if ("".equals(mJournalsValue)){
	        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
	        
	        mJournalsValue = databaseHelper.getUser().getLoginName();
	        
	        OpenHelperManager.releaseHelper();
		}

		mJournals.setSummary(prepareJournalsSummary(mJournalsValue));
		
		mJournals.setEnabled(!mIsPostEdit);

		// Entry values are the privacy levels in label order; "3" means custom groups, whose names
		// come from mPrivacyList.
		String [] values = {"0","1","2","3"};
		String [] names = {res.getString(R.string.preferences_access_public),
				res.getString(R.string.preferences_access_friends),
				res.getString(R.string.preferences_access_justme),
				res.getString(R.string.preferences_access_choise)};
		
		// A missing or empty level falls back to "0", the first entry.
		if (mPrivacyValue == null || mPrivacyValue.length() < 1){
			mPrivacyValue = "0";
		}
		
		mPrivacy.setEntries(names);
		mPrivacy.setEntryValues(values);
		mPrivacy.setValue(mPrivacyValue);
		// For groups the summary shows the prefix plus the group list, e.g. prefix + " " +
		// "family"; other levels show their label.
		if (mPrivacyValue.contentEquals("3")){
			mPrivacy.setSummary(res.getString(R.string.preferences_privacypre) + " " + mPrivacyList);
		} else {
			mPrivacy.setSummary(mPrivacy.getEntry());
		}
		
		
		
		mUserpic.setSummary(mProperties.getPictureKeyword());
		
		
    }
    
    /**
     * Condenses a journal list to its first name plus a count of the rest, e.g. "a,b,c" becomes "a
     * + 2". A single name, or an empty string (split gives one empty element), is returned as is.
     */
    private String prepareJournalsSummary(String journals){

		String [] j_array = journals.split(",");
		if (j_array.length != 1){
			
			journals = j_array[0] + " + " + (j_array.length - 1);

		}
		return journals;
    }
	/**
	 * Always returns true, so the framework stores every new value, including "3" before any
	 * groups are picked; onActivityResult undoes that on cancel.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		String key = preference.getKey();
		if (key.equals("nobuffer.privacy")){
			// Choosing groups defers to MultiSelectActivity; the current value goes out as "pre"
			// so an empty result can restore it, and the current groups go out as "sel" to
			// preselect them.
			if (((String)newValue).equals("3")){
				Intent currprefintent = new Intent(this, MultiSelectActivity.class);
				currprefintent.putExtra("pre", mPrivacy.getValue());
                currprefintent.putExtra("req", SELECT_GROUPS);
                currprefintent.putExtra("sel", mPrivacyList);
                startActivityForResult(currprefintent, SELECT_GROUPS);
				
			} else {
				// Any non-group level drops the group list and becomes the confirmed value.
				mPrivacyList = "";
				mPrivacy.setValue((String)newValue);
				mPrivacy.setSummary(mPrivacy.getEntry());
				mPrivacyValue = mPrivacy.getValue();
			}
		} else if (key.equals("nobuffer.location")) {
			mProperties.setUserLocationString((String) newValue);
			mLocation.setSummary((String)newValue);
			mLocation.setText((String)newValue);
		} else if (key.equals("nobuffer.music")) {
			mProperties.setCurrentMusic((String) newValue);
			mMusic.setText((String)newValue);
			mMusic.setSummary((String)newValue);
		} else if (key.equals("nobuffer.notifications")) {
			// The checkbox means notifications on, while the property holds the opposite "no
			// email" flag.
			mProperties.setOptNoemail(!(Boolean)newValue);
		} else if (key.equals("nobuffer.comments")) {
			mProperties.setOptNocomments(!(Boolean)newValue);
		}
		
		return true;
	}

	/**
	 * Handles the three preferences that open a dialog or another activity; returning false for
	 * other keys leaves them to default handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref.getKey().equals("nobuffer.mood")){
			// The mood dialog pairs a free-text field with the predefined mood list; tapping a
			// list item only copies its text into the field, and OK commits whatever the field
			// holds.
			LayoutInflater mInflater = LayoutInflater.from(this);
	        final View selectMoods = mInflater.inflate(R.layout.selectmood_view, null);

	        Resources res = getResources();
	        
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.preferences_selectmood));
			builder.setView(selectMoods);
			
			ListView list = (ListView) selectMoods.findViewById(R.id.listalbum);
			EditText elb = (EditText) selectMoods.findViewById(R.id.album);
			
			elb.setText(mProperties.getCurrentMood());

			String[] items = res.getStringArray(R.array.mood_list_values); 
			
			if (items != null && items.length > 0){
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
						android.R.layout.simple_list_item_1, items);
				list.setAdapter(adapter);
			}
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					((EditText) selectMoods.findViewById(R.id.album)).setText(((TextView)v).getText());

				}
				
			});
			
			builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int i){
					EditText elb = (EditText) selectMoods.findViewById(R.id.album);
					GetChars eb = elb.getText();

					String result = eb.toString();
					
					// The id is found by exact text match against mood_list_values. Free text that
					// matches no entry gets id 0 but keeps its text, e.g. "sleepy-ish" gives id 0.
					mProperties.setCurrentMood(result);
					
					int mood_id = 0;
					Resources res = getResources();
			    	
					int ids[] = res.getIntArray(R.array.mood_list_ids);
					String mood1[] = res.getStringArray(R.array.mood_list_values);
					
					for (int i1 = 0; i1 < ids.length; i1++){
						if (mood1[i1].contentEquals(result)){
							mood_id = ids[i1];
						}
					}
					
					mProperties.setCurrentMoodId(mood_id);
					
					mMood.setSummary(result);
					dialogInterface.dismiss();
				}
				});
			builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int i){
					dialogInterface.dismiss();
				}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
			
			
			
			return true;
		} else if (pref.getKey().equals("nobuffer.journals")){
			// Opens the multi-select picker with the current journals preselected; the result
			// arrives under SELECT_JOURNALS.
			Intent currprefintent = new Intent(this, MultiSelectActivity.class);
            currprefintent.putExtra("req", SELECT_JOURNALS);
            currprefintent.putExtra("sel", mJournalsValue);
            startActivityForResult(currprefintent, SELECT_JOURNALS);
			
			
			return true;
		} else if (pref.getKey().equals("nobuffer.userpic")){
			Intent currprefintent = new Intent(this, UserpicSelectActivity.class);
            startActivityForResult(currprefintent, SELECT_USERPIC);
			
			
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK results are applied; for SELECT_GROUPS the else branch restores state
	    // that the earlier return of true already changed.
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case SELECT_JOURNALS:
	    		String resj = data.getStringExtra("result");
	    		mJournalsValue = resj;
	    		mJournals.setSummary(prepareJournalsSummary(mJournalsValue));
	    		  
	        	break;

	        case SELECT_GROUPS:
	        	String resg = data.getStringExtra("result");
	        	// An empty group selection restores the level held before the picker opened,
	        	// leaving mPrivacyValue and the list as they were.
	        	if (resg == null || resg.equals("")){
	        		
	        		String pre = data.getStringExtra("pre");
	        		mPrivacy.setValue(pre);
	        	} else {
	        		// A non-empty selection confirms level "3" and keeps the groups for the
	        		// summary and the result.
	        		mPrivacy.setValue("3");
	        		mPrivacyValue = mPrivacy.getValue();
	        		Resources res = getResources();
	        		mPrivacy.setSummary(res.getString(R.string.preferences_privacypre) + " " + resg);
	        		mPrivacyList = resg;
	        		
	        	}
	        	  
	        	break;
	        case SELECT_USERPIC:
	        	String resu = data.getStringExtra("result");
	        	
	        	mProperties.setPictureKeyword(resu);
	        	mUserpic.setSummary(resu);

	        }
	    } else {
			// A cancelled group pick reverts to the last confirmed level, because
			// onPreferenceChange already let "3" through.
			switch (requestCode) {
			case SELECT_GROUPS:
				// revert to the previous value
				mPrivacy.setValue(mPrivacyValue);
				break;

			default:
				break;
			}
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, the edits are attached to the launching intent before super handles the key and
        // the activity finishes. The userpic keyword is read back from the summary, which
        // setupViews and onActivityResult keep in step with the picks.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	mProperties.setPictureKeyword((String) mUserpic.getSummary());

        	Intent intent = getIntent();
        	intent.putExtra("result", (Parcelable) mProperties);
        	intent.putExtra("resultJournals", mJournalsValue);
        	intent.putExtra("resultPrivacyList", mPrivacyList);
        	intent.putExtra("resultPrivacyValue", mPrivacyValue);
        	setResult(RESULT_OK, intent);

        }
	    return super.onKeyDown(keyCode, event);
	}
}
