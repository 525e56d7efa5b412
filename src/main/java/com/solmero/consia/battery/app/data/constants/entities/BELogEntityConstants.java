/*
 * Groups string constants for a log table: its name plus fixed values for actors, scopes, actions
 * and details, in commented groups.
 */
package com.solmero.consia.battery.app.data.constants.entities;

public interface BELogEntityConstants {
    public static final String TABLE_NAME = "BELog";

    // BE Actors
    public static final String ACTOR_USER = "USER";
    public static final String ACTOR_BE = "BE";
    
    // BE scopes
    public static final String SCOPE_APP = "APP";
    public static final String SCOPE_GLOBAL = "GLOBAL";
    public static final String SCOPE_CR = "CR";
    
    // LPM actions
    public static final String LPM_BELOG_ACTION = "LPM";
    public static final String LPM_BELOG_ENTER = "ENTER";
    public static final String LPM_BELOG_EXIT = "EXIT";
    
    // LPM details
    public static final String LPM_BELOG_ACTION_REF = "LPM";

}
