package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.app.services.OngoingNotificationUpdateService;

/**
 * This receiver is to start the service to update the ongoing notification with the most
 * up-to-date display mode from the outside.
 * 
 */

public final class OngoingNotificationUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only ARGS_BUNDLE is forwarded; other extras and the action are dropped. If it is
		// missing, a null bundle is put.
		Intent service = new Intent(context, OngoingNotificationUpdateService.class);
		service.putExtra("ARGS_BUNDLE", intent.getBundleExtra("ARGS_BUNDLE"));
		context.startService(service);
	}
}
