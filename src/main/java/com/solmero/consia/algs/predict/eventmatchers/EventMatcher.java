package com.solmero.consia.algs.predict.eventmatchers;

import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.QueryEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;

/**
 * EventMatcher defines matching between two events.
 * 
 */
public abstract class EventMatcher {

    private boolean hasMandatoryMatch;
    private double mandatoryThreshold;
    private boolean fuzzyAllowed;
    /**
     * Public; DayOfWeekMatcher reads properties through it on every call.
     */
    public PropertyManager pp;

    /**
     * 
     * @param hasMandatoryMatch should the eventMatch method match corresponding events
     * @param mandatoryThreshold if mandatory match then this is the threshold that defines the clustering class match  
     */
    public EventMatcher(boolean hasMandatoryMatch, double mandatoryThreshold,
            boolean fuzzyAllowed, PropertyManager propertyManager) {
        this.hasMandatoryMatch = hasMandatoryMatch;
        this.mandatoryThreshold = mandatoryThreshold;
        this.fuzzyAllowed = fuzzyAllowed;
        this.pp = propertyManager;
    }

    public boolean isHasMandatoryMatch() {
        return hasMandatoryMatch;
    }

    public void setHasMandatoryMatch(boolean hasMandatoryMatch) {
        this.hasMandatoryMatch = hasMandatoryMatch;
    }

    public double getMandatoryThreshold() {
        return mandatoryThreshold;
    }

    public void setMandatoryThreshold(double mandatoryThreshold) {
        this.mandatoryThreshold = mandatoryThreshold;
    }

    public boolean isFuzzyAllowed() {
        return fuzzyAllowed;
    }

    /**
     * DayOfWeekMatcher turns this off temporarily in its own comparisons. Duration and time-of-day
     * matchers read it on the weekday matcher to pick their path.
     */
    public void setFuzzyAllowed(boolean fuzzyAllowed) {
        this.fuzzyAllowed = fuzzyAllowed;
    }

    /**
     * Method that compares 2 events for similarity or exact matching based on some criteria.
     */
    public abstract double eventMatch(HistoricalEvent compareEvent1, HistoricalEvent compareEvent2);

    /**
     * Method that compares 2 events for similarity or exact matching based on some criteria.
     */
    public abstract double eventMatch(HistoricalEvent compareEvent, QueryEvent queryEvent);
}
