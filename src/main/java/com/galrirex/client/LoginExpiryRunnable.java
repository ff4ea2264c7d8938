/*
 * Runs when the splash screen hands over. If more time than a fixed threshold has passed since the
 * stored login time, it clears local data through NavigationDrawerFragment. In every case it then
 * opens MainActivity and finishes the splash activity.
 */
package com.galrirex.client;

import android.content.Intent;

import com.galrirex.client.fragment.NavigationDrawerFragment;
import com.galrirex.client.sharedpreference.LJSharedPreference;

class LoginExpiryRunnable implements Runnable {
	final SplashActivity splashActivity;

	LoginExpiryRunnable(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void run() {
		// Check Login Time Expiry
		long timeLogin = LJSharedPreference
				.getTimeLogin(splashActivity.getApplicationContext());
		// Threshold in milliseconds. It is compared with the current time minus the stored login
		// timestamp.
		long detal = 7344000000L;
		if (System.currentTimeMillis() - timeLogin > detal) {
			NavigationDrawerFragment
					.clearLocalData(splashActivity.getApplicationContext());
		}
		Intent intent = new Intent(
				splashActivity,
				MainActivity.class);
		splashActivity.startActivity(intent);
		// Finishing removes the splash screen from the back stack, so Back from MainActivity does
		// not return to it.
		splashActivity.finish();
	}
}
