/*
 * Shows a menu of five preference sections as a two-line list with icons, and opens the matching
 * settings screen when a row is tapped. Rows are built as maps and bound through a SimpleAdapter.
 * The click handler identifies a row by comparing its title text with the section strings. The
 * application and account screens are started for a result, which this activity passes to its own
 * caller, closing itself when the child asks to exit, clear the cache or change account.
 */
package com.rennevo.ljclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rennevo.ljclient.Preferences;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for displaying the Preferences.
 * Shows a list of preference sections, each opening its own screen.
 */
public class PreferencesActivity extends PreferenceActivity  {
		
    /**
     * Request codes for the two screens started for a result, application and account, so
     * onActivityResult can tell which one returned its flags.
     */
    private static final int SET_APPLICATION_PREFS = 1;
    private static final int SET_ACCOUNT_PREFS = 2;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before setContentView and the getText lookups below, so any language it sets
        // applies to the row labels.
        Preferences.setContextLanguage(this);
       
        setContentView(R.layout.simple_listview);
        
        List<Map<String,Object>> recentPostData = new ArrayList<Map<String,Object>>();
        
        // Every row map has the same keys: line1 is the title, line2 the summary and img a
        // drawable id. The list order is the order shown on screen.
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("line1",	getText(R.string.preferences_recprefs));
        map.put("line2",	getText(R.string.preferences_recprefs_help));
        map.put("img",		R.drawable.ic_pref_defaults);
        recentPostData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("line1",	getText(R.string.preferences_image));
        map.put("line2",	getText(R.string.preferences_image_help));
        map.put("img",		R.drawable.ic_pref_pictures);
        recentPostData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("line1",	getText(R.string.preferences_location));
        map.put("line2",	getText(R.string.preferences_location_help));
        map.put("img",		R.drawable.ic_pref_location);
        recentPostData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("line1",	getText(R.string.preferences_application));
        map.put("line2",	getText(R.string.preferences_application_help));
        map.put("img",		R.drawable.ic_pref_data);
        recentPostData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("line1",	getText(R.string.preferences_account));
        map.put("line2",	getText(R.string.preferences_account_help));
        map.put("img", 		R.drawable.ic_pref_user);
        recentPostData.add(map);
        
        // Keys and view ids pair by position: line1 goes to text_label, img to the image view,
        // which SimpleAdapter fills from an integer drawable id, and line2 to summary_label.
        final SimpleAdapter adapter = new SimpleAdapter(this, recentPostData,
                R.layout.preferences_list_row,
                new String[] {"line1", "img","line2"},
                new int[] {R.id.text_label, R.id.image_preferencespic, R.id.summary_label});

        setListAdapter(adapter);
        final ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                 // The cast holds because each row was built as a HashMap. Rows are told apart
                 // only by their title text, so a title that matches none of the strings does
                 // nothing.
                 HashMap<String, Object> o = (HashMap<String, Object>) lv.getItemAtPosition(position);
                 String m = o.get("line1").toString();
                 if (m.equals(getString(R.string.preferences_location))){
                	 onLocation();
                 } else if (m.equals(getString(R.string.preferences_image))){
                	 onImage();
                 }else if (m.equals(getString(R.string.preferences_account))){
                	 onAccount();
                 }else if (m.equals(getString(R.string.preferences_recprefs))){
                	 onRecordPreferences();
                 }else if (m.equals(getString(R.string.preferences_application))){
                	 onApplication();
                 }
            }
        });       
    }
    
    void onLocation(){
    	Intent intent = new Intent(this, PreferencesLocationActivity.class);
    	startActivity(intent);
    }
    
    void onImage(){
    	Intent intent = new Intent(this, PreferencesImageActivity.class);
    	startActivity(intent);
    }
    
    void onAccount(){
    	Intent intent = new Intent(this, PreferencesAccountActivity.class);
    	startActivityForResult(intent, SET_ACCOUNT_PREFS);
    }
    
    void onRecordPreferences(){
    	Intent intent = new Intent(this, PreferencesDefaultsActivity.class);
    	startActivity(intent);
    }
    
    void onApplication(){
    	Intent intent = new Intent(this, PreferencesApplicationActivity.class);
    	startActivityForResult(intent, SET_APPLICATION_PREFS);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not checked. Any non-null returned intent becomes this screen's RESULT_OK
		// result with its extras intact, and the screen closes only when a flag asks for it. A
		// null intent leaves the result unchanged and the screen open.
		switch (requestCode) {
		case SET_APPLICATION_PREFS:
			if (intent!=null) {
				boolean bExitApp = intent.getBooleanExtra("EXIT_APP", false);
				boolean bClearCache = intent.getBooleanExtra("CLEAR_CACHE", false);
				setResult(Activity.RESULT_OK, intent);
				if (bExitApp || bClearCache) finish();
			};
			break;
			
		case SET_ACCOUNT_PREFS:
			if (intent!=null) {
				boolean bChangeAccount = intent.getBooleanExtra("CHANGE_ACCOUNT", false);
				setResult(Activity.RESULT_OK, intent);
				if (bChangeAccount) finish();
			};
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
	
}
