package com.solmero.consia.algs.predict.eventmatchers;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;

/**
 * Event duration matching. Two durations match fully when the smaller one is within the fuzzy
 * tolerance percentage of the bigger one; otherwise the ratio of the smaller duration to the
 * tolerated lower limit is returned.
 * 
 */
public class DurationMatcher extends EventMatcher {

    private long fuzzyTolerancePercentage = 15;
    private long fuzzySeconds = 15 * 60;
    private DayOfWeekMatcher DOWMatcher = null;

    public DurationMatcher(boolean hasMandatoryMatch, double mandatoryThreshold, boolean fuzzyAllowed, PropertyManager propertyManager, DayOfWeekMatcher DOWMatcher) {
        super(hasMandatoryMatch, mandatoryThreshold,  fuzzyAllowed, propertyManager);
        this.DOWMatcher = DOWMatcher;
        this.fuzzyTolerancePercentage = (long) propertyManager.getLongProperty("PREDICT_DURATION_MATCHER_FUZZY_PERCENT");
        fuzzySeconds = propertyManager.getLongProperty("PREDICT_DURATION_MATCHER_FUZZY_MINUTES") * 60;
    }

    @Override
    public double eventMatch(HistoricalEvent historicalEvent, QueryEvent queryEvent) {
        double ret = -1;

        if (queryEvent == null || queryEvent.getEventStartTimeMillis() == -1) {
            return ret; // if no query event was supplied return no match
        } else {

            if (historicalEvent.getStartTimeSeconds() > -1 && queryEvent.getEventTimeInSeconds() > -1) {

                HistoricalEvent fuzzyHistoricalEvent = new HistoricalEvent(historicalEvent.getTimeLineId(),
                                historicalEvent.getPlaceId(),
                                historicalEvent.getStartTimeAndDateMillis() - (fuzzySeconds * 1000L),
                                historicalEvent.getStartTimeAndDateMillis() + (fuzzySeconds * 1000L));
                QueryEvent queryEvent1 = new QueryEvent(queryEvent.getEventId(),
                                queryEvent.getEventStartTimeMillis());

                boolean historicalEventDayChange = DayOfWeekMatcher.historicalEventDayChange(fuzzyHistoricalEvent);
                int queryTimeOfDayInSeconds = queryEvent1.getEventTimeInSeconds();
                int historicalEventSeconds = fuzzyHistoricalEvent.getStartTimeSeconds();
                int historicalEventEndSeconds = fuzzyHistoricalEvent.getEndTimeSeconds();

                if (DOWMatcher != null && DOWMatcher.isFuzzyAllowed()) {
                    if (!historicalEventDayChange) {
                        if (queryTimeOfDayInSeconds >= historicalEventSeconds && queryTimeOfDayInSeconds <= historicalEventEndSeconds) {
                            return 1.0;
                        } else {
                            return 0.0;
                        }
                    } else {
                        if (queryTimeOfDayInSeconds <= historicalEventEndSeconds || queryTimeOfDayInSeconds >= historicalEventSeconds) {
                            return 1.0;
                        } else {
                            return 0.0;
                        }
                    }
                }

                boolean dayInfoIsPresent = false;
                if (queryEvent1.getEventDay() != -1 && fuzzyHistoricalEvent.getStartDate() != null && fuzzyHistoricalEvent.getEndDate() != null) {
                    dayInfoIsPresent = true;
                }

                if (dayInfoIsPresent && !historicalEventDayChange) { // if historical event doesn't lay in multiple days
                    if (queryTimeOfDayInSeconds >= historicalEventSeconds
                                    && queryTimeOfDayInSeconds <= historicalEventEndSeconds) {
                        return 1.0;
                    } else {
                        return 0.0;
                    }
                } else if (dayInfoIsPresent && historicalEventDayChange) { // historical event that lays in multiple days
                    // arrivalDay && endDay has to match query time
                    boolean arrivalDayMatch = DayOfWeekMatcher.arrivalDayMatch(fuzzyHistoricalEvent, queryEvent1);

                    if (arrivalDayMatch) {
                        if (queryTimeOfDayInSeconds >= historicalEventSeconds) {
                            return 1.0;
                        } else {
                            return 0.0;
                        }
                    }
                    boolean endDayMatch = DayOfWeekMatcher.endDayMatch(fuzzyHistoricalEvent, queryEvent1);

                    if (endDayMatch) {
                        if (queryTimeOfDayInSeconds <= historicalEventEndSeconds) {
                            return 1.0;
                        } else {
                            return 0.0;
                        }
                    }

                } else { // day info is not provided
                    if (!historicalEventDayChange) {    // historical event is one day event
                        if (queryTimeOfDayInSeconds >= historicalEventSeconds
                                && queryTimeOfDayInSeconds <= historicalEventEndSeconds) {
                            return 1.0;
                        } else {
                            return 0.0;
                        }
                    } else {  // historical event takes over 2 days
                        if (queryTimeOfDayInSeconds <= historicalEventEndSeconds
                                || queryTimeOfDayInSeconds >= historicalEventSeconds) {
                            return 1.0;
                        } else {
                            return 0.0;
                        }
                    }
                }
            }
        }

        ret = 1.0;

        return ret;
    }

    @Override
    public double eventMatch(HistoricalEvent event1, HistoricalEvent event2) {
        double ret = -1;
        double percent = -1;
        long biggerEventDuration;
        long smallerEventDuration;

        if (event1 == null || event2 == null) {
            return ret;
        }

        long event1duration = event1.getDurationMillis();
        long event2Duration = event2.getDurationMillis();

        if (event1duration - event2Duration == 0) { // two events with equal duration
            return (double) 1.0;
        }

        if (event1duration < event2Duration) { // order the durations by size
            biggerEventDuration = event2Duration;
            smallerEventDuration = event1duration;
        } else {
            biggerEventDuration = event1duration;
            smallerEventDuration = event2Duration;
        }

        long fuzzyMillis = fuzzyTolerancePercentage * biggerEventDuration / 100L;

        if (smallerEventDuration >= biggerEventDuration - fuzzyMillis) {
            percent = 1;    // smaller duration is within the tolerated limit of the bigger one
        } else {
            percent = (double) smallerEventDuration / (double) (biggerEventDuration - fuzzyMillis);
        }

        return percent;
    }
}
