/*
 * Hands each wakeful run to an injected IlmHandler, passing the trigger time to checkIlm. The
 * handler comes from field injection, so it must be set before doWakefulWork runs. Any exception
 * from checkIlm is logged and swallowed.
 */
package com.solmero.consia.battery.app.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.handlers.ilm.IlmHandler;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class ILMService extends RoboWakefulIntentService {
	private static final Logger logger = LoggerFactory.getLogger();
	
	@Inject
	private IlmHandler ilmHandler;
	
	public ILMService() {
		super("ILMService");
	}

	@Override
	public void doWakefulWork(Intent intent, long triggerTime) {
		logger.d("ILMService: doWakefulWork.");
		try {
			ilmHandler.checkIlm(triggerTime);
		} catch (Exception e) {
			logger.e("ILMService.doWakefulWork Error", e);
		}
	}
}
