package com.solmero.consia.client.queryapi;

/**
 * Interface for version 1 of the Consia Client API.
 */
@ConsiaApiVersion(1)
interface ConsiaAPIV1 {

    /**
     * Determine if there's a probability that phone will be used in given timeframe, based on user's history of phone usage.
     *
     * @param durationMs number of ms into the future to check for usage
     * @return Phone response object indicating whether or not phone will be used, and the probability of this
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<PhoneResult> usePhoneInNext(long durationMs) throws ConsiaException;

    /**
     * Determine whether user will be on Wifi in given timeframe, based on historical data.
     *
     * @param durationMs number of ms into the future to check for wifi
     * @return True if user is likely to be on wifi during this time
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<Boolean> wifiAvailableInNext(long durationMs) throws ConsiaException;

    /**
     * Determine whether user will NOT be on Wifi in given timeframe, based on historical data.
     *
     * @param durationMs number of ms into future to check for no wifi
     * @return True if user is likely to be off wifi during this time
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<Boolean> wifiUnavailableInNext(long durationMs) throws ConsiaException;

    /**
     * Get the current location of the user. Note that this may not be the current location, merely the most recent location of the user as
     * determined by the server, i.e. the time when the user may be assumed to still be at this location.
     *
     * @return LocationDetails indicating the current location of the user
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<LocationDetails> getCurrentLocationDetails() throws ConsiaException;

    /**
     * Check if the service is up and running, and accepting connections.
     *
     * @return True if the service was reached
     * @throws ConsiaException if the call fails
     */
    boolean ping() throws ConsiaException;

    /**
     * Call this when finished using Consia, to close local connections to client.
     *
     * @throws ConsiaException if closing fails
     */
    void close() throws ConsiaException;

}
