/*
 * Stand-in for Google Analytics for Android's tracker (an analytics service that is not rebuilt
 * here): it only keeps and logs the pages it is told about; nothing is sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> trackedPages = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + "s");
	}

	public void trackPageView(String page) {
		trackedPages.add(page);
		Log.i(TAG, "page view " + page);
	}

	public void stop() {
		Log.i(TAG, "stop");
	}
}
