/*
 * Turns raw screen on/off events into user activity events. Each SCREEN_ON starts a new open event
 * with duration 0, and each SCREEN_OFF closes the most recent open event with end charge, data
 * counters, end date and duration. compress clears the shared recent-events map once per non-empty
 * batch and then passes each raw event in order to processScreenEvent. That method records every
 * event it opens or closes in the map, so a later SCREEN_OFF in the same batch can find the event
 * through util.getLastEvent. Only newly opened events are returned; closed events are written back
 * through eventDao.
 */
package com.solmero.consia.client.events.compress.impl;

import com.solmero.consia.AppEnums;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScreenCompressor implements TypedEventCompressor  {
	private static final Logger logger = LoggerFactory.getLogger();
	
	private static final String PHONE_STATE_SCREEN_ON = "android.intent.action.SCREEN_ON";
	private static final String PHONE_STATE_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

	/**
	 * Supplied by the caller and cleared at the start of each non-empty batch; it maps
	 * util.createMapKey(rawEvent) to the last event opened or closed for that key.
	 */
	private final Map<String, EventEntity> recentEventsMap;
	private final EventTypeDao eventTypeDao;
	private final EventDao eventDao;
	private final RawEventDataReader rawEventDataReader;

	
	public ScreenCompressor(Map<String, EventEntity> recentEventsMap,
			EventTypeDao eventTypeDao, EventDao eventDao) {
		this.recentEventsMap = recentEventsMap;
		this.eventTypeDao = eventTypeDao;
		this.eventDao = eventDao;
		rawEventDataReader = new RawEventDataReader();
	}

	@Override
	public List<EventEntity> compress(List<RawEventEntity> rawEvents) {
		EventCompressionUtil util = new EventCompressionUtil();
		List<EventEntity> events = new ArrayList<EventEntity>();
		// A null or empty input returns an empty list and leaves the map untouched.
		if (rawEvents != null && !rawEvents.isEmpty()) {
			this.recentEventsMap.clear();
			for (RawEventEntity rawEvent : rawEvents)
				try {
					processScreenEvent(util, events, rawEvent);
				} catch (PersistenceException e) {
					logger.e("Problem encountered compressing user activity event: " + 
							rawEvent, e);
				}
		} else
			logger.d("No user activity events to process");
		return events;
	}

	private void processScreenEvent(EventCompressionUtil util,
			final List<EventEntity> events, RawEventEntity rawEvent) throws PersistenceException {
		
		RawEventDataReader.EventDataHolder colData = rawEventDataReader.readEventData(rawEvent);
		EventEntity event = null;
		//screen on starts a new user activity event
		if (PHONE_STATE_SCREEN_ON.equals(rawEvent.getDetail())) {
			EventTypeEntity eventTypeEntity = util.getOrCreateEventType(rawEvent, eventTypeDao);
			// Duration 0 marks the event as open, and the SCREEN_OFF branch checks for it before
			// closing.
			event = new EventEntity(rawEvent.getPlace(), rawEvent.getCaptureDate(), 0, 1L, 
					eventTypeEntity, colData.batteryLevel, colData.wifiDataSent, colData.mobileDataSent, rawEvent.getCaptureDateTz(), colData.cpuTime);
			// The end date stays 0 until a SCREEN_OFF closes the event.
			event.setEndDate(0L);
			events.add(event);
			logger.v("Added new user activity event: " + event.getEventType().getType() + " duration: " + event.getDuration());
		} else if (PHONE_STATE_SCREEN_OFF.equals(rawEvent.getDetail())) {
			//just extend current event with ended timestamps
			event = util.getLastEvent(AppEnums.EventType.valueOf(rawEvent.getType()), recentEventsMap, eventDao);
			// Only an open event is closed; a SCREEN_OFF with no open event, or a repeated
			// SCREEN_OFF, leaves nothing to update.
			if (event != null && event.getDuration() == 0L) {
				event.setEndCharge(colData.batteryLevel);
				event.setEndWifiData(colData.wifiDataSent);
				event.setEndMobileData(colData.mobileDataSent);
				// this can be negative when wifi gets turned off, so we have to account for this
				long wifiData = colData.wifiDataSent - event.getStartWifiData();
				// A negative wifi delta leaves the wifi data unset rather than storing a negative
				// value.
				if (wifiData >= 0L) {
					event.setWifiData(wifiData);
				}
				event.setMobileData(colData.mobileDataSent - event.getStartMobileData());
				event.setEndDate(rawEvent.getCaptureDate());
				event.setEndDateTz(rawEvent.getCaptureDateTz());
				// Example: opened at capture date 1000 and closed at 61000, giving a duration of
				// 60000, which also marks the event as closed.
				event.setDuration(rawEvent.getCaptureDate() - event.getStartDate());
				// The closed event is not added to the returned list, so this update is the only
				// place its new values are saved.
				updateOngoingEventInDatabase(event);
			} else {
				event = null; //event already closed, don't bother updating it
			}
		}
		if (event != null) {
			// Storing the event lets a following SCREEN_OFF in the same batch close the event that
			// was just opened.
			recentEventsMap.put(util.createMapKey(rawEvent), event);
		}
	}

	private void updateOngoingEventInDatabase(EventEntity event) {
		// Events without a positive id are skipped, and a SQL error is logged rather than thrown.
		if (event.getId() > 0) {
			try {
				eventDao.update(event);
			} catch (SQLException e) {
				logger.e("Error in updateOngoingEventInDatabase(): " + e.getMessage(), e);
			}
		}
	}
}
