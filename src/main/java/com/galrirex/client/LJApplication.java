package com.galrirex.client;

import android.content.pm.PackageManager;

import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rennevo.ljclient.LJClientApplication;

/**
 * The Application of both user interfaces (the manifest names this one): the shared start-up of
 * LJClientApplication, then what the newer screens need.
 */
public class LJApplication extends LJClientApplication {

	/** The app's version name, sent by BaseHttpApi as X-LJApp-Version. */
	public static String HEADER_VERSION_APP;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			HEADER_VERSION_APP = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// the clock offset of the last sync, until the splash syncs again (or when it cannot)
		OAuth.deltaTime = LJSharedPreference.getDeltaTime(this);
	}
}
