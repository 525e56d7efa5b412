/*
 * Stand-in for Google Analytics v2's Tracker, an analytics service this project can't have.
 * Plain: only the member the app calls, and nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendView(String appScreen) {
	}
}
