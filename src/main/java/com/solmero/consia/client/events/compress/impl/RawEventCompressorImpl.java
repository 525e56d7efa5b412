/*
 * Runs the periodic compression of raw events. It flushes the app capturer's queue, then for APP,
 * BATTERY and SCREEN in turn it loads pages of raw rows, compresses each page with that type's
 * compressor, batch-inserts the result and deletes the processed raw rows. Afterwards it posts a
 * context change on the event bus if anything was inserted, and it stores the run time in the
 * key-value store. compressEvents does not run the connection and radio compressors; callers reach
 * them, like the other three, through the public compress methods.
 */
package com.solmero.consia.client.events.compress.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.client.events.compress.RawEventCompressor;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.dao.RawEventDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RawEventCompressorImpl implements RawEventCompressor {

	private final EventDao eventDao;
	private final RawEventDao rawEventDao;
	private final KeyValueInterface keyValueDao;
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * This one map is shared by the battery, connection, screen and radio compressors; the app
	 * compressor does not get it.
	 */
	private final Map<String, EventEntity> recentEventsMap = new HashMap<String, EventEntity>();
	private static final int DEFAULT_RAW_EVENT_PAGE_SIZE = 1000;

	private final long appRawEventPageSize;
	private final long batteryRawEventPageSize;
	private final long screenRawEventPageSize;
	static final String LockEvent = "android.intent.action.SCREEN_OFF";
	private final EventBus eventBus;
	private AppCapturer appCapturer;

	private final AppEventCompressor appEventCompressor;
	private final BatteryEventCompressor batteryEventCompressor;
	private final ConnectionEventCompressor connectionEventCompressor;
	private final ScreenCompressor screenEventCompressor;
	private final RadioEventCompressor radioEventCompressor;

	/**
	 * Page sizes of zero or less become the default, so 0 or -5 give 1000 while 250 stays 250. The
	 * interval and window values are only passed on to the app and connection compressors.
	 */
	@Inject
	public RawEventCompressorImpl(EventDao eventDao, EventTypeDao eventTypeDao, RawEventDao rawEventDao, KeyValueInterface keyValueDao,
			long contiguousAppInterval, long appCompressionWindowSize, long contiguousWifiEventInterval, long appRawEventPageSize,
			long batteryRawEventPageSize, long screenRawEventPageSize, EventBus eventBus, AppCapturer appCapturer) {
		this.eventDao = eventDao;
		this.rawEventDao = rawEventDao;
		this.keyValueDao = keyValueDao;
		this.eventBus = eventBus;
		this.appCapturer = appCapturer;

		this.appRawEventPageSize = appRawEventPageSize <= 0 ? DEFAULT_RAW_EVENT_PAGE_SIZE : appRawEventPageSize;
		this.batteryRawEventPageSize = batteryRawEventPageSize <= 0 ? DEFAULT_RAW_EVENT_PAGE_SIZE : batteryRawEventPageSize;
		this.screenRawEventPageSize = screenRawEventPageSize <= 0 ? DEFAULT_RAW_EVENT_PAGE_SIZE : screenRawEventPageSize;

		appEventCompressor = new AppEventCompressor(eventTypeDao, eventDao, appCompressionWindowSize, contiguousAppInterval);
		batteryEventCompressor = new BatteryEventCompressor(recentEventsMap, eventTypeDao, eventDao);
		connectionEventCompressor = new ConnectionEventCompressor(recentEventsMap, eventTypeDao, eventDao, contiguousWifiEventInterval);
		screenEventCompressor = new ScreenCompressor(recentEventsMap, eventTypeDao, eventDao);
		radioEventCompressor = new RadioEventCompressor(recentEventsMap, eventTypeDao, eventDao);
	}

	@Override
	public void compressEventsAtInterval(long timeNow) {
		try {

			// best effort to make sure that we have compressed all events
			appCapturer.flushQueue();

			compressEvents(timeNow);
		} catch (Exception e)

		{
			e.printStackTrace();
			logger.e("Problem compressing Events:" + e.getMessage(), e);
		}
	}

	/*
	 * read the raw data in pages. Each page is compressed, the compressed events are saved and the
	 * processed raw events deleted. Pages are loaded again until a page has fewer items than the page size.
	 */
	private void compressEvents(long timeNow) throws PersistenceException {
		logger.d("Compressing Events...");

		// Each type is drained completely before the next starts, in the order APP, BATTERY,
		// SCREEN, and the three insert counts are summed.
		int eventsInserted = compressPage(AppEnums.EventType.APP.toString(), appRawEventPageSize, appEventCompressor) +
				compressPage(AppEnums.EventType.BATTERY.toString(), batteryRawEventPageSize, batteryEventCompressor) +
				compressPage(AppEnums.EventType.SCREEN.toString(), screenRawEventPageSize, screenEventCompressor);

		logger.d("Events compressed. Inserted " + eventsInserted + " events.");

		// notify the event bus if we inserted some events
		if (eventsInserted > 0)
			eventBus.post(AppEnums.ContextChange.APP);
		// The run time is recorded even when nothing was inserted, but not when an exception came
		// out of a page.
		keyValueDao.setValue("COMPRESS_EVENTS_LAST_RUN_TIME", String.valueOf(timeNow));
	}

	/**
	 * A full page means more rows may remain, so loading repeats. Each handled page deletes its
	 * rows, so the next load returns fresh ones. With a page size of 1000 and 2500 rows: pages of
	 * 1000 and 1000 are handled in the loop, and the last 500 after it. With exactly 2000 rows the
	 * third load is empty and nothing more is handled.
	 */
	private int compressPage(String eventType, long rawEventPageSize, TypedEventCompressor compressor) throws PersistenceException {
		int eventsInserted = 0;

		List<RawEventEntity> rawEvents = loadPage(eventType, rawEventPageSize);

		while (rawEvents.size() >= rawEventPageSize) {
			eventsInserted += handlePage(compressor, rawEvents, eventType);
			rawEvents = loadPage(eventType, rawEventPageSize);
		}

		if (rawEvents.size() > 0) {
			eventsInserted += handlePage(compressor, rawEvents, eventType);
		}
		return eventsInserted;
	}

	private List<RawEventEntity> loadPage(String eventType, long rawEventPageSize) throws PersistenceException {
		// The page size is narrowed to int for the DAO call.
		return rawEventDao.getRaw(Long.valueOf(rawEventPageSize).intValue(), eventType);
	}

	private int handlePage(TypedEventCompressor compressor, List<RawEventEntity> rawEvents, String eventType) throws PersistenceException {
		// Inserting happens before deleting, so if the insert throws, the raw rows remain for a
		// later run. Only the insert count is returned; the delete count is just logged.
		int eventsInserted = eventDao.batchInsert(compressor.compress(rawEvents));
		List<RawEventEntity> processedEventsToDelete = getProcessedEventsToDelete(rawEvents, eventType);
		int rawEventsDeleted = rawEventDao.deleteRaw(processedEventsToDelete);
		logger.d(eventType + " events compressed. Inserted " + eventsInserted + " events. Deleted " + rawEventsDeleted + " raw events.");
		return eventsInserted;
	}

	/**
	 * A persistence error is logged and 0 is returned instead of throwing.
	 */
	public int insert(List<EventEntity> events) {
		int count = 0;
		try {
			count = eventDao.batchInsert(events);
		} catch (PersistenceException pe) {
			logger.e("Problem inserting events", pe);
		}

		return count;
	}

	/**
	 * For an APP page only rows whose type is APP are deleted, and other types in the page are
	 * kept. The filtered view is copied into an immutable list so it no longer tracks rawEvents.
	 * Pages of other types are deleted whole.
	 */
	private static List<RawEventEntity> getProcessedEventsToDelete(List<RawEventEntity> rawEvents, String eventType) {

		// if this is for app category, only delete the app and not the screen, wifi and battery events
		if (eventType.equals(AppEnums.EventType.APP.toString())) {
			// delete all app events
			Predicate<RawEventEntity> predicate = new Predicate<RawEventEntity>() {
				@Override
				public boolean apply(RawEventEntity entity) {
					return entity.getType().equals(AppEnums.EventType.APP.toString());
				}
			};

			Collection<RawEventEntity> filtered = Collections2.filter(rawEvents, predicate);
			return ImmutableList.<RawEventEntity> copyOf(filtered);
		}
		else {
			return rawEvents;
		}
	}

	/**
	 * These public methods compress a given list directly, without inserting or deleting anything.
	 */
	@Override
	public List<EventEntity> compressScreenEvents(List<RawEventEntity> rawEvents) {
		return screenEventCompressor.compress(rawEvents);
	}

	@Override
	public List<EventEntity> compressAppRawEvents(List<RawEventEntity> rawEvents) {
		return appEventCompressor.compress(rawEvents);
	}

	@Override
	public List<EventEntity> compressConnectionRawEvents(List<RawEventEntity> rawEvents) {
		return connectionEventCompressor.compress(rawEvents);
	}

	@Override
	public List<EventEntity> compressBatteryRawEvents(List<RawEventEntity> rawEvents) {
		return batteryEventCompressor.compress(rawEvents);
	}

	@Override
	public List<EventEntity> compressRadioRawEvents(List<RawEventEntity> rawEvents) {
		return radioEventCompressor.compress(rawEvents);
	}

}
