package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.ConflictingAppService;

public class ConflictingAppReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger();
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("ConflictingAppReceiver: Received broadcast to start ConflictingAppService.");
		WakeLockManager.startWakeLockService(context, ConflictingAppService.class);
		logger.d("ConflictingAppReceiver: Finished handleReceive to start ConflictingAppService.");
	}
}
