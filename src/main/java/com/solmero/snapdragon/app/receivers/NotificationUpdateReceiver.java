/*
 * Copies every extra of the incoming broadcast into a new Bundle, adds the alarm flag and puts the
 * action under NOTIFY_ACTION. It then starts NotificationUpdateService through WakeLockManager
 * with that Bundle.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.snapdragon.app.services.NotificationUpdateService;

public class NotificationUpdateReceiver extends BroadcastReceiver {
	public static final String NOTIFY_ACTION = "NOTIFY_ACTION";
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = new Bundle();
		if(intent != null) {
			Bundle extrasBundle = intent.getExtras();
			if(extrasBundle != null){
				bundle.putAll(extrasBundle);
			}
		}
		// Written explicitly so the flag is present, as false, even when the broadcast did not
		// carry it.
		bundle.putBoolean("INTENT_NOTIFICATION_EXTRA_FROM_ALARM", intent.getBooleanExtra("INTENT_NOTIFICATION_EXTRA_FROM_ALARM", false));
		bundle.putString(NOTIFY_ACTION, intent.getAction());
		WakeLockManager.startWakeLockService(context, NotificationUpdateService.class, bundle);
	}
}
