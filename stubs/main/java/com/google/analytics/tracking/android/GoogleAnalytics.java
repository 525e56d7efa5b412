/*
 * Stand-in for Google Analytics v2's GoogleAnalytics, an analytics service this project can't have.
 * Plain: only the members the app calls.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void setDebug(boolean debug) {
	}
}
