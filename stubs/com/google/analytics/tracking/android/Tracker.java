/*
 * Stand-in for Google Analytics v2's Tracker, which no registry here serves: it logs each event
 * under the tag "Analytics" and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(EasyTracker.TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}
}
