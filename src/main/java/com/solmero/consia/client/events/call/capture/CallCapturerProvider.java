/*
 * Guice provider that builds a CallCapturerImpl from the shared database's key-value and property
 * DAOs, plus the injected context and current-place supplier. Any failure while building it is
 * logged and rethrown as an unchecked exception.
 */
package com.solmero.consia.client.events.call.capture;

import android.content.Context;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.client.events.call.capture.impl.CallCapturerImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class CallCapturerProvider implements Provider<CallCapturer> {
	private static final Logger logger = LoggerFactory.getLogger();

	@Inject
	private Context context;

	@Inject
	private Supplier<Place> currentPlaceSupplier;

	@Override
	public CallCapturer get() {
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			return new CallCapturerImpl(context, db.getKeyValueDao(),
					db.getPropertyDao(), currentPlaceSupplier);
		} catch (Exception e) {
			logger.e("Failed accessing db: " + e.getMessage(), e);
			throw new RuntimeException("Failed accessing db: " + e.getMessage(),
					e);
		} finally {
			// Runs on success and on failure alike, so the database handle obtained above is
			// released once construction is finished.
			if (db != null) {
				db.release();
			}
		}
	}

}
