/*
 * Stand-in for Greystripe's GSDownloadTracker, an ad service's download tracker this project can't have.
 * Plain: only the member the app calls, and nothing is sent anywhere.
 */
package com.greystripe.android.gelato;

import android.content.Context;

public class GSDownloadTracker {

	public static void trackDownload(Context context, String appId) {
	}
}
