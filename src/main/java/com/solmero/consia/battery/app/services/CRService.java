/*
 * Runs the CR handler for each wakeful intent. A fresh CRHandlerImpl is built with this service
 * and the trigger time. showRegularNotification is called when the intent has a CR_SHOW_REGULAR
 * extra, whatever its value, and handle is called otherwise. The boolean result is only logged,
 * and exceptions are logged and swallowed.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.handlers.chargereminder.CRHandler;
import com.solmero.consia.battery.app.handlers.chargereminder.impl.CRHandlerImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class CRService extends WakeLockIntentService {
	private final Logger logger = LoggerFactory.getLogger();

	public CRService() {
		super("CRService");
	}

	@Override
	public void doWakefulWork(Intent intent, long triggerTime) {
		logger.d("CRService: doWakefulWork.");
		try {
			CRHandler crHandle = new CRHandlerImpl(this, triggerTime);
			if(intent.hasExtra("CR_SHOW_REGULAR")){
				boolean handle = crHandle.showRegularNotification();
				logger.d("CRService: crHandle.showRegularNotification returned:%b", handle);
			} else {
                boolean handle = crHandle.handle();
                logger.d("CRService: crHandle.handle returned:%b", handle);
            }
		} catch (Exception e) {
			logger.e("CRService.doWakefulWork Error", e);
		}
	}
}
