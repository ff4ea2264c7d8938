/*
 * Sets up process-wide state when the app starts and wraps one analytics tracker for the rest of
 * the app. onCreate installs a crash handler, loads shared preferences and the UI language, and
 * hands the resources and tracker to HttpManager. It then marks a first run or a version upgrade,
 * and on devices with a system marker file it also records a promo link resource name and user
 * agent. The tracking methods use the tracker that onCreate fetched, so they rely on onCreate
 * having run first.
 */
package com.rennevo.ljclient;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.rennevo.ljclient.utils.CustomExceptionHandler;
import com.rennevo.ljclient.utils.FileUtils;
import com.rennevo.ljclient.utils.HttpManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galrirex.analysis.ComScoreAnalysis;
import com.galrirex.analysis.FlurryAnalysis;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.R;

import java.util.Locale;

public class LJClientApplication extends Application {
    private final static String FLY_MARKER_FILE_PATH = "/system/etc/lj_preferences.xml";
    private static final String GOOGLE_ANALYTIC_ACCOUNT = "UA-XXXXXXXX-X";
    
    private static final String GA_ACTION_LOAD_APP = "load_app";
    private static final String GA_ACTION_CLOSE_APP = "close_app";
    private static final String GA_CATEGORY_LIFECYCLE = "android_event_lifecycle";
    private static final String GA_ACTION_CREATE_ENTRY = "create_entry";
    private static final String GA_CATEGORY_CREATE_CONTENT = "android_create_content";
    private static final String GA_CATEGORY_CONTENT = "android_event_content";
    
	private GoogleAnalyticsTracker mTracker;
	
	@Override
	public void onCreate() {
		// Installed before any other setup, so an exception thrown by the later steps reaches this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Environment.getExternalStorageDirectory().toString(), null));
		Resources res = getResources();
		String loc =  Locale.getDefault().getLanguage();
        // The preference store is set before the language, run and version calls below, because
        // they all go through Preferences.
        Preferences.setPreferences(getSharedPreferences("lj_preferences", MODE_PRIVATE));
		Preferences.loadLanguage(loc);
		Preferences.setContextLanguage(this);
		mTracker = GoogleAnalyticsTracker.getInstance();
		HttpManager.InitializeStrings(res);
		HttpManager.setAnalyticsTracker(mTracker);
        // isUpgraded also saves the installed version code. This branch is therefore taken once
        // per version change, or whenever the package lookup fails.
        if (isUpgraded()) {
            Log.d("LJClientApplication","Just upgraded!");
            Preferences.setRunned();     //если есть обновлние (а помечается это в Preferences), то первый запуск

            // A marker file under the system partition flags a preinstalled build, which overrides
            // the promo link and the user agent.
            if (FileUtils.isFileExists(FLY_MARKER_FILE_PATH)) {
                Preferences.setPromoLinkResourceName(getResources().getResourceEntryName(R.string.promo_link_fly));
                Preferences.setUserAgentString("LiveJournal app for Android Fly Preinstalled");
            }
        }
        else {
            // Reached only when the stored version matches the installed one.
            if (Preferences.isFirstRun()) {
                Log.d("LJClientApplication","First run of the application!");
                Preferences.setRunned();

                if (FileUtils.isFileExists(FLY_MARKER_FILE_PATH)) {
                    Preferences.setPromoLinkResourceName(getResources().getResourceEntryName(R.string.promo_link_fly));
                    Preferences.setUserAgentString("LiveJournal app for Android Fly Preinstalled");
                }

            }
        }
        super.onCreate();

        // Both handlers are added before onApplicationStart so that each one receives the start
        // event. A failure here is only printed, so startup still completes.
        try {
            UserActionAnalysis.getInstance().addHandler(new FlurryAnalysis(getApplicationContext()));
            UserActionAnalysis.getInstance().addHandler(new ComScoreAnalysis(getApplicationContext()));
            UserActionAnalysis.getInstance().onApplicationStart();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}


	public GoogleAnalyticsTracker getTracker() {
		return mTracker;
	}

	public void startTracker() {
		mTracker.start(GOOGLE_ANALYTIC_ACCOUNT, this);
	}

	public void stopTracker() {
		mTracker.stop();
	}

	public void dispatchTrackerEvents() {
		mTracker.dispatch();
	}

	public void trackApplicationLoad() {
		// The lifecycle and content events all send an empty label and a value of 0.
		mTracker.trackEvent(GA_CATEGORY_LIFECYCLE, GA_ACTION_LOAD_APP, "", 0);
	}

	public void trackApplicationClose() {
		mTracker.trackEvent(GA_CATEGORY_LIFECYCLE, GA_ACTION_CLOSE_APP, "", 0);
	}

	public void trackCreateEntry() {
		mTracker.trackEvent(GA_CATEGORY_CREATE_CONTENT, GA_ACTION_CREATE_ENTRY, "", 0);
	}
	
    /**
     * Determine if the current application verison has been upgraded since the last run.
     */
    private boolean isUpgraded()
    {
    	try {
    		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		// With a stored version of 5 and an installed version of 6, this saves 6 and returns
    		// true. On the next start both are 6, so it returns false.
    		if (Preferences.getAppVersion() != packageInfo.versionCode) {
    			Preferences.setAppVersion(packageInfo.versionCode);
    			return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup counts as an upgrade but saves no version.
			return true;
		}
    	return false;
    }
}
