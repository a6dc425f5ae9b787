// Stand-in for Google Analytics for Android (v1) GoogleAnalyticsTracker: an analytics
// stand-in that records and sends nothing. Not the real library.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
	}

	/**
	 * Sends nothing; the real tracker queues a page view.
	 */
	public void trackPageView(String pageUrl) {
	}

	public void stop() {
	}
}
