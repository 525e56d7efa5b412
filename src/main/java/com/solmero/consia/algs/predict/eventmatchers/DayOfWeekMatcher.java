package com.solmero.consia.algs.predict.eventmatchers;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;

import java.util.Calendar;

public class DayOfWeekMatcher extends EventMatcher {

    boolean matchWasFuzzy = false;
    boolean fuzzyStartDayMatch = false;
    boolean fuzzyEndDayMatch = false;

    public DayOfWeekMatcher(boolean hasMandatoryMatch, double mandatoryThreshold,
            boolean fuzzyAllowed, PropertyManager propertyManager) {
        super(hasMandatoryMatch, mandatoryThreshold, fuzzyAllowed, propertyManager);
    }

    @Override
    public double eventMatch(HistoricalEvent historicalEvent, QueryEvent queryEvent) {
        double ret = -1;

        if (queryEvent == null) {
            return ret;
        }

        int queryEventDay = queryEvent.getEventDay();

        if (queryEventDay == -1) {    // if no query day was supplied the check is true
            return (double) 1.00;
        } else {                        // else query day is filled in

            // event info are not filled return true
            if (historicalEvent.getStartDate() == null || historicalEvent.getEndDate() == null) {
                return (double) 1.00;
            }
            int startEventDay = historicalEvent.getStartDate().get(Calendar.DAY_OF_WEEK);
            int endEventDay = historicalEvent.getEndDate().get(Calendar.DAY_OF_WEEK);

            //check for special event
            if (historicalEvent.getDurationMinutes() >= 8641) { // event lasting more than six days matches every day
                return (double) 1;
            }

            // secondly check if queryEventDay lays in historical event day range
            if (startEventDay == endEventDay) {   // event that starts at one day and ends at the same day
                if (queryEventDay == startEventDay) {
                    return (double) 1.00;
                }
            } else if (startEventDay < endEventDay) { // event that starts at one day and ends at a later day of the same week
                if (queryEventDay >= startEventDay && queryEventDay <= endEventDay) {
                    return (double) 1.00;
                }
            } else if (startEventDay > endEventDay) { // event that starts at one day and ends in the next week
                if ((queryEventDay >= startEventDay && queryEventDay <= Calendar.SATURDAY)
                        || (queryEventDay >= Calendar.SUNDAY && queryEventDay <= endEventDay)) {
                    return (double) 1.0;
                }
            }
            // the query day doesn't lie in the day range of the historical event
            // special category of weekend and weekdays needs to be evaluated to avoid using every weekday
            // as fuzzy matching

            long useLastEvTest = pp.getLongProperty("PREDICT_USE_PREV_EVENT");
            if (super.isFuzzyAllowed() && useLastEvTest == 0) {
                int fuzzyStartDay = startEventDay;
                int fuzzyEndDay = endEventDay;
                if (startEventDay == endEventDay) {         // event that lasts one day
                    if ((isWeekday(queryEventDay) && isWeekday(fuzzyStartDay))
                            || (!isWeekday(queryEventDay) && !isWeekday(fuzzyStartDay))) {
                        matchWasFuzzy = true;
                        return (double) 0.5;
                    } else {
                        return (double) 0.0;
                    }
                } else {
                    if (isWeekday(queryEventDay)) {
                        if (fuzzyStartDay == Calendar.SATURDAY && fuzzyEndDay == Calendar.SUNDAY) {
                            return (double) 0.0;
                        } else {
                            matchWasFuzzy = true;
                            if (historicalEvent.getDurationMinutes() < 60 * 24) {
                                fuzzyStartDayMatch = isWeekday(fuzzyStartDay);
                                fuzzyEndDayMatch = isWeekday(fuzzyEndDay);
                            }
                            return (double) 0.5;
                        }
                    } else {  // query event day is weekend day
                        if (fuzzyStartDay >= Calendar.MONDAY && fuzzyEndDay <= Calendar.FRIDAY) {
                            return (double) 0.00;
                        } else {
                            matchWasFuzzy = true;
                            if (historicalEvent.getDurationMinutes() < 60 * 24) {
                                fuzzyStartDayMatch = !isWeekday(fuzzyStartDay);
                                fuzzyEndDayMatch = !isWeekday(fuzzyEndDay);
                            }
                            return (double) 0.5;
                        }
                    }

                }
            }
        }
        // fuzzy matching not allowed: no match
        return (double) 0.0;
    }

