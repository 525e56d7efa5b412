/*
 * Builds compressed events from raw radio events. A RADIO_ON detail starts an open event, and a
 * RADIO_OFF detail closes the latest open RADIO_ON event by setting its duration and end. That
 * event is found through the shared recentEventsMap or else the EventDao. The map is the one
 * RawEventCompressorImpl hands to several compressors, and compress clears it first. The last
 * event seen is stored in the map under each raw event's map key. A persistence error on one raw
 * event is logged and the loop moves on.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class RadioEventCompressor {

	private static final Logger logger = LoggerFactory.getLogger();

	private final EventTypeDao eventTypeDao;
	private final EventDao eventDao;
	private final Map<String, EventEntity> recentEventsMap;

	RadioEventCompressor(Map<String, EventEntity> recentEventsMap, EventTypeDao eventTypeDao, EventDao eventDao) {
		this.recentEventsMap = recentEventsMap;
		this.eventTypeDao = eventTypeDao;
		this.eventDao = eventDao;
	}

	List<EventEntity> compress(List<RawEventEntity> events) {
		List<EventEntity> compressedEvents = new ArrayList<EventEntity>();
		if (events == null || events.isEmpty())
			return compressedEvents;

		// Clears the shared map, so entries left from earlier batches or from other compressors
		// are discarded and lookups fall back to the DAO.
		this.recentEventsMap.clear();

		EventCompressionUtil helper = new EventCompressionUtil();

		EventEntity lastEvent = null;

		for (RawEventEntity rawEvent : events) {

			try {

				// A radio-on event opens a new event
				if (AppEnums.ConnectionStatus.RADIO_ON.name().equals(rawEvent.getDetail())) {

					EventTypeEntity eventType = helper.getOrCreateEventType(rawEvent, eventTypeDao);

					// Duration 0 marks the event as still open, which the RADIO_OFF branch checks
					// before closing it.
					lastEvent = new EventEntity(rawEvent.getPlace(), rawEvent.getCaptureDate(), 0, (long) 1, eventType,
							rawEvent.getCaptureDateTz());

					// The end date stays 0 until a matching RADIO_OFF sets it.
					lastEvent.setEndDate(0L);

				}
				// A radio-off event closes the matching open event, if there is one
				else if (AppEnums.ConnectionStatus.RADIO_OFF.name().equals(rawEvent.getDetail())) {

					// Both the map and the DAO are searched with the RADIO_ON name as the key.
					EventEntity radioOnEvent = helper.getLastEvent(AppEnums.EventType.valueOf(rawEvent.getType()),
							AppEnums.ConnectionStatus.RADIO_ON.name(), recentEventsMap, eventDao);
					// Only an open event is closed. For example, an event started at 1000 with an
					// off captured at 4000 gets duration 3000 and end 4000. A second RADIO_OFF
					// then sees a non-zero duration and changes nothing.
					if (radioOnEvent != null && radioOnEvent.getDuration() == 0) {
						radioOnEvent.setDuration(rawEvent.getCaptureDate() - radioOnEvent.getStartDate());
						radioOnEvent.setEndDate(rawEvent.getCaptureDate());
						radioOnEvent.setEndDateTz(rawEvent.getCaptureDateTz());
						logger.i(
								"Updated new radio event: " + radioOnEvent.getEventType().getType() + " duration: "
										+ radioOnEvent.getDuration());
						lastEvent = radioOnEvent;
					}

				}

				// Add to the list to be inserted
				if (lastEvent != null && !compressedEvents.contains(lastEvent)) {
					// lastEvent carries over between iterations, and the contains check keeps an
					// event from being listed twice, for example when a RADIO_OFF closes an event
					// already added at its RADIO_ON.
					compressedEvents.add(lastEvent);
					logger.i(
							"Added new radio event: " + lastEvent.getEventType().getType() + " duration: "
									+ lastEvent.getDuration());
				}

				// Add the last event for this connection type
				recentEventsMap.put(helper.createMapKey(rawEvent), lastEvent);

			} catch (PersistenceException e) {
				// lastEvent keeps its previous value after a failure, so later raw events still
				// see it.
				logger.e("Error compressing raw events: " + e.getMessage());
			}
		}
		return compressedEvents;
	}
}
