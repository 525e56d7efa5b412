package com.solmero.consia.client.queryapi;

import java.util.List;

/**
 * Interface for version 3 of the Consia Client API.
 **/
@ConsiaApiVersion(3)
interface ConsiaAPIV3 {
	
    /**
     * Get most Likely Apps.
     *
     * @param count the number of Likely Apps needed
     * @param appIds List of package names to check
     *
     * @return the most Likely App names and their probability
     * @throws ConsiaException if the call fails
     */
	ConsiaResponse<List<AppResult>> getMostLikelyApps(int count, List<String> appIds) throws ConsiaException;
	
    /**
     * Get most Likely Contacts.
     *
     * @param count the number of Likely Contacts needed
     * @param phoneNumbers List of phone numbers to check
     * @param communicationType the type of communication
     *
     * @return the most Likely Contacts and their probability
     * @throws ConsiaException if the call fails
     */
	ConsiaResponse<List<ContactResult>> getMostLikelyContacts(int count, List<String> phoneNumbers, String communicationType) throws ConsiaException;
	
    /**
     * Get Next Location.
     *
     * @param time the time interval needed for calculating the likely location
     * @param latitude the current latitude of the User's location.
     * @param longitude the current longitude of the User's location.
     *
     * @return the most likely location of the user for the next time interval
     * @throws ConsiaException if the call fails
     */
	ConsiaResponse<LocationDetails> getNextLocation(long time, double latitude, double longitude) throws ConsiaException;

}
