/*
 * Stand-in for the device's sync manager under Robolectric, whose ContentResolver has no content service:
 * ContentResolver.addStatusChangeListener, which Switch5AppWidgetProvider calls to follow the sync setting,
 * returns the listener as its handle, and nothing calls it back; the rest is Robolectric's own ShadowContentResolver.
 */
package com.solmero.shadows;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		return callback;
	}
}
