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

class ConnectionEventCompressor {

	private static final Logger logger = LoggerFactory.getLogger();


	private final EventDao eventDao;
	private final EventTypeDao eventTypeDao;
	private long contiguousWifiEventInterval;
	private final Map<String, EventEntity> recentEventsMap;

	ConnectionEventCompressor(Map<String, EventEntity> recentEventsMap, EventTypeDao eventTypeDao, EventDao eventDao,
			long contiguousWifiEventInterval) {
		this.recentEventsMap = recentEventsMap;
		this.eventTypeDao = eventTypeDao;
		this.contiguousWifiEventInterval = contiguousWifiEventInterval;
		this.eventDao = eventDao;


	}


	/**
	 * Compress connection events. A connect either opens a new event or reopens
	 * the last one if it was closed within the contiguous interval. A disconnect
	 * closes the open connection event.
	 */
	List<EventEntity> compress(List<RawEventEntity> events) {
		List<EventEntity> compressedEvents = new ArrayList<EventEntity>();
		if (events == null || events.isEmpty())
			return compressedEvents;

		// recentEventsMap is shared with the other compressors, so it is emptied here and every
		// compress call starts from the DAO's most recent events.
		this.recentEventsMap.clear();

		// Lives across loop iterations, so after a raw event that changes nothing, the previous
		// connection event is stored in the map again.
		EventEntity lastWifiEvent = null;

		EventCompressionUtil helper = new EventCompressionUtil();

		for (RawEventEntity rawEvent : events) {

			EventEntity lastEvent = null;
			Long wifiDataLevel = 0L;

			try {

				wifiDataLevel = rawEvent.getWifiDataLevel();

				// **********************************************************
				// * high level connection
				// **********************************************************
				if (AppEnums.ConnectionStatus.CONNECTED.name().equals(rawEvent.getDetail())) {

					// Connection events are always looked up and stored under the CONNECTED key,
					// whatever the raw event's type.
					lastEvent = helper.getLastEvent(AppEnums.EventType.valueOf(rawEvent.getType()),
							AppEnums.ConnectionStatus.CONNECTED.name(), recentEventsMap, eventDao);

					boolean createNewEvent = true;
					String network = null;

					// there is a last event
					if (lastEvent != null) {

						// the last event belongs to another network, so close it if it is still open
						if (network != null && !network.equals(lastEvent.getNetwork())) {
							if (lastEvent.getDuration() == 0) {
								lastEvent.setDuration(rawEvent.getCaptureDate() - lastEvent.getStartDate());
								lastEvent.setEndDate(rawEvent.getCaptureDate());
								lastEvent.setEndDateTz(rawEvent.getCaptureDateTz());
								lastEvent.setEndWifiData(wifiDataLevel);

								// A negative difference leaves wifiData untouched; for example
								// start 5000 and end 1200 give -3800, which is not stored.
								long wifiData = lastEvent.getEndWifiData() - lastEvent.getStartWifiData();
								if (wifiData >= 0) {
									lastEvent.setWifiData(wifiData);

								}

								if (!compressedEvents.contains(lastEvent)) {
									compressedEvents.add(lastEvent);
									logger.i(
											"Added connection event: " + lastEvent.getEventType().getType() + " duration: "
													+ lastEvent.getDuration());
								}
							}
						}
						else {
							// the last event is still open, so this connect is skipped
							if (lastEvent.getDuration() == 0) {
								// Skips the list and the map update for this raw event, so
								// repeated connects never open a second event.
								continue;
							}
							// the last event was closed recently enough, so reopen it instead of creating a new one
							if (rawEvent.getCaptureDate() - lastEvent.getEndDate() <= contiguousWifiEventInterval) {
								createNewEvent = false;
								// A duration of 0 marks the event as open again, which the next
								// disconnect relies on.
								lastEvent.setDuration(0L);
								lastEvent.setEndDate(0L);
								lastWifiEvent = lastEvent;
							}
						}

					}

					// create a new one
					if (createNewEvent) {
						EventTypeEntity eventType = helper.getOrCreateEventType(rawEvent, eventTypeDao);

						// The new event starts open: end date 0 and the duration that later
						// connects and disconnects test against 0.
						lastWifiEvent = new EventEntity(rawEvent.getPlace(), rawEvent.getCaptureDate(), 0, (long) 1,
								eventType, rawEvent.getCaptureDateTz());

						lastWifiEvent.setNetwork(null);
						lastWifiEvent.setStartWifiData(wifiDataLevel);

						lastWifiEvent.setEndDate(0L);
					}

				}
				// **********************************************************
				// * high level disconnect
				// **********************************************************
				else if (AppEnums.ConnectionStatus.DISCONNECTED.name().equals(rawEvent.getDetail())) {

					lastEvent = helper.getLastEvent(AppEnums.EventType.valueOf(rawEvent.getType()),
							AppEnums.ConnectionStatus.CONNECTED.name(), recentEventsMap, eventDao);
					// Only an open event is closed; a second disconnect leaves the closed event as
					// it is.
					if (lastEvent != null && lastEvent.getDuration() == 0) {
						// For example, start 1000 and disconnect at 61000 give a duration of
						// 60000.
						lastEvent.setDuration(rawEvent.getCaptureDate() - lastEvent.getStartDate());
						lastEvent.setEndDate(rawEvent.getCaptureDate());
						lastEvent.setEndDateTz(rawEvent.getCaptureDateTz());
						lastEvent.setEndWifiData(wifiDataLevel);

						long wifiData = lastEvent.getEndWifiData() - lastEvent.getStartWifiData();
						if (wifiData >= 0) {
							lastEvent.setWifiData(wifiData);

						}

						logger.i(
								"Updated connection event: " + lastEvent.getEventType().getType() + " duration: "
										+ lastEvent.getDuration());
						// Set so the closed event is added to the result below, even when it came
						// from the DAO instead of this batch.
						lastWifiEvent = lastEvent;
					}
				}

				// Add to the list to be inserted
				if (lastWifiEvent != null && !compressedEvents.contains(lastWifiEvent)) {
					compressedEvents.add(lastWifiEvent);
					logger.i(
							"Added connection event: " + lastWifiEvent.getEventType().getType() + " duration: "
									+ lastWifiEvent.getDuration());
				}

				// Add the last event for this connection type
				recentEventsMap.put(AppEnums.ConnectionStatus.CONNECTED.name(), lastWifiEvent);

			} catch (PersistenceException e) {
				// A failure on one raw event is logged and the loop goes on with the next one.
				logger.e("Error compressing raw events: " + e.getMessage());
			}
		}
		return compressedEvents;
	}
}
