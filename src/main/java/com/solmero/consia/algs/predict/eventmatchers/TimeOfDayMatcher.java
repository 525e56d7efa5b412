package com.solmero.consia.algs.predict.eventmatchers;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;

import java.util.Calendar;

/**
 * Matches the starting time to be between the starting and ending time of another event.
 * We expect 2 types of events:
 * One day events, defined as events that start and end in the same day
 * Multi-day events, defined as events that start in one day and end in any of the following days
 * We also expect 2 types of queries:
 * One for the current day, which has only a start time specified, and a query duration that might be
 * longer than this current day
 * A query that has a day specified, or a failure to specify a day
 * 
 * So we have these combinations:
 * Historical one-day event, One day query (specified or unspecified)
 * Historical one-day, Multi-day query
 * Multi-day event, One day query (specified or unspecified)
 * Multi-day event, multi-day query
 * 
 * 
 */
public class TimeOfDayMatcher extends EventMatcher {

    private long numberFuzzySeconds = 0;
    private DayOfWeekMatcher DOWMatcher = null;
    private long timeToEventEndMillis = -1;

    public TimeOfDayMatcher(boolean hasMandatoryMatch, double mandatoryThreshold,
            boolean fuzzyAllowed, PropertyManager propertyManager, DayOfWeekMatcher DOWMatcher) {
        super(hasMandatoryMatch, mandatoryThreshold, fuzzyAllowed, propertyManager);
        this.DOWMatcher = DOWMatcher;
        this.numberFuzzySeconds = propertyManager.getLongProperty("PREDICT_NUMBER_SECONDS_FUZZY_ON_TIME_MATCH");
    }

    @Override
    public double eventMatch(HistoricalEvent historicalEvent, QueryEvent queryEvent) {
        if (historicalEvent == null || queryEvent == null) {
            return 1;
        }

        HistoricalEvent fuzzyEvent = new HistoricalEvent(historicalEvent.getTimeLineId(), historicalEvent.getPlaceId(), historicalEvent.getStartTimeAndDateMillis() - (1000L * numberFuzzySeconds), historicalEvent.getEndTimeAndDateMillis());
        if (fuzzyEvent.getDurationMinutes() >= 10080) {
            return 0;
        }

        boolean historicalEventDayChange = DayOfWeekMatcher.historicalEventDayChange(fuzzyEvent);
        timeToEventEndMillis = -1;

        // place the query time of day on the historical start date and on the historical end date
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeZone(fuzzyEvent.getStartDate().getTimeZone());
        startDate.setTimeInMillis(fuzzyEvent.getStartDate().getTimeInMillis());

        startDate.set(Calendar.HOUR_OF_DAY, queryEvent.getEventHour());
        startDate.set(Calendar.MINUTE, queryEvent.getEventMinute());
        startDate.set(Calendar.SECOND, queryEvent.getEventSeconds());

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeZone(fuzzyEvent.getEndDate().getTimeZone());
        endDate.setTimeInMillis(fuzzyEvent.getEndDate().getTimeInMillis());

        endDate.set(Calendar.HOUR_OF_DAY, queryEvent.getEventHour());
        endDate.set(Calendar.MINUTE, queryEvent.getEventMinute());
        endDate.set(Calendar.SECOND, queryEvent.getEventSeconds());

        boolean startNewAfterStartOld = startDate.compareTo(fuzzyEvent.getStartDate()) >= 0;
        boolean startNewBeforeEndOld = startDate.compareTo(fuzzyEvent.getEndDate()) <= 0;

        boolean endNewAfterStartOld = endDate.compareTo(fuzzyEvent.getStartDate()) >= 0;
        boolean endNewBeforeEndOld = endDate.compareTo(fuzzyEvent.getEndDate()) <= 0;

        if (DOWMatcher != null && DOWMatcher.isFuzzyAllowed() && DOWMatcher.isMatchWasFuzzy()) {
            if (fuzzyEvent.getDurationMinutes() >= 1440) {
                return 0;
            }
            if (historicalEventDayChange) {
                boolean fuzzyStartDateMatch = DOWMatcher.isFuzzyStartDayMatch();
                boolean fuzzyEndDateMatch = DOWMatcher.isFuzzyEndDayMatch();
                if (fuzzyStartDateMatch && fuzzyEndDateMatch) {
                    if (startNewAfterStartOld && startNewBeforeEndOld) {
                        timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - startDate.getTimeInMillis();
                        return 1;
                    }

                    if (endNewAfterStartOld && endNewBeforeEndOld) {
                        timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - endDate.getTimeInMillis();
                        return 1;
                    }
                    return 0;
                } else if (fuzzyStartDateMatch) {
                    if (startNewAfterStartOld) {
                        timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - startDate.getTimeInMillis();
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (fuzzyEndDateMatch) {
                    if (endNewBeforeEndOld) {
                        timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - endDate.getTimeInMillis();
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }

            }

        }


        if (!historicalEventDayChange) {
            if ((startNewAfterStartOld) && (startNewBeforeEndOld)) {
                timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - startDate.getTimeInMillis();
                return 1;
            } else {
                return 0;
            }
        } else {   // multi-day historical event
            if (fuzzyEvent.getStartDate().get(Calendar.WEEK_OF_YEAR) == fuzzyEvent.getEndDate().get(Calendar.WEEK_OF_YEAR)) {  // event that lasts within the week but passes over several days
                startDate.set(Calendar.DAY_OF_WEEK, queryEvent.getEventDay());
                boolean queryStartTimeAfterOldStart = startDate.compareTo(fuzzyEvent.getStartDate()) >= 0;
                boolean queryStartTimeBeforeOldEnd = startDate.compareTo(fuzzyEvent.getEndDate()) <= 0;

                if (queryStartTimeAfterOldStart && queryStartTimeBeforeOldEnd) {
                    timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - startDate.getTimeInMillis();
                    return 1;
                }
            } else {   // historical event jumps over week, so it has to at least happen at one of the corresponding days
                // check arrivalDay condition
                startDate.set(Calendar.DAY_OF_WEEK, queryEvent.getEventDay());
                boolean queryStartTimeAfterOldStart = startDate.compareTo(fuzzyEvent.getStartDate()) >= 0;

                if (queryStartTimeAfterOldStart) {
                    timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - startDate.getTimeInMillis();
                    return 1;
                }

                endDate.set(Calendar.DAY_OF_WEEK, queryEvent.getEventDay());
                boolean queryEndTimeBeforeOldEnd = endDate.compareTo(fuzzyEvent.getEndDate()) <= 0;
                if (queryEndTimeBeforeOldEnd) {
                    timeToEventEndMillis = fuzzyEvent.getEndDate().getTimeInMillis() - endDate.getTimeInMillis();
                    return 1;
                }
            }
        }


        return 0;
    }

    @Override
    public double eventMatch(HistoricalEvent event1, HistoricalEvent event2) {
        return 1;
    }

    public long getTimeToEventEndMillis() {
        return timeToEventEndMillis;
    }

    public void setTimeToEventEndMillis(long timeToEventEndMillis) {
        this.timeToEventEndMillis = timeToEventEndMillis;
    }
}
