/*
 * Stand-in for Google Analytics v2's Tracker: each hit is written to android.util.Log under the
 * tag "GAv2" with the tracking id, instead of being sent to Google.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String viewName) {
		Log.i("GAv2", trackingId + " view " + viewName);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("GAv2", trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
