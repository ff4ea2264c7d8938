// Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker of the Google Analytics for
// Android SDK v1 (not served by any registry): accepts the calls and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
	}

	public void stop() {
	}

	public boolean dispatch() {
		return false;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
