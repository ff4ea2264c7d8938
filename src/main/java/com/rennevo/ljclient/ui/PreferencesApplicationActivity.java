/*
 * Settings screen for the local database size, a Russian or English language choice, cache
 * clearing, and upload and download traffic counters with a reset. Its preferences load from XML
 * and are stored in a named shared preferences file. A language change or a finished cache clear
 * returns an EXIT_APP or CLEAR_CACHE flag and closes the screen, so the caller can act on it. The
 * cache clear runs asynchronously: the click handler starts it through XmlRpcServiceHelper, and
 * ClearCacheReceiver finishes it, using the mReceiver and mProgressDialog fields they share.
 */
package com.rennevo.ljclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcServiceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

public class PreferencesApplicationActivity extends PreferenceActivity
	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private ListPreference mLanguage;
	private Preference mCacheSize;
	/**
	 * Set only when a cache clear starts and read by ClearCacheReceiver when it ends; both stay
	 * null until then.
	 */
	private DetachableResultReceiver mReceiver;
	private ProgressDialog mProgressDialog;
			
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences.setContextLanguage(this);
       
        // Must come before addPreferencesFromResource so the XML preferences bind to this named
        // file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("lj_preferences");        
        addPreferencesFromResource(R.xml.preferences_application);
        
        final Resources res = getResources();
        
		String langKey = Preferences.getLanguage();	
		
		
		    	
    	mCacheSize = findPreference("ljclient.application.cache");
    	// The helper is released as soon as the size is read, so each getHelper here is matched by
    	// one releaseHelper.
    	DatabaseHelper db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		double db_size = db.getDatabaseSize();
		OpenHelperManager.releaseHelper();
				
		// Picks a unit by size: under 1024 shows whole bytes, under 1024*1024 shows truncated
		// kilobytes, and anything larger shows megabytes to two decimals. For example, 1536 gives
		// 1.5 and then about 0.0015, so the label is "1 Kb". 3,000,000 gives 2.861 MB, which
		// rounds to 286 hundredths, so the label is "2.86 Mb".
		if (db_size/1024 < 1){
		    mCacheSize.setSummary(String.valueOf((int)db_size)+" bytes");
		    	    	
		} else	if ((db_size/1024)/1024 < 1){
			mCacheSize.setSummary(String.valueOf((int)(db_size/1024))+" Kb");
		} else {
			double size_mb = (db_size/1024)/1024;
			double size_mb_2 = Math.round(size_mb * 100);
			mCacheSize.setSummary(String.valueOf(size_mb_2/100)+" Mb");
		}
		
		
		
    	mLanguage = (ListPreference)findPreference("ljclient.application.language");
    	mLanguage.setOnPreferenceChangeListener(this);
    	
    	// Parallel arrays: the code at an index is shown as the name at that index. If the stored
    	// code is in neither slot, getEntry finds no match and the summary is set to null.
    	CharSequence[] values = {"ru","en"};
    	CharSequence[] names = {res.getString(R.string.language_russian),res.getString(R.string.language_english)};
    	mLanguage.setEntries(names);
    	mLanguage.setEntryValues(values);	
    	mLanguage.setValue(langKey);
    	mLanguage.setSummary(mLanguage.getEntry());
    	
    	Preference mClean = findPreference("ljclient.application.clear");
    	mClean.setOnPreferenceClickListener(this);
    	
    	Preference mTrafficReset = findPreference("ljclient.application.traffic.reset");
    	mTrafficReset.setOnPreferenceClickListener(this);
    	updateTrafficCounters();
           
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		// The value is set by hand before getEntry is read so the summary shows the new choice.
		// Returning true also lets the framework store newValue.
		if ("ljclient.application.language".equals(key)) {
		 	mLanguage.setValue((String)newValue);
		 	preference.setSummary(mLanguage.getEntry());

			Preferences.setContextLanguage(this);
			
			String lang = (String)newValue;
			String msg = getResources().getString(R.string.preferences_application_language_set);
			msg = msg + ": "+lang.toUpperCase();
			
	    	// The dialog cannot be cancelled, so the only way out is OK, which returns EXIT_APP
	    	// and closes this screen.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(msg);
	    	    	
    		builder.setMessage(R.string.preferences_application_accept_restart)
    		       .setCancelable(false)
    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		           @Override
    				public void onClick(DialogInterface dialog, int id) {
    		                dialog.dismiss();
    		                Intent data = new Intent();	
    		    			data.putExtra("EXIT_APP", true);
    		    			setResult(Activity.RESULT_OK, data);
    		    			finish();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();	    	
		}
		return true;
	}

	//===============================================================================
	// Preference.OnPreferenceClickListener
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		boolean handled = true;
								
		if (pref.getKey().equals("ljclient.application.clear")) {
			final Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(res.getString(R.string.preferences_application_clearquery))
	    		       .setCancelable(false)
	    		       .setPositiveButton(res.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
	    		           @Override
						public void onClick(DialogInterface dialog, int id) {
	
	    		        		// The dialog and receiver go into fields because completion
	    		        		// arrives later in ClearCacheReceiver, which dismisses one and
	    		        		// detaches the other.
	    		        		ProgressDialog progress_dialog = new ProgressDialog(PreferencesApplicationActivity.this);
           		    			progress_dialog.setMessage(getString(R.string.removing_cache));
           		    			progress_dialog.show(); 
           		    			
           		    			mReceiver = new DetachableResultReceiver(new Handler());
           		    			mProgressDialog = progress_dialog;
           		    			mReceiver.setReceiver(new ClearCacheReceiver());
           		    			XmlRpcServiceHelper.clearCache(PreferencesApplicationActivity.this, false, mReceiver);
	    		        		                       		    			
	    		           }
	    		       })	    		       
	    		       .setNegativeButton(res.getString(R.string.common_no), new DialogInterface.OnClickListener() {
			               @Override
						public void onClick(DialogInterface dialog, int id) {
					    	   // Choosing No only closes the dialog; nothing is cleared.
					    	   return;
					   		}
	    		       });		
				final AlertDialog alert = builder.create();	
				alert.show();				
			} else
		if ((pref.getKey().equals("ljclient.location.decoding"))||
			(pref.getKey().equals("ljclient.location.snap"))){
				// location keys are reported as handled without further action
		} else
		if (pref.getKey().equalsIgnoreCase("ljclient.application.traffic.reset")){
		    	Preferences.clearTrafficCounters();
		    	updateTrafficCounters();
		}else {
		    	// Unrecognized keys return false, so the framework applies its default click
		    	// handling.
		    	handled = false;
		};			
		   
		return handled;
	}
	
	private class ClearCacheReceiver implements DetachableResultReceiver.Receiver{

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			Intent data = new Intent();	
			data.putExtra("CLEAR_CACHE", true);
			setResult(Activity.RESULT_OK, data);    		    			                          		    					
			mReceiver.clearReceiver();
			mProgressDialog.dismiss();
			finish();
		}
		
	}
	
	private void updateTrafficCounters(){
		int traffic_down = Preferences.getTrafficSizeDown();
		int traffic_up = Preferences.getTrafficSizeUp();
		
		final Preference mTrafficDown = findPreference("ljclient.application.traffic.down");
		// Same unit rules as the cache size, but the byte and kilobyte tests use integer division.
		// For example, 5000 gives 4, then 0, so the label is "4 Kb". 2,500,000 gives 2441, then 2,
		// so 2500000/1048576.0 ≈ 2.384 rounds to "2.38 Mb".
		if ((traffic_down/1024) < 1){
			mTrafficDown.setSummary(String.valueOf(traffic_down)+" bytes");
		} else	if ((traffic_down/1024)/1024 < 1){
			mTrafficDown.setSummary(String.valueOf(traffic_down/1024)+" Kb");
		} else {
			double size_mb = (traffic_down/1024.0)/1024.0;
			double size_mb_2 = Math.round(size_mb * 100);
			mTrafficDown.setSummary(String.valueOf(size_mb_2/100)+" Mb");
		}
		
		final Preference mTrafficUp = findPreference("ljclient.application.traffic.up");
		// The upload count is converted the same way.
		if ((traffic_up/1024) < 1){
			mTrafficUp.setSummary(String.valueOf(traffic_up)+" bytes");
		} else	if ((traffic_up/1024)/1024 < 1){
			mTrafficUp.setSummary(String.valueOf(traffic_up/1024)+" Kb");
		} else {
			double size_mb = (traffic_up/1024.0)/1024.0;
			double size_mb_2 = Math.round(size_mb * 100);
			mTrafficUp.setSummary(String.valueOf(size_mb_2/100)+" Mb");
		}
		
	}
	
 	
}
