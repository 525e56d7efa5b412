package com.solmero.consia.client.queryapi;

/**
 * Interface for version 5 of the Consia Client API.
 */
@ConsiaApiVersion(5)
interface ConsiaAPIV5 {
	
	/**
     * Warns whether the battery will require a charge within the given time.
     * 
     * @param durationMs in milliseconds
     * 
     * @return response containing whether or not the battery life will be critically low
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<Boolean> batteryLifeWarning(long durationMs) throws ConsiaException;
    
    /**
     * Get significant charge beginning and end timestamps.
     * 
     * @param startTime the start of the period to check
     * @param endTime the end of the period to check
     * @param minDuration the minimum duration of a charge
     * 
     * @return Battery charge response object indicating the start and end times
     *         for a battery charge, and boolean indicating validity
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<BatteryChargeResult> significantCharge(long startTime, long endTime, long minDuration) throws ConsiaException;
    
    /**
     * battery level timestamp prediction.
     * 
     * @param alarmLevel the battery percentage
     * @return the predicted time until the battery is at the given percentage
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<Long> timeUntilBatteryAtPercent(int alarmLevel) throws ConsiaException;

}
