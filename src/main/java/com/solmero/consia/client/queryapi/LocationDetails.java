package com.solmero.consia.client.queryapi;

import java.util.Date;

/**
 * Location Details.
 *
 */
public class LocationDetails {

    /**
     * The time the user was observed at this place, or, if a visit is in progress,
     * its estimated start time. Epoch time in ms
     */
    protected long visitStartTime;


    /**
     * Whether or not there is wifi at this place.
     */
    protected boolean hasWifi;

    /**
     * Is this a new place that was not observed yet.
     */
    protected boolean newPlace;

    /**
     * True if an absence of visit was detected
     */
    protected boolean noVisit;

    /**
     * a place specific grid representation.
     */
    protected long gridId;


    /**
     * The latitude
     */
    protected double latitude;
    
    /**
     * The longitude
     */
    protected double longitude;

    /**
     * The name of the place.
     */
    protected String name;
    
    /**
     * The probability of a user being at the grid
     */
    protected double probability = 0.0;

    /**
     * Instantiates a new location details.
     * 
     * @param visitStartTime the time the user was observed at this place or, if a visit is in progress,
     *                       its estimated start time
     * @param hasWifi if there is wifi at this place
     * @param newPlace if this is a new place that was not observed yet
     * @param noVisit true if an absence of visit was detected
     * @param gridId a place specific grid representation
     * @param latitude the latitude
     * @param longitude the longitude
     * @param name the name
     * @param probability the probability of the user being in the grid
     */
    protected LocationDetails(long visitStartTime, boolean hasWifi, boolean newPlace, boolean noVisit, long gridId, double latitude, double longitude,
            String name, double probability) {
        // The constructor is protected, so instances come from this package or subclasses. No
        // value is checked: a latitude past 90 or a probability above 1.0 is stored as given.
        this.visitStartTime = visitStartTime;
        this.hasWifi = hasWifi;
        this.newPlace = newPlace;
        this.noVisit = noVisit;
        this.gridId = gridId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        // This constructor is the only one, so the field's 0.0 default is always overwritten here.
        this.probability = probability;
    }

    /**
     * Gets the time the user was observed at this place, or, if a visit is in progress,
     * its estimated start time.
     *
     * @return the time the user was observed at this place, if a visit is in progress
     * or its estimated start time
     */
    public long getVisitStartTime() {
        // Epoch time in milliseconds. When a visit is in progress this is its estimated start, not
        // the time it was observed.
        return this.visitStartTime;
    }

    /**
     * Checks if there is wifi at this place.
     *
     * @return true, if there is wifi at this place
     */
    public boolean isHasWifi() {
        return this.hasWifi;
    }

    /**
     * Checks if this is a new place that was not observed yet.
     *
     * @return true, if this is a new place that was not observed yet
     */
    public boolean isNewPlace() {
        return this.newPlace;
    }

    /**
     * Checks if an absence of visits detected.
     *
     * @return true, if an absence of visits was detected 
     */
    public boolean isNoVisit() {
        // noVisit and newPlace are separate flags. Nothing here stops both from being true at
        // once.
        return this.noVisit;
    }

    /**
     * Sets the start time.
     *
     * @param visitStartTime the start time
     */
    public void setVisitStartTime(long visitStartTime) {
        this.visitStartTime = visitStartTime;
    }

    /**
     * Sets the flag if there is wifi at this place.
     *
     * @param hasWifi the new flag if there is wifi at this place
     */
    public void setHasWifi(boolean hasWifi) {
        this.hasWifi = hasWifi;
    }

    /**
     * Sets the flag if this is a new place.
     *
     * @param newPlace the new flag if this is a new place
     */
    public void setNewPlace(boolean newPlace) {
        this.newPlace = newPlace;
    }

    /**
     * Sets the flag if no visit was detected.
     *
     * @param noVisit the new flag if no visit was detected
     */
    public void setNoVisit(boolean noVisit) {
        this.noVisit = noVisit;
    }

    /**
     * Gets the grid id.
     *
     * @return the grid id
     */
    public long getGridId() {
        // gridId is stored apart from latitude and longitude. Changing one with a setter never
        // updates the others, so callers must keep them consistent.
        return this.gridId;
    }

    /**
     * Sets the grid id.
     *
     * @param gridId the new grid id
     */
    public void setGridId(long gridId) {
        this.gridId = gridId;
    }

    /**
     * Gets the latitude.
     *
     * @return the latitude
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Sets the latitude.
     *
     * @param latitude the new latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Gets the longitude.
     *
     * @return the longitude
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Sets the longitude.
     *
     * @param longitude the new longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the probability of being in a grid.
     *
     * @return the probability
     */
    public double getProbability() {
        return this.probability;
    }

    /**
     * Sets the probability of being in a grid.
     *
     * @param probability the new probability
     */
    public void setProbability(double probability) {
        this.probability = probability;
    }

    /* (non-Javadoc)
     * 
     * Provide a String representation of this location details object in the format 'PlaceDetails [...]'
     */
    @Override
    public String toString() {
        // The prefix is PlaceDetails, not the class name, so log searches must use that text. The
        // start time appears as raw milliseconds and again as a Date, which formats in the JVM's
        // default time zone.
        return "PlaceDetails [visitStartTime=" + visitStartTime + "visitStartTime=" + new Date(visitStartTime) + ", hasWifi=" + hasWifi
                + ", newPlace=" + newPlace + ", noVisit=" + noVisit + ", gridId=" + gridId + ", latitude=" + latitude + ", longitude=" + longitude
                + ", name=" + name + ", probability=" + probability + "]";
    }
}
