/*
 * Shows the location settings stored in lj_preferences and resets a counter whenever the
 * auto-detect checkbox changes.
 */
package com.rennevo.ljclient.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.rennevo.ljclient.Preferences;
import com.galrirex.client.R;

/**
 * Activity for editing user preferences for location 
 */
public class PreferencesLocationActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.setContextLanguage(this);		
				
		// Set before the XML is loaded, so the checkbox state is kept in lj_preferences.
		getPreferenceManager().setSharedPreferencesName(
				"lj_preferences");

		addPreferencesFromResource(R.xml.preferences_location);
		CheckBoxPreference alertboxPref = (CheckBoxPreference)findPreference("ljclient.defaults.autodetectlocation"); 

		alertboxPref.setOnPreferenceChangeListener(this);

	
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if ("ljclient.defaults.autodetectlocation".equals(key)) {
			Preferences.setLocationDialogCounter(0);
		}
		return true;
	}

}
