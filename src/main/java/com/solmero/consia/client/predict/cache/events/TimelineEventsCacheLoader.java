/*
 * Builds the list of place visits used as timeline events when a value is computed through call.
 * It reads all timeline rows and drops those at or before the configured start date, and
 * optionally those with an unknown place. Each remaining row becomes a local-time historical event
 * named after its place, and short events are stitched when the minimum is non-negative. The
 * database handle is released once loading ends, and getStartTime is shared with the historical
 * event loader so both filter against the same start date.
 */
package com.solmero.consia.client.predict.cache.events;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solmero.consia.algs.predict.EventStitcher;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class TimelineEventsCacheLoader implements Callable<List<HistoricalEvent>> {
	private static final Logger logger = LoggerFactory.getLogger();
	private final PropertyManager pp;

	public TimelineEventsCacheLoader(final PropertyManager pp) {
		this.pp = pp;
	}

	@Override
	public List<HistoricalEvent> call() throws Exception {
		try {
			ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
			long now = System.currentTimeMillis();
			Collection<TimeLineEntity> entries = db.getTimeLineDao().getTimeLine();
			long startTime = getStartTime(pp);
			List<HistoricalEvent> result = loadTimeEvents(pp, entries, startTime);
			long took = System.currentTimeMillis() - now;
			logger.d("PredictManagerImpl::loadTimelineEventsFromDb: took %d ms", took);
			return result;
		} finally {
			// This runs even when loading throws, so the handle is released on every path.
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * Returns -1 when PREDICT_START_DATE is unset or empty, which lets any local time of zero or
	 * later pass the strictly-greater checks; otherwise the Date(String) constructor parses the
	 * value and throws IllegalArgumentException on text it cannot read.
	 */
	static long getStartTime(final PropertyManager pp) {
		long startTime = -1L;
		final String pStartDate = pp.getStringProperty("PREDICT_START_DATE", "");
		if (pStartDate != null && pStartDate.length() > 0) {
			final Date pDate = new Date(pStartDate);
			startTime = pDate.getTime();
			logger.d("PredictManagerImpl::loadTimelineEventsFromDb: using start date: %s", pDate.toString());
		}
		return startTime;
	}

	private static List<HistoricalEvent> loadTimeEvents(final PropertyManager pp, final Collection<TimeLineEntity> entries, final long startTime) {
		final String removeUnknownStr = pp.getStringProperty("PREDICT_REMOVE_UKNOWN_PLACES", Boolean.FALSE.toString());
		// Only the text true, in any case, enables removal of unknown places.
		final boolean removeUnknown = removeUnknownStr.equalsIgnoreCase(Boolean.TRUE.toString());
		final boolean debugEvents = Boolean.valueOf(pp.getStringProperty("PREDICT_DEBUG_EVENTS", Boolean.FALSE.toString()));
		List<HistoricalEvent> events = getHistoricalEventsFromTimeline(entries, debugEvents, startTime, removeUnknown);

		logger.d("PredictManagerImpl::loadTimelineEventsFromDb: loaded %d timeline entries from db", events.size());

		final long minEventMins = pp.getLongProperty("PREDICT_MIN_ALLOWED_EVENT_MINS", 10);
		// A negative minimum skips stitching, while the default of 10 minutes enables it.
		if (minEventMins >= 0L) {
			EventStitcher stitcher = new EventStitcher(pp);
			events = stitcher.stitchAndMerge(events, minEventMins, true, "0");
		}

		logger.d("PredictManagerImpl::loadTimelineEventsFromDb: after stitching of %d mins, found %d events", minEventMins, events.size());
		logEvents(debugEvents, events);
		// The copy makes the cached list immutable.
		return ImmutableList.copyOf(events);
	}

	private static List<HistoricalEvent> getHistoricalEventsFromTimeline(final Collection<TimeLineEntity> entries,
			final boolean debugEvents, final long startTime, final boolean removeUnknown) {
		List<HistoricalEvent> events = Lists.newArrayList();
		for (TimeLineEntity entry : entries) {
			// Since && binds tighter than ||, an entry is skipped when removal is on and its place
			// is missing or has id -1, or in any case when its local entry time is at or before
			// startTime; with startTime -1, an entry at local time -1 is skipped and one at 0 is
			// kept.
			if (removeUnknown && (entry.getPlace() == null || entry.getPlace().getId() == -1L)
					|| entry.getEntryDate() + entry.getEntryDateTz() <= startTime) {
				continue;
			}
			HistoricalEvent event = buildHistoricalEvent(entry);
			events.add(event);
			if (debugEvents) {
				logger.d("PredictManagerImpl::loadTimelineEventsFromDb: loaded %s", event);
			}

		}
		return events;
	}

	private static HistoricalEvent buildHistoricalEvent(TimeLineEntity entry) {
		String placeName;
		String placeId;
		PlaceEntity place = entry.getPlace();
		// Entries without a place get id -1 and the name Unknown, the same id the removal filter
		// treats as unknown.
		if (place != null) {
			placeId = String.valueOf(place.getId());
			placeName = place.getName();
		} else {
			placeId = "-1";
			placeName = "Unknown";
		}
		HistoricalEvent event = new HistoricalEvent(
				entry.getId(),
				placeId,
				entry.getEntryDate() + entry.getEntryDateTz(),
				entry.getExitDate() + entry.getExitDateTz());
		// Interning shares one string instance among all events with the same place name.
		event.setEventName("Timeline@".concat(placeName).intern());
		return event;
	}

	private static void logEvents(final boolean debugEvents, final List<HistoricalEvent> events) {
		if (debugEvents) {
			for (HistoricalEvent event : events) {
				logger.d("PredictManagerImpl::loadTimelineEventsFromDb: loaded %s", event);
			}
		}
	}
}
