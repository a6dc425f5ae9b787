// Stand-in for the Flurry analytics SDK's FlurryAgent: an analytics stand-in that records
// and sends nothing. Not the real library.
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

	/**
	 * Records nothing; the real Flurry SDK logs the event.
	 */
	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
