/*
 * Shows account preferences: the login name and account level read from the database, plus a
 * change-account entry. Clicking that entry opens a confirmation dialog. Confirming resets stored
 * preferences to their defaults and finishes the screen with RESULT_OK and a CHANGE_ACCOUNT extra.
 */
package com.rennevo.ljclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

public class PreferencesAccountActivity extends PreferenceActivity
	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private static final int CHANGE_ACCOUNT_DIALOG = 1;
	
    @SuppressWarnings("unused")
	private final String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.setContextLanguage(this);
		// Reads and writes the "lj_preferences" file instead of the default shared preferences, so
		// it must be set before the XML is loaded.
		getPreferenceManager().setSharedPreferencesName("lj_preferences");
		addPreferencesFromResource(R.xml.preferences_account);

		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		// Account type 1 maps to Basic, 2 to Paid and 3 to Plus; 0, negative or any other value
		// keeps Basic. The helper is released as soon as both values are read, so the screen does
		// not hold it while open.
		int accType = helper.getUser().getAccountType();
		String accLevel = "Basic";
		if (accType > 0) {
			switch (accType) {
				case 1: accLevel = "Basic"; break;
				case 2: accLevel = "Paid"; break;
				case 3: accLevel = "Plus"; break;
			}
		}
		String accName = helper.getUser().getLoginName();
		OpenHelperManager.releaseHelper();
		
	    // These keys must exist in preferences_account, because a null from findPreference would
	    // make the following call throw.
	    Preference mLevel = findPreference("ljclient.account.level");
	    mLevel.setSummary(accLevel);
	    Preference mName = findPreference("ljclient.account.name");
	    mName.setSummary(accName);
	    Preference mRelogin = findPreference("ljclient.account.change");
	    mRelogin.setOnPreferenceClickListener(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Builds the change-account dialog for its id; any other id goes to the superclass.
		switch (id) {
			case CHANGE_ACCOUNT_DIALOG:
				// get locale resource
				Resources res = getResources();
	    	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(res.getString(R.string.preferences_account_titledialog))
	    	                 .setIcon(android.R.drawable.ic_dialog_alert)
	    	                 .setMessage(res.getString(R.string.preferences_account_clearquery))
	    	                 .setPositiveButton(R.string.common_yes, 
	    	                		 new DialogInterface.OnClickListener() {
			    	                      public void onClick(DialogInterface dialog, int whichButton) {
			    	                    	  	// Yes resets all stored preferences, returns
			    	                    	  	// RESULT_OK with CHANGE_ACCOUNT set to true and
			    	                    	  	// closes the screen; No only dismisses the dialog.
			    	                    	  	Preferences.clearToDefault();
			    	                    	  	Intent data = new Intent();
			    	                    	  	data.putExtra("CHANGE_ACCOUNT", true);
			    	                    	  	setResult(RESULT_OK, data);
			    	                    	  	finish();
			    	                      }
			    	                 })
	    	                 .setNegativeButton(R.string.common_no, 
	    	                		 new DialogInterface.OnClickListener() {
	    	                      public void onClick(DialogInterface dialog, int whichButton) {
	    	                        // nop
	    	                      }
	    	                 })
	    	                 .create();
	    	 break;
	    	 
			 default:
				 dialog = super.onCreateDialog(id);     
		}
		return dialog;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		
		if ("ljclient.location.accuracy".equals(key)) {
		}

        // Returning true accepts every change as given.
        return true;			
	}	
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		boolean result = true;
		// Only the change-account key is handled; returning false for other keys leaves the click
		// to default handling.
		if (pref.getKey().equals("ljclient.account.change")) {
			showDialog(CHANGE_ACCOUNT_DIALOG);
		} else
			result = false;
		return result;
	}
}
