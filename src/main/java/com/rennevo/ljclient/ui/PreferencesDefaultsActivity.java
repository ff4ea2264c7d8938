/*
 * Edits the app-wide defaults for new posts (tags, place, journal, access level, comment,
 * notification and promo flags, and userpic) on a preference screen bound to the "lj_preferences"
 * file. onCreate loads the current values through the Preferences getters, fills an empty journal
 * with the logged-in user's name and saves it, and builds the access list. The change and click
 * handlers and onActivityResult then write picks straight into the file. Access level "3"
 * restricts a post to groups: the group list is stored under "ljclient.defaults.accesslist" and
 * chosen in MultiSelectActivity.
 */
package com.rennevo.ljclient.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

public class PreferencesDefaultsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    
    private EditTextPreference mTags;
    private EditTextPreference mPlace;
    private Preference 			mJournal;
    private ListPreference 		mAccess;
    private CheckBoxPreference 	mComments;
    private CheckBoxPreference 	mNotifications;
    private CheckBoxPreference 	mPromos;
    private Preference mUserpic;
    
    
    /**
     * Request codes matched in onActivityResult; the journal and group codes are also sent to
     * MultiSelectActivity as "req".
     */
    private static final int SELECT_JOURNALS = 2;
    private static final int SELECT_GROUPS = 3;
    private static final int SELECT_USERPIC = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Preferences.setContextLanguage(this);
        
        // Set before inflating so the preference keys persist into "lj_preferences", the same file
        // the editors below write.
        getPreferenceManager().setSharedPreferencesName("lj_preferences");
        addPreferencesFromResource(R.xml.preferences_defaults);

        String tags 	  	= Preferences.getDefaultsTags();
        String place 	  	= Preferences.getDefaultsPlace();
        String journal    	= Preferences.getDefaultsJournal();
        String access 	  	= Preferences.getDefaultsAccess();
        boolean comments 	= Preferences.getDefaultsComments();
        boolean notifications = Preferences.getDefaultsNotifications();
        boolean promos 		= Preferences.getDefaultsPromos();
        String userpic 		= Preferences.getDefaultsUserpic();
        

        mTags 	= (EditTextPreference) findPreference("ljclient.defaults.tags");
        mTags.setOnPreferenceChangeListener(this);
        mPlace 	= (EditTextPreference) findPreference("ljclient.defaults.place");
        mPlace.setOnPreferenceChangeListener(this);
        
        mTags.setText(tags);
        mPlace.setText(place);
        
        mJournal 		= findPreference("ljclient.defaults.journal");
        mAccess 		= (ListPreference) findPreference("ljclient.defaults.access");
        mComments 		= (CheckBoxPreference) findPreference("ljclient.defaults.comments");
        mNotifications 	= (CheckBoxPreference) findPreference("ljclient.defaults.notifications");
        mPromos 		= (CheckBoxPreference) findPreference("ljclient.defaults.promos");

        mUserpic 		= findPreference("ljclient.defaults.userpic");

        Resources res = getResources();

        mTags.setTitle(res.getString(R.string.preferences_tags));
        mTags.setSummary(tags);
        
        mPlace.setTitle(res.getString(R.string.preferences_location));
        mPlace.setSummary(place);
        
        mUserpic.setSummary(userpic);


        // The helper stays held until access setup ends, because both the journal fallback and the
        // group-list default need the user.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        
        // An empty default journal is replaced by the login name and saved, so later reads find a
        // real value.
        if ("".equals(journal)){
	        
	        journal = databaseHelper.getUser().getLoginName();
	        
	        SharedPreferences.Editor e = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();
	        e.putString("ljclient.defaults.journal", journal);
	        e.commit();

        }
        
        mJournal.setSummary(journal);
        
        mAccess.setEntries(new CharSequence[] { res.getString(R.string.preferences_access_public),
        		res.getString(R.string.preferences_access_friends),
        		res.getString(R.string.preferences_access_justme),
        		res.getString(R.string.preferences_access_choise) });
		// Values are the access levels in label order; "3" is the group-restricted level.
		mAccess.setEntryValues(new CharSequence[] { "0", "1", "2", "3" });
		mAccess.setValue(access);
		// For groups the summary lists the saved groups, falling back to the login name when no
		// list is stored.
		if (access.contentEquals("3")){
			String val = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).getString("ljclient.defaults.accesslist", 
					databaseHelper.getUser().getLoginName());
			mAccess.setSummary(res.getString(R.string.preferences_privacypre) + " " + val);
		} else {
			mAccess.setSummary(mAccess.getEntry());
		}
		
		OpenHelperManager.releaseHelper();
        
        
        mComments.setChecked(comments);
        mNotifications.setChecked(notifications);
        mPromos.setChecked(promos);

        mJournal.setOnPreferenceChangeListener(this);
        mJournal.setOnPreferenceClickListener(this);
        
        mAccess.setOnPreferenceChangeListener(this);
        
        mUserpic.setOnPreferenceClickListener(this);
        
        
        
    }

	/**
	 * Returning true lets the framework persist the value; the group branch alone returns false.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object o) {
		String key = pref.getKey();

		if ("ljclient.defaults.tags".equals(key)) {
			mTags.setText((String)o);
			mTags.setSummary((String)o);
		} else if ("ljclient.defaults.place".equals(key)) {
			mPlace.setText((String)o);
			mPlace.setSummary((String)o);
		} else if ("ljclient.defaults.access".equals(key)) {
			// Leaving group mode clears the stored group list, so no stale groups stay attached to
			// a non-group level.
			if (!"3".equals(o)){ //not groups
				mAccess.setValue((String)o);
				mAccess.setSummary(mAccess.getEntry());
				SharedPreferences.Editor e = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();
				e.putString("ljclient.defaults.accesslist", "");
				e.commit();
			} else {
				Intent currprefintent = new Intent(this, MultiSelectActivity.class);
				currprefintent.putExtra("pre", mAccess.getValue());
                currprefintent.putExtra("req", SELECT_GROUPS);
                currprefintent.putExtra("sel", Preferences.getDefaultsAccessList());
                startActivityForResult(currprefintent, SELECT_GROUPS);
				// Returning false keeps "3" from being stored now; onActivityResult sets it only
				// once groups have actually been chosen.
				return false;
			}
		}


		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// The picker preselects the saved default journal.
		if (pref.getKey().equals("ljclient.defaults.journal")){
			String journal = Preferences.getDefaultsJournal();
			Intent currprefintent = new Intent(this, MultiSelectActivity.class);
            currprefintent.putExtra("req", SELECT_JOURNALS);
            currprefintent.putExtra("sel", journal);
            startActivityForResult(currprefintent, SELECT_JOURNALS);
			
			
			return true;
		} else if (pref.getKey().equals("ljclient.location.decoding")
				|| pref.getKey().equals("ljclient.location.snap") ){

			return true;
		} else if (pref.getKey().equals("ljclient.defaults.userpic")){
			Intent currprefintent = new Intent(this, UserpicSelectActivity.class);
            startActivityForResult(currprefintent, SELECT_USERPIC);
			
			
			return true;
		}
		
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case SELECT_JOURNALS:
	    		String resj = data.getStringExtra("result");
	    	  
	    		SharedPreferences.Editor e = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();
	    		e.putString("ljclient.defaults.journal", resj);
	    		// The summary changes only if the commit succeeded, so the screen never shows an
	    		// unsaved journal.
	    		if (e.commit()){
	    			mJournal.setSummary(resj);
	    		}

	        	break;

	        case SELECT_GROUPS:
	        	String resg = data.getStringExtra("result");
	        	// An empty selection restores the pre-picker level, unless that was itself "3", in
	        	// which case the value is left alone.
	        	if (resg == null || resg.equals("")){

	        		String pre = data.getStringExtra("pre");
	        		if (!pre.equals("3")){
	        			mAccess.setValue(pre);
	        			mAccess.setSummary(mAccess.getEntry());
	        		}
	        	} else {
	        		// The summary is first set to the entry label, then replaced by the prefix
	        		// plus the chosen groups, e.g. prefix + " " + "friends".
	        		mAccess.setValue("3");
	        		mAccess.setSummary(mAccess.getEntry());
	        		SharedPreferences.Editor e2 = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();
	        		e2.putString("ljclient.defaults.accesslist", resg);
	        		e2.commit();
	        		Resources res = getResources();
	        		mAccess.setSummary(res.getString(R.string.preferences_privacypre) + " " + resg);	
	        		
	        	}
	        	
	        	// Whatever happened above, a final level other than "3" must not keep a group
	        	// list, so it is cleared.
	        	if (!mAccess.getValue().equals("3")){
	        		SharedPreferences.Editor e2 = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();			
	        		e2.putString("ljclient.defaults.accesslist", "");
	        		e2.commit();
					
				}
	        	  
	        	break;
	        case SELECT_USERPIC:
	        	// The chosen keyword is saved as the default userpic and shown as the summary.
	        	String resu = data.getStringExtra("result");
	        	SharedPreferences.Editor editoru = getSharedPreferences("lj_preferences", Context.MODE_PRIVATE).edit();
	        	editoru.putString("ljclient.defaults.userpic", resu);
	        	editoru.commit();
	        	mUserpic.setSummary(resu);

	        }
	    }
	}	
}
