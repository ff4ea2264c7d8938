// Stand-in for com.comscore.analytics.comScore of the comScore Analytics SDK (not served by any
// registry): accepts the calls and sends nothing.
package com.comscore.analytics;

import android.content.Context;

import com.comscore.utils.TransmissionMode;

import java.util.HashMap;

public final class comScore {

	private comScore() {
	}

	public static void setAppContext(Context context) {
	}

	public static void allowLiveTransmission(TransmissionMode mode) {
	}

	public static void Start(String name, HashMap<String, String> labels) {
	}

	public static void View(HashMap<String, String> labels) {
	}
}
