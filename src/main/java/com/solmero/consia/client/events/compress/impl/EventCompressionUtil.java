/*
 * Shared lookup helpers for the event compressors. They resolve the event type for a raw event,
 * pick the key under which a raw event's latest compressed event is kept in a recent-events map,
 * find that latest event in the map or else through the DAO, and find a named entry in a raw
 * event's data collection. Each lookup checks an in-memory map before calling a DAO, and it skips
 * the DAO when the DAO passed in is null.
 */
package com.solmero.consia.client.events.compress.impl;

import com.solmero.consia.AppEnums;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.RawEventDataEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class EventCompressionUtil {

	private final Map<String, EventTypeEntity> eventMetaDataMap = new HashMap<String, EventTypeEntity>();

	/**
	 * The cache is read with the createMapKey key, but the DAO is called with the type and a
	 * detail that is blanked for BATTERY and SCREEN. For example, a SCREEN event with any detail
	 * resolves to the type (SCREEN, ""). With no cached entry and a null DAO the result is null.
	 */
	EventTypeEntity getOrCreateEventType(RawEventEntity rawEvent, EventTypeDao eventTypeDao) throws PersistenceException {
		EventTypeEntity eventType = eventMetaDataMap.get(createMapKey(rawEvent));
		String eventCategory = rawEvent.getType();
		String eventDetail = rawEvent.getDetail();

		// battery and screen events use the detail for their status,
		// which is not part of the event type
		if (AppEnums.EventType.BATTERY.name().equals(rawEvent.getType()) || AppEnums.EventType.SCREEN.name().equals(rawEvent.getType()))
			eventDetail = "";

		if (eventType == null && eventTypeDao != null) {
			eventType = eventTypeDao.getOrCreate(eventCategory, eventDetail);
		}
		return eventType;
	}

	/**
	 * APP and WIFI events are keyed by their detail, so two apps get separate entries, while every
	 * event of another type shares one key, for example "BATTERY".
	 */
	String createMapKey(RawEventEntity rawEvent) {
		if (AppEnums.EventType.APP.name().equals(rawEvent.getType()))
			return rawEvent.getDetail();
		else if (AppEnums.EventType.WIFI.name().equals(rawEvent.getType()))
			return rawEvent.getDetail();
		else
			return rawEvent.getType();
	}

	/**
	 * Uses the event type's name as the map key and falls back to the DAO with an empty detail.
	 */
	EventEntity getLastEvent(AppEnums.EventType appEvent, Map<String, EventEntity> recentEventsMap, EventDao eventDao) throws PersistenceException {

		EventEntity lastEvent = recentEventsMap.get(appEvent.name());
		if (lastEvent == null && eventDao != null)
			lastEvent = eventDao.getMostRecent(appEvent, "");
		return lastEvent;

	}

	/**
	 * Same lookup with an explicit key, which is used both for the map and as the DAO detail.
	 */
	EventEntity getLastEvent(AppEnums.EventType appEvent, String key, Map<String, EventEntity> recentEventsMap, EventDao eventDao)
			throws PersistenceException {

		EventEntity lastEvent = recentEventsMap.get(key);
		if (lastEvent == null && eventDao != null)
			lastEvent = eventDao.getMostRecent(appEvent, key);
		return lastEvent;

	}

	/**
	 * Returns the first entity whose name equals key, or null for a null or empty collection or
	 * when nothing matches; key must be non-null once the collection has elements.
	 */
	public RawEventDataEntity findRawEventData(Collection<RawEventDataEntity> rawEventDataCollection, String key) {
		if (rawEventDataCollection == null || rawEventDataCollection.isEmpty()) {
			return null;
		}
		for (RawEventDataEntity entity : rawEventDataCollection) {
			if (key.equals(entity.getName()))
				return entity;
		}
		return null;
	}

}
