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

/**
 * Pairs charger-connected and charger-disconnected raw samples into charging events. Each
 * connected sample opens a new event with its start charge and data counters and adds it to the
 * result. Each disconnected sample looks up the latest open event of its type through the shared
 * recent-events map and the event DAO. It fills in the end time, duration, end readings and data
 * deltas, and writes the event back if it already has an id.
 */
class BatteryEventCompressor implements TypedEventCompressor {
    private static final Logger logger = LoggerFactory.getLogger();
    /**
     * Shared with the caller and cleared at the start of each non-empty batch, so entries from an
     * earlier batch are not reused through the map.
     */
    private final Map<String, EventEntity> recentEventsMap;
    private final EventTypeDao eventTypeDao;
    private final EventDao eventDao;

    BatteryEventCompressor(Map<String, EventEntity> recentEventsMap,
                           EventTypeDao eventTypeDao,
                           EventDao eventDao) {
        this.recentEventsMap = recentEventsMap;
        this.eventTypeDao = eventTypeDao;
        this.eventDao = eventDao;
    }

    @Override
    public List<EventEntity> compress(List<RawEventEntity> rawEvents) {
        final List<EventEntity> compressed = new ArrayList<EventEntity>();
        final EventCompressionUtil eventCompressionUtil = new EventCompressionUtil();
        if (rawEvents != null && !rawEvents.isEmpty()) {
            recentEventsMap.clear();
            for (RawEventEntity rawEvent : rawEvents) {
                try {
                    // A PersistenceException drops only this sample, but an unknown type name
                    // makes Enum.valueOf throw IllegalArgumentException, which is not caught and
                    // ends the whole call.
                    processBatteryEvent(compressed, eventCompressionUtil, rawEvent);
                } catch (PersistenceException e) {
                    // Ignore the current raw event
                    logger.e("Error compressing raw event: " + rawEvent, e);
                }
            }
        }
        return compressed;
    }

    private void processBatteryEvent(List<EventEntity> eventCollection, EventCompressionUtil eventCompressionUtil,
                                     RawEventEntity rawEvent) throws PersistenceException {
        EventEntity eventEntity = null;

        // Samples whose detail is neither CONNECTED nor DISCONNECTED change nothing.
        if (AppEnums.ConnectionStatus.CONNECTED.name().equals(rawEvent.getDetail())) {
            EventTypeEntity eventTypeEntity = eventCompressionUtil.getOrCreateEventType(rawEvent, eventTypeDao);
            // Connected, to charger. Creating a new record to cache it and update it
            // when disconnected using the same Map object we're using for the rest
            // of the compress() method.
            eventEntity = new EventEntity(rawEvent.getPlace(), rawEvent.getCaptureDate(), 0,
                    1, eventTypeEntity, rawEvent.getCaptureDateTz());
            // An end date and a duration of 0 mark the event as still open; the disconnect branch
            // only closes events whose duration is 0.
            eventEntity.setEndDate(0);
            eventEntity.setDuration(0);
            eventEntity.setStartMobileData(rawEvent.getMobileDataLevel());
            eventEntity.setStartWifiData(rawEvent.getWifiDataLevel());
            eventEntity.setStartCharge(rawEvent.getBatteryCharge());
            eventCollection.add(eventEntity);

            logger.v("Added new battery event: " + eventEntity.getEventType().getType() + " duration: " + eventEntity.getDuration());
        } else if (AppEnums.ConnectionStatus.DISCONNECTED.name().equals(rawEvent.getDetail())) {
            // Disconnected from the charger. Look for the matching connected
            // event and update the duration.
            eventEntity = eventCompressionUtil.getLastEvent(AppEnums.EventType.valueOf(rawEvent.getType()), recentEventsMap, eventDao);

            // A non-zero duration means the event was already closed, so a repeated disconnect is
            // ignored and nothing is cached.
            if (eventEntity != null && eventEntity.getDuration() == 0) {
                // Example: a connect at 1000 and a disconnect at 61000 give a duration of 60000.
                eventEntity.setDuration(rawEvent.getCaptureDate() - eventEntity.getStartDate());
                eventEntity.setEndDate(rawEvent.getCaptureDate());
                eventEntity.setEndDateTz(rawEvent.getCaptureDateTz());
                eventEntity.setEndCharge(rawEvent.getBatteryCharge());
                eventEntity.setEndWifiData(rawEvent.getWifiDataLevel());
                eventEntity.setEndMobileData(rawEvent.getMobileDataLevel());

                // A falling Wi-Fi counter gives a negative delta, which is not stored.
                long wifiDataDeltaValue = rawEvent.getWifiDataLevel() - eventEntity.getStartWifiData();
                if (wifiDataDeltaValue >= 0) {
                    eventEntity.setWifiData(wifiDataDeltaValue);
                }
                eventEntity.setMobileData(rawEvent.getMobileDataLevel() - eventEntity.getStartMobileData());

                updateOngoingEventInDatabase(eventEntity);
            } else {
                eventEntity = null;
            }
        }

        if (eventEntity != null) {
            // Caching under this sample's key lets a later disconnect in the same batch find the
            // event; closed events are cached as well.
            String key = eventCompressionUtil.createMapKey(rawEvent);
            recentEventsMap.put(key, eventEntity);
        }
    }

    private void updateOngoingEventInDatabase(EventEntity eventEntity) {
        // Only events with a positive id are updated. An event without one is changed only in
        // memory, and if it was opened in this batch it is already in the result list.
        if (eventEntity.getId() > 0) {
            try {
                eventDao.update(eventEntity);
            } catch (SQLException e) {
                logger.e("Error in updateOngoingEventInDatabase(): " + e.getMessage(), e);
            }
        }
    }

}
