/*
 * Builds a ProcInfoCapturerImpl for Guice, reading its CPU-time and data-traffic thresholds from
 * the property DAO and passing them with the event type DAO. The database handle is released in
 * the finally block whether the reads succeed or fail. A PersistenceException is logged and
 * rethrown as an unchecked RuntimeException, because Provider.get declares no checked exceptions.
 */
package com.solmero.consia.client.events.proc.capturer;

import com.google.inject.Provider;
import com.solmero.consia.client.events.proc.capturer.impl.ProcInfoCapturerImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class ProcInfoCapturerProvider implements Provider<ProcInfoCapturer> {

	private static final Logger logger = LoggerFactory.getLogger();

	@Override
	public ProcInfoCapturerImpl get() {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			long cpuTimeThreshold = db.getPropertyDao().getLongValue(
					"PROC_INFO_CPU_TIME_THRESHOLD");
			long dataTrafficThreshold = db.getPropertyDao().getLongValue(
					"PROC_INFO_DATA_THRESHOLD");

			ProcInfoCapturer procInfoCapturer = new ProcInfoCapturerImpl(
					db.getEventTypeDao(), cpuTimeThreshold, dataTrafficThreshold);

			// The return type is the concrete class, so callers of get() can reach
			// ProcInfoCapturerImpl directly.
			return (ProcInfoCapturerImpl) procInfoCapturer;
		} catch (PersistenceException e) {
			logger.e("Failed accessing db: " + e.getMessage(), e);
			throw new RuntimeException("Failed accessing db: " + e.getMessage());
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}
}
