package com.solmero.consia.battery.app.utils;

import android.content.Context;

import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaAPIFactory;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Opens and closes BE's connection to Consia's query API (bound in the same process).
 */
public class ConsiaAPIUtil {

	private static final Logger logger = LoggerFactory.getLogger();

	private static final long CONNECTION_TIMEOUT_SECONDS = 30;

	public static ConsiaAPI getConsiaAPI(final Context context) throws ConsiaException {
		return ConsiaAPIFactory.getPredictManager(context, context.getPackageName(), null, CONNECTION_TIMEOUT_SECONDS);
	}

	public static void close(final ConsiaAPI consiaAPI) {
		if (consiaAPI == null) {
			return;
		}
		try {
			consiaAPI.close();
		} catch (Exception e) {
			logger.w("ConsiaAPIUtil.close(): " + e.getMessage());
		}
	}
}
