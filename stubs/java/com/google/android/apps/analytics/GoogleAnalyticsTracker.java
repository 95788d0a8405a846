/*
 * Stand-in for the Google Analytics tracker, which no served package holds. It sends nothing:
 * it only logs the session and the page views that the app reports.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Ignores the dispatch period and context, which the library's tracker uses to schedule
	 * sending.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "session " + accountId);
	}

	public boolean setCustomVar(int index, String name, String value) {
		Log.i(TAG, "var " + index + " " + name + "=" + value);
		return true;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void stopSession() {
		Log.i(TAG, "session stopped");
	}
}
