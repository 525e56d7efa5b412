package com.solmero.consia.client.queryapi;

import java.util.List;

/**
 * Interface for version 2 of the Consia Client API.
 */
@ConsiaApiVersion(2)
interface ConsiaAPIV2 {

    /**
     * Determine whether there are possible events for app during time frame, based on user's history of phone usage.
     *
     * @param packageName the event to query
     * @param durationMs number of ms into the future to check for event
     * @return response containing boolean true if app event was found, or false if not
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<Boolean> queryEvent(String packageName, long durationMs) throws ConsiaException;

    /**
     * Determine whether there is a probability of use of a given set of apps during time frame, based on user's history of phone usage.
     *
     * @param appIds List of package names to check
     * @param durationMs number of ms into future to check
     *
     * @return list of App response objects, each indicating if app will be used, the package name and the probability of use
     * @throws ConsiaException if the call fails
     */
    ConsiaResponse<List<AppResult>> useAppsInNext(List<String> appIds, long durationMs) throws ConsiaException;

}
