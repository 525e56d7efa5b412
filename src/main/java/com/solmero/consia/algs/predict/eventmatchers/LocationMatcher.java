/*
 * Scores two events as the same place (1) or not (0) by comparing identifiers without regard to
 * case; a null event or query gives -1.
 */
package com.solmero.consia.algs.predict.eventmatchers;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;

/**
 * Basic location matched based on placeId
 * 
 */
public class LocationMatcher extends EventMatcher {

    public LocationMatcher(boolean hasMandatoryMatch, double mandatoryThreshold,
            boolean fuzzyAllowed, PropertyManager propertyManager) {
        super(hasMandatoryMatch, mandatoryThreshold, fuzzyAllowed, propertyManager);
    }

    @Override
    public double eventMatch(HistoricalEvent historicalEvent, QueryEvent queryEvent) {
        if (queryEvent == null) {
            return -1;
        }
        // The query's event id is compared against the historical place id, so a query matches
        // only when its event id equals that place id ignoring case.
        return match(historicalEvent.getPlaceId(), queryEvent.getEventId());
    }

    @Override
    public double eventMatch(HistoricalEvent event1, HistoricalEvent event2) {
        if (event1 == null || event2 == null) {
            return -1;
        }
        return match(event1.getPlaceId(), event2.getPlaceId());
    }

    /**
     * A null identifier on either side scores 0 rather than -1, so a missing place counts as a
     * mismatch, not as absent input.
     */
    private double match(String placeId1, String placeId2) {
        if (placeId1 == null || placeId2 == null) {
            return 0;
        }
        if (placeId1.equalsIgnoreCase(placeId2)) {
            return 1;
        }
        return 0;
    }
}
