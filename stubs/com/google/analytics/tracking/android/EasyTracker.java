/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry here serves: it logs what it
 * is given under the tag "Analytics" and sends nothing. setContext puts an ExceptionReporter in
 * front of the default uncaught-exception handler.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {
	static final String TAG = "Analytics";

	private static final EasyTracker sInstance = new EasyTracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static EasyTracker getTracker() {
		return sInstance;
	}

	public void setContext(Context context) {
		Log.i(TAG, "context " + context.getPackageName());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(handler instanceof ExceptionReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(handler));
		}
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getName());
	}
}