    public double eventMatch2(HistoricalEvent historicalEvent1, HistoricalEvent historicalEvent2) {
        double ret = -1;

        if (historicalEvent1 == null || historicalEvent2 == null) {
            return ret;
        }

        if (historicalEvent1.getStartDate() == null || historicalEvent1.getEndDate() == null
                || historicalEvent2.getStartDate() == null || historicalEvent2.getEndDate() == null) {
            return (double) 1.00;
        }

        boolean event1DayChange = historicalEventDayChange(historicalEvent1);
        boolean event2DayChange = historicalEventDayChange(historicalEvent2);
        int eventStartDay1 = historicalEvent1.getStartDate().get(Calendar.DAY_OF_WEEK);
        int eventStartDay2 = historicalEvent2.getStartDate().get(Calendar.DAY_OF_WEEK);
        ret = (double) 1.0;
        if (event1DayChange || event2DayChange) {
            if (eventStartDay1 != eventStartDay2) {
                if (eventStartDay1 != historicalEvent2.getStartDate().get(Calendar.DAY_OF_WEEK)
                        && eventStartDay1 != historicalEvent2.getEndDate().get(Calendar.DAY_OF_WEEK)
                        && historicalEvent1.getEndDate().get(Calendar.DAY_OF_WEEK) != historicalEvent2.getStartDate().get(Calendar.DAY_OF_WEEK)) {
                    ret = (double) 0.0;
                }
            }
        } else {
            if (eventStartDay1 != eventStartDay2) {
                ret = (double) 0.0;
            }
        }

        return ret;
    }

    @Override
    public double eventMatch(HistoricalEvent compareEvent1, HistoricalEvent compareEvent2) {
        double ret = -1;

        if (compareEvent1 == null || compareEvent2 == null) {
            return ret;
        }

        // event info are not filled return true
        if (compareEvent1.getStartDate() == null || compareEvent1.getEndDate() == null
                || compareEvent2.getStartDate() == null || compareEvent2.getEndDate() == null) {
            return (double) 1.00;
        }


        ret = (double) 1.0;
        boolean isFuzzy = super.isFuzzyAllowed();
        super.setFuzzyAllowed(false);
        QueryEvent qe1 = new QueryEvent(compareEvent1.getPlaceId(), compareEvent1.getStartTimeAndDateMillis());
        QueryEvent qe2 = new QueryEvent(compareEvent1.getPlaceId(), compareEvent1.getEndTimeAndDateMillis());
        if (eventMatch(compareEvent2, qe1) == 1.0 || eventMatch(compareEvent2, qe2) == 1.0) {
            ret = (double) 1.0;
        } else {
            ret = (double) 0.0;
        }
        super.setFuzzyAllowed(isFuzzy);

        return ret;
    }

    /**
     * 
     * @param historicalEvent event that can lays on one day as well as on multiple days
     * @return true if event lasts on at least two different days
     */
    public static boolean historicalEventDayChange(HistoricalEvent historicalEvent) {
        if (historicalEvent.getStartDate().get(Calendar.DAY_OF_WEEK)
                != historicalEvent.getEndDate().get(Calendar.DAY_OF_WEEK)) {
            return true;
        }
        return false;
    }

    public static boolean arrivalDayMatch(HistoricalEvent historicalEvent, QueryEvent queryEvent) {
        if (queryEvent.getEventDay() == historicalEvent.getStartDate().get(Calendar.DAY_OF_WEEK)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean endDayMatch(HistoricalEvent historicalEvent, QueryEvent queryEvent) {
        if (queryEvent.getEventDay() == historicalEvent.getEndDate().get(Calendar.DAY_OF_WEEK)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * @param dayInfo day of week number
     * @return returns if day is weekday or weekend day
     */
    public static boolean isWeekday(int dayInfo) {
        if (dayInfo >= 2 && dayInfo <= 6) {
            return true;
        }
        return false;
    }

    public boolean isMatchWasFuzzy() {
        return matchWasFuzzy;
    }

    public void setMatchWasFuzzy(boolean matchWasFuzzy) {
        this.matchWasFuzzy = matchWasFuzzy;
    }

    public boolean isFuzzyStartDayMatch() {
        return fuzzyStartDayMatch;
    }

    public void setFuzzyStartDayMatch(boolean fuzzyStartDayMatch) {
        this.fuzzyStartDayMatch = fuzzyStartDayMatch;
    }

    public boolean isFuzzyEndDayMatch() {
        return fuzzyEndDayMatch;
    }

    public void setFuzzyEndDayMatch(boolean fuzzyEndDayMatch) {
        this.fuzzyEndDayMatch = fuzzyEndDayMatch;
    }
}
