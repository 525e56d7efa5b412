/*
 * Turns a batch of raw app samples into app-usage events with start and end times, accumulated
 * duration, and battery, Wi-Fi, mobile-data and CPU readings. compress() first drops screen
 * samples and groups the rest by place and app name, wrapping each sample with flags taken from
 * its neighbours in the full input list. It then walks each group, opening an event at a session
 * start and extending it sample by sample until a session break. The first session of each app and
 * place may instead continue the most recent stored event, which is then updated through the event
 * DAO rather than returned. The result is sorted by start date.
 */
package com.solmero.consia.client.events.compress.impl;

import com.google.common.collect.Maps;
import com.solmero.consia.AppEnums;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class AppEventCompressor implements TypedEventCompressor {

	/**
	 * Map and set key for one app at one place; equality also requires the same enclosing
	 * compressor instance, so keys made by two different compressors never match.
	 */
	private class AppEventKey {
		private final Place place;
		private final String appPackage;

		AppEventKey(Place place, String appPackage) {
			super();
			this.place = place;
			this.appPackage = appPackage;
		}

		@Override
		public String toString() {
			return "AppEventKey [place=" + place + ", appPackage="
					+ appPackage + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ getOuterType().hashCode();
			result = prime * result
					+ ((appPackage == null) ? 0 : appPackage.hashCode());
			result = prime * result
					+ ((place == null) ? 0 : place.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			AppEventKey other = (AppEventKey) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (appPackage == null) {
				if (other.appPackage != null) {
					return false;
				}
			} else if (!appPackage.equals(other.appPackage)) {
				return false;
			}
			if (place == null) {
				if (other.place != null) {
					return false;
				}
			} else if (!place.equals(other.place)) {
				return false;
			}
			return true;
		}

		private AppEventCompressor getOuterType() {
			return AppEventCompressor.this;
		}
	}

	/**
	 * Immutable snapshot of one raw sample plus what its neighbours in the unfiltered input say:
	 * whether the sample before it was a screen-on and whether the one after it was a screen-off.
	 */
	static class RawEventWrapper {
		final RawEventEntity rawEvent;
		final long captureTime;
		final String type;
		final String detail;
		final PlaceEntity place;
		final boolean isPreviousEventUnlock;
		final boolean isNextEventLock;
		final long nextEventCaptureTime;
		private final long duration;

		RawEventWrapper(RawEventEntity rawEvent, RawEventEntity previousEvent,
				RawEventEntity nextEvent, long duration) {
			this.rawEvent = rawEvent;
			this.captureTime = rawEvent.getCaptureDate();
			this.type = rawEvent.getType();
			this.detail = rawEvent.getDetail();
			this.place = rawEvent.getPlace();
			
			// Check if the previous event was a device unlock
			if (previousEvent != null) {
				isPreviousEventUnlock = AppEventCompressor.UnlockEvent.equalsIgnoreCase(previousEvent.getDetail());
			} else {
				isPreviousEventUnlock = false;
			}
			// Check if the next event was a device lock
			if (nextEvent != null) {
				isNextEventLock = AppEventCompressor.LockEvent.equalsIgnoreCase(nextEvent.getDetail());
				// Estimated time the sample stops counting, e.g. a capture at 120000 with an
				// interval of 30000 gives 150000; it stays 0 when the sample is last in the input,
				// which isEndOfUserSession reads as a session break.
				nextEventCaptureTime = captureTime + duration;
			} else {
				isNextEventLock = false;
				nextEventCaptureTime = 0;
			}
			this.duration = duration;
		}

		long getDuration() {
			return duration;
		}
		
	}

	static final String UnlockEvent = "android.intent.action.SCREEN_ON";
	static final String LockEvent = "android.intent.action.SCREEN_OFF";

	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Largest gap allowed between two samples of one app and place before they become separate
	 * events; it also limits how old a stored event may be and still be continued.
	 */
	private final long contiguousEventsInterval;
	private final EventDao eventDao;
	private final EventTypeDao eventTypeDao;
	private final RawEventDataReader rawEventDataReader = new RawEventDataReader();

	/**
	 * Set when the current session continues an event loaded from the database, and cleared once
	 * that session ends and the event is written back.
	 */
	private boolean updateNextRecordInDatabase;

	/**
	 * Length credited to every sample: it is added to the event duration once per sample, and to
	 * the capture time to get nextEventCaptureTime.
	 */
	private long captureInterval;

	/**
	 * The parameter order (type DAO, event DAO, contiguous interval, capture interval) differs
	 * from the field declarations, and the two long arguments are easy to swap.
	 */
	AppEventCompressor(EventTypeDao eventTypeDao, EventDao eventDao,
			long contiguousEventInterval, long captureInterval) {
		this.contiguousEventsInterval = contiguousEventInterval;
		this.eventDao = eventDao;
		this.eventTypeDao = eventTypeDao;
		this.captureInterval = captureInterval;
	}

	@Override
	public List<EventEntity> compress(final List<RawEventEntity> rawEvents) {
		// Returns an immutable empty list here, while non-empty input yields a mutable, sorted
		// list.
		if (rawEvents == null || rawEvents.isEmpty()) {
			return Collections.emptyList();
		}

		// We take a pass at the events and group them by app and place.
		// This grouping is to keep events that occur above or below each other in
		// sequence and belong to the same app part of the same event.
		final Map<AppEventKey, List<RawEventWrapper>> wrappedEvents = groupEventsByAppAndPlace(rawEvents);

		List<EventEntity> events = compressEvents(wrappedEvents);

		// Groups come out of a HashMap in no fixed order, so the sort gives callers a
		// chronological list.
		return sortCompressedEvents(events);
	}

	private Map<AppEventKey, List<RawEventWrapper>> groupEventsByAppAndPlace(List<RawEventEntity> rawEvents) {
		final HashMap<AppEventKey, List<RawEventWrapper>> wrappedEvents = Maps.newHashMap();
		ListIterator<RawEventEntity> rawEventsListIterator = rawEvents.listIterator();
		while (rawEventsListIterator.hasNext()) {
			RawEventEntity rawEvent = rawEventsListIterator.next();
			final String eventType = rawEvent.getType();

			// Event type is screen
			if ((AppEnums.EventType.SCREEN.toString().equals(eventType))) {
				continue;
			}

			// Event type is something else
			PlaceEntity place = rawEvent.getPlace();

			List<RawEventWrapper> wrappedEventsList = getEventsAtPlace(wrappedEvents, place, rawEvent.getDetail());
			// Passes the live iterator so the wrapper can peek at the elements on either side; the
			// helpers restore its position before the loop calls next() again.
			addEventToWrappedEvents(wrappedEventsList, rawEvent, rawEventsListIterator);

		}
		return wrappedEvents;
	}

	private List<RawEventWrapper> getEventsAtPlace(
			final Map<AppEventKey, List<RawEventWrapper>> wrappedEvents,
			PlaceEntity place, String detail) {
		List<RawEventWrapper> wrappedEventsList;
		// Wrappers are appended in input order, so each group keeps whatever order the input had.
		AppEventKey appEventKey = new AppEventKey(place, detail);
		wrappedEventsList = wrappedEvents.get(appEventKey);
		if (wrappedEventsList == null) {
			wrappedEventsList = new ArrayList<RawEventWrapper>();
			wrappedEvents.put(appEventKey, wrappedEventsList);
		}
		return wrappedEventsList;
	}

	private List<EventEntity> compressEvents(
			Map<AppEventKey, List<RawEventWrapper>> wrappedEvents) {
		List<EventEntity> compressedEvents = new ArrayList<EventEntity>();
		// Keep track of what events we have processed
		Set<AppEventKey> processedEventAppNames = new HashSet<AppEventKey>();
		// Detail of the last wrapper handled, carried across groups. When a group's final sample
		// has the screen-on or screen-off action as its detail, the following group is skipped,
		// and since a skipped group never changes this value, every group after it is skipped too.
		String lastEventAppName = null;
		for (List<RawEventWrapper> wrappedEventsList : wrappedEvents.values()) {
			boolean skipToNextEvent = false;
			// Should skip to next event?
			if (UnlockEvent.equals(lastEventAppName)
					|| LockEvent.equals(lastEventAppName)) {
				skipToNextEvent = true;
			}
			if (!skipToNextEvent) {
				final ListIterator<RawEventWrapper> wrappedEventsListIterator = wrappedEventsList.listIterator();
				EventEntity lastEvent = null;
				while (wrappedEventsListIterator.hasNext()) {
					final RawEventWrapper wrappedEvent = wrappedEventsListIterator.next();
					lastEventAppName = wrappedEvent.detail;
					
					// No event is open, so start one, either by continuing a stored event or by
					// creating a new one; null means a persistence error, so this sample is
					// dropped and the next sample tries again.
					if (lastEvent == null) {
						final RawEventDataReader.EventDataHolder eventData = rawEventDataReader.readEventData(wrappedEvent.rawEvent);
						lastEvent = handleNoLastEvent(compressedEvents, processedEventAppNames, wrappedEvent, eventData, lastEventAppName);
						if (lastEvent == null) {
							continue;
						}
					}

					// Peeks at the next sample of the same group without consuming it, so the loop
					// still visits it.
					final RawEventWrapper nextRawEvent = getNextRawEvent(wrappedEventsListIterator);
					
					// The sample that opened the event is also fed here, so its duration and
					// readings count. A null result closes the session and the next sample opens a
					// new event; the last sample of a group has no successor, so no session stays
					// open past its group.
					lastEvent = compressEvent(wrappedEvent, nextRawEvent, lastEvent, lastEventAppName);
				}
			}
		}
		return compressedEvents;
	}

	/**
	 * Extends the open event with one sample. Example with a capture interval of 30000 and a
	 * contiguous interval of 60000: samples at 0, 30000 and 60000 give end dates of 30000, 60000
	 * and 60000 and a duration of 90000, and the event closes on the third sample because it has
	 * no successor in the group.
	 */
	private EventEntity compressEvent(
			final RawEventWrapper wrappedEvent, final RawEventWrapper nextRawEvent, 
			EventEntity lastEvent, String lastEventAppName) {
			// Continue processing this event
							
			// Set the end date
			setEventEndDate(wrappedEvent, nextRawEvent, lastEvent);
			
			// Add the duration (ignore 0 values as they provide no help, they are not null). 
			if (wrappedEvent.getDuration() > 0) {
				lastEvent.setDuration(lastEvent.getDuration() + wrappedEvent.getDuration());
			}
			
			final RawEventDataReader.EventDataHolder eventData = rawEventDataReader.readEventData(wrappedEvent.rawEvent);
			
			lastEvent.setEndCharge(eventData.batteryLevel);
			// wifi data could be 0 bytes sent, in that case keep the previous value
			if (eventData.wifiDataSent != 0) {
				lastEvent.setEndWifiData(eventData.wifiDataSent);
			}
			// mobile could also be 0
			lastEvent.setEndMobileData(eventData.mobileDataSent);
	
			// A negative delta, e.g. start 1000 and end 200, is not stored, so the earlier Wi-Fi
			// figure stays in place.
			long wifiDataDeltaValue = lastEvent.getEndWifiData() - lastEvent.getStartWifiData();
			if (wifiDataDeltaValue >= 0) {
				lastEvent.setWifiData(wifiDataDeltaValue);
			}
			long mobileDataDeltaValue = lastEvent.getEndMobileData() - lastEvent.getStartMobileData();
			lastEvent.setMobileData(mobileDataDeltaValue);
			lastEvent.setEndCpuTime(eventData.cpuTime);
			
			// ----- LOGGING
			logger.v("--- lastEvent: " + lastEventAppName + "  " + lastEvent.getStartDate() + " "
					+ lastEvent.getEndDate() + " " + lastEvent.getDuration());
			// -----
			
			// *** End of user session? Go to next event.
			if (isEndOfUserSession(wrappedEvent, nextRawEvent)) {
				// Writes the event back only if it was continued from the database; newly built
				// events stay in the returned list for the caller.
				updateRecordIfRequired(lastEvent);
				lastEvent = null;
				
				// ----- LOGGING
				logger.v("--- lastEvent: NULL");
			}
		return lastEvent;
	}

	/**
	 * A session ends when the next input sample was a screen-off, when this sample was last in the
	 * whole input, when it is last in its group, or when the gap to the next sample of the group
	 * exceeds contiguousEventsInterval, e.g. a gap of 90000 against an interval of 60000.
	 */
	private boolean isEndOfUserSession(final RawEventWrapper wrappedEvent, final RawEventWrapper nextRawEvent) {
		return (
				wrappedEvent.isNextEventLock || 
				wrappedEvent.nextEventCaptureTime == 0 || 
				nextRawEvent == null || 
				nextRawEvent.captureTime - wrappedEvent.captureTime > this.contiguousEventsInterval
		        );
	}
	
	private static RawEventWrapper getNextRawEvent(final ListIterator<RawEventWrapper> wrappedEventsListIterator) {
		RawEventWrapper nextRawEvent = null;
		if (wrappedEventsListIterator.hasNext()) {
			nextRawEvent = wrappedEventsListIterator.next();
			// we have read ahead, so move back
			wrappedEventsListIterator.previous();
		}
		return nextRawEvent;
	}
	
	private void setEventEndDate(
			final RawEventWrapper wrappedEvent,
			final RawEventWrapper nextRawEvent,
			EventEntity lastEvent) 
	{
		// A closing sample ends the event at its own capture time; otherwise the end date reaches
		// the next sample's capture time, so gaps up to contiguousEventsInterval fall inside the
		// event.
		if (isEndOfUserSession(wrappedEvent, nextRawEvent)) {
			// this is the end, so finish up with this event
			lastEvent.setEndDate(wrappedEvent.captureTime);
			lastEvent.setEndDateTz(wrappedEvent.rawEvent.getCaptureDateTz());
		} else if (nextRawEvent != null) {
			// *** Continuing session? Set the extended end date and process the next.
			lastEvent.setEndDate(nextRawEvent.captureTime);
			lastEvent.setEndDateTz(nextRawEvent.rawEvent.getCaptureDateTz());
		} else if (wrappedEvent.nextEventCaptureTime > 0) {
			// Last event, but it had a special next event capture time.
			lastEvent.setEndDate(wrappedEvent.nextEventCaptureTime);
			lastEvent.setEndDateTz(wrappedEvent.rawEvent.getCaptureDateTz());
		}
	}

	private void updateRecordIfRequired(EventEntity lastEvent) {
		// If the event has been continued from db then update
		if (updateNextRecordInDatabase) {
			try {
				// An SQLException is only logged, and the flag is still cleared, so the next
				// session is not treated as a continued one.
				this.eventDao.update(lastEvent);
			} catch (SQLException e) {
				logger.e("", e);
			}
	
			updateNextRecordInDatabase = false;
		}
	}

	private EventEntity handleNoLastEvent(
			List<EventEntity> compressedEvents,
			Set<AppEventKey> processedEventAppNames,
			RawEventWrapper wrappedEvent,
			RawEventDataReader.EventDataHolder eventData,
			String lastEventAppName) 
	{
		EventEntity lastEvent = null;
		try {
			// Only the first session of each app and place in one compress call may continue a
			// stored event; later sessions always start new events.
			if (!alreadyProcessedAnEventForAppAtLocation(processedEventAppNames, lastEventAppName, wrappedEvent.place)) {
				lastEvent = checkDbForStartOfEvent(wrappedEvent, lastEventAppName);
			}
			// A screen-on just before this sample marks a fresh session, so a stored event is not
			// continued even if it is recent.
			if (lastEvent != null && !wrappedEvent.isPreviousEventUnlock) {
				logger.v("--- Continuing lastEvent from DB: " + lastEventAppName
				+ "  " + lastEvent.getStartDate() + " " + lastEvent.getEndDate()
				+ " " + lastEvent.getDuration());
				updateNextRecordInDatabase = true;
				
			} else {
				lastEvent = processNewEvent(compressedEvents, wrappedEvent, eventData);
			}
			// Runs for both stored and new events, so the check above fails for every later
			// session with this key in the same call.
			markEventAsProcessed(processedEventAppNames, lastEventAppName,lastEvent);
	
		} catch (PersistenceException e) {
			logger.e("Problem compressing app events", e);
		}
		return lastEvent;
	}

	private EventEntity processNewEvent(
			List<EventEntity> compressedEvents,
			RawEventWrapper wrappedEvent,
			RawEventDataReader.EventDataHolder eventData) throws PersistenceException {
		
		// Looks up or creates the event type for this raw sample through the event-type DAO; a
		// PersistenceException propagates to handleNoLastEvent.
		EventTypeEntity eventTypeEntity = new EventCompressionUtil().getOrCreateEventType(wrappedEvent.rawEvent, this.eventTypeDao);
		
		EventEntity lastEvent = new EventEntity(
			wrappedEvent.place, 
			wrappedEvent.captureTime, 					// start date  
			0, 						// 0 = start of a new event
			1,
			eventTypeEntity, 			// detail: app name 
			eventData.batteryLevel, 	// start battery level
			eventData.wifiDataSent, 	// start wifi data level
			eventData.mobileDataSent,
            wrappedEvent.rawEvent.getCaptureDateTz(),   // Timezone
            eventData.cpuTime			// start cpuTime

		);

		// ----- LOGGING
		logger.v("--- Built new Event: " + lastEvent);
		// -----

		compressedEvents.add(lastEvent);
		return lastEvent;
	}

	private void markEventAsProcessed(
			Set<AppEventKey> processedEventAppNames,
			String lastEventAppName,
			EventEntity lastEvent) {
		// Uses the event's own place, which for a stored event is its stored place rather than the
		// sample's place.
		AppEventKey appEventKey = new AppEventKey(lastEvent.getPlace(),lastEventAppName);
		logger.v("Processed App Event: " + appEventKey);
		processedEventAppNames.add(appEventKey);
	}

	private EventEntity checkDbForStartOfEvent(RawEventWrapper wrappedEvent, String lastEventAppName) throws PersistenceException {
		EventEntity lastEvent = null;
		// Fetches by app name only, so the place and age checks below decide whether the stored
		// event fits.
		EventEntity lastEventFromDb =  eventDao.getMostRecent(AppEnums.EventType.APP, lastEventAppName);
		if (lastEventFromDb != null) {
			// We loaded the most recent event recorded by the app.
			// we need to make sure that it occurred in the same place as the one we are compressing.
			if (lastEventFromDb.getPlace() != null &&
					!lastEventFromDb.getPlace().equals(wrappedEvent.place)) {
				logger.v("Loaded latest event from DB for app(" + lastEventAppName + ") but it occurred in a different place, ignoring.");
			} else {
				logger.v("Loaded latest event from DB for app(" + lastEventAppName + ") & place(" + wrappedEvent.place + "): " + lastEventFromDb);
				// Example: a stored end of 100000, a capture at 130000 and an interval of 60000
				// give a gap of 30000, so the stored event is continued.
				if (wrappedEvent.captureTime - lastEventFromDb.getEndDate() > this.contiguousEventsInterval) {
					logger.v("Latest event from DB for app(" + lastEventAppName + ") is too old, ignoring.");
				} else {
					lastEvent = lastEventFromDb;
				}
			}
		}
		return lastEvent;
	}

	private boolean alreadyProcessedAnEventForAppAtLocation(
			Set<AppEventKey> processedEventAppNames,
			String lastEventAppName, 
			PlaceEntity place) {
		return (processedEventAppNames.contains(new AppEventKey(place, lastEventAppName)));
	}

	private static List<EventEntity> sortCompressedEvents(List<EventEntity> compressedEvents) {
		
		// Sorts the list in place by ascending start date; Collections.sort is stable, so events
		// with equal start dates keep their relative order.
		Collections.sort(compressedEvents, new Comparator<EventEntity>() {
			@Override
			public int compare(EventEntity o1, EventEntity o2) {
				return (o1.getStartDate() == o2.getStartDate()) ? 0 : (o1.getStartDate() > o2.getStartDate()) ? 1 : -1;
			}
		});
		return compressedEvents;
	}

	private void addEventToWrappedEvents(List<RawEventWrapper> wrappedEventsList, RawEventEntity rawEvent,
			ListIterator<RawEventEntity> inputIterator) {
		RawEventEntity previousEvent = getPreviousEvent(inputIterator);
		RawEventEntity nextEvent = getNextEvent(inputIterator);
		// Every wrapper gets the same captureInterval as its duration.
		RawEventWrapper rawEventWrapper = new RawEventWrapper(rawEvent, previousEvent, nextEvent, captureInterval);
		wrappedEventsList.add(rawEventWrapper);          
	}

	/**
	 * Requires the iterator to sit just after the current element; it reads one element ahead and
	 * then steps back.
	 */
	private static RawEventEntity getNextEvent(ListIterator<RawEventEntity> rawEventsListIterator) {
		// read ahead
		RawEventEntity nextEvent = null;
		if (rawEventsListIterator.hasNext()) {
			nextEvent = rawEventsListIterator.next();
			// we have read ahead, so move back
			rawEventsListIterator.previous();
		}
		return nextEvent;
	}
	
	/**
	 * Called right after next() returned the current element: step back over it, read the element
	 * before it if there is one, then step forward again to sit just after the current element.
	 */
	private static RawEventEntity getPreviousEvent(ListIterator<RawEventEntity> rawEventsListIterator) {
		RawEventEntity previousEvent = null;
		// read behind
		rawEventsListIterator.previous();
		if (rawEventsListIterator.hasPrevious()) {
			// move behind again
			previousEvent = rawEventsListIterator.previous();
			// we have read behind, so move ahead
			rawEventsListIterator.next();
		}
		// move ahead again (we are in the position of the original iterator)
		rawEventsListIterator.next();
		return previousEvent;
	}

}
