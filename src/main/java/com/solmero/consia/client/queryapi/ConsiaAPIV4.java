package com.solmero.consia.client.queryapi;

import java.util.List;

/**
 * Interface for version 4 of the Consia Client API.
 */
@ConsiaApiVersion(4)
interface ConsiaAPIV4 {

   /**
     * Register this set of app names so they can be queried.
     * 
     * @param packageNames list of package names to register
     * 
     * @return Boolean for whether operation was successful
     * @throws ConsiaException if there's problem with registering packages names
     */
    ConsiaResponse<Boolean> registerApps(List<String> packageNames) throws ConsiaException;

}
