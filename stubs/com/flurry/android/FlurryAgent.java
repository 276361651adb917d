/*
 * Stand-in for the Flurry analytics SDK, which can't be had here: the members the app calls,
 * recording nothing and sending nothing.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
