/*
 * Holds shared string markers, sentinel values and time unit sizes for the benefit calculations.
 */
package com.solmero.consia.battery.app.benefit;

public interface BenefitConstants {
    public final String ON = "ON";
    public final String OFF = "OFF";
    public final String STARTED = "STARTED";
    public final String ENDED = "ENDED";

    public final int DEFAULT_NUM_DAYS = 1;

    public final int DEFAULT_NUM_LM_DAYS = 1;

    public final int NUM_DAYS_GO_BACK_OVERRIDE = 7;

    /**
     * These sentinels sit at the two ends of the long range, so any real start time compares
     * earlier and any real end time compares later.
     */
    public final long NO_START_TIME = Long.MAX_VALUE;
    public final long NO_END_TIME = Long.MIN_VALUE;

    public final Long NO_STATE = -1L;
    public final Long ALLOWED = 1L;
    public final Long BLOCKED = 0L;

    public final Long OFF_STATE = 0L;
    public final Long ON_STATE = 1L;

    public final long NUM_MS_IN_30_MINS = 30L * 60L * 1000L;
    public final long NUM_MS_IN_HOUR = 60L * 60L * 1000L;
    /**
     * Built from the hour constant: 24 × 3,600,000 = 86,400,000 ms.
     */
    public final long NUM_MS_IN_DAY = 24L * NUM_MS_IN_HOUR;
    public final int NUM_MINS_IN_DAY = 24 * 60;
    public final int NUM_MS_IN_MIN = 60 * 1000;
}
