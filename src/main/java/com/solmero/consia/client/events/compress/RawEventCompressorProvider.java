/*
 * Builds a fresh compressor implementation each time the injector asks for one. get() borrows the
 * shared database and reads three time intervals and three page sizes from the property table. It
 * passes them, with four DAOs, the injected event bus and the app capturer, to the
 * implementation's constructor, and releases the database whether or not construction succeeds.
 */
package com.solmero.consia.client.events.compress;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.client.events.compress.impl.RawEventCompressorImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Creates an event compressor instance when queried.
 */
public class RawEventCompressorProvider implements
		Provider<RawEventCompressor> {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Set by Guice field injection, so both fields are filled only when this provider itself is
	 * obtained through the injector.
	 */
	@Inject
	private EventBus eventBus;

	@Inject
	private AppCapturer appCapturer;

	@Override
	public RawEventCompressorImpl get() {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			long captureInterval = db.getPropertyDao().getLongValue("CAPTURE_INTERVAL");
			long contiguousEventsInterval = db.getPropertyDao().getLongValue("CONTIGUOUS_EVENTS_INTERVAL");
			long contiguousWifiEventInterval = db.getPropertyDao().getLongValue("CONTIGUOUS_WIFI_EVENT_INTERVAL");

			long appCompressPageSize = db.getPropertyDao().getLongValue("EVENT_COMPRESS_APP_PAGE_SIZE");
			long batteryCompressPageSize = db.getPropertyDao().getLongValue("EVENT_COMPRESS_BATTERY_PAGE_SIZE");
			long screenCompressPageSize = db.getPropertyDao().getLongValue("EVENT_COMPRESS_SCREEN_PAGE_SIZE");

			// The long arguments are positional and share one type, so swapping two of them would
			// still compile but misconfigure the compressor.
			return new RawEventCompressorImpl(db.getEventDao(), db.getEventTypeDao(),
					db.getRawEventDao(), db.getKeyValueDao(), captureInterval,
					contiguousEventsInterval,
					contiguousWifiEventInterval,
					appCompressPageSize,
					batteryCompressPageSize,
					screenCompressPageSize,
					eventBus,
					appCapturer);
		} catch (PersistenceException e) {
			logger.e("Failed accessing db: " + e.getMessage(), e);
			// Provider.get cannot throw checked exceptions, so a failed property read is logged
			// and then rethrown unchecked to the caller of get().
			throw new RuntimeException("Failed accessing db: " + e.getMessage(), e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}
}
