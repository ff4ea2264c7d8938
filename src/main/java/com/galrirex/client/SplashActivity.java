package com.galrirex.client;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: syncs the clock off the UI thread, then LoginExpiryRunnable opens MainActivity.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new Thread(new Runnable() {
			@Override
			public void run() {
				new TimeSyncRunnable(SplashActivity.this).run();
				runOnUiThread(new LoginExpiryRunnable(SplashActivity.this));
			}
		}).start();
	}
}
