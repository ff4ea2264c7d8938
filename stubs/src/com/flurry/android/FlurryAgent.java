// Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK (not served by any registry):
// accepts the calls and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
