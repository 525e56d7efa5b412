package com.solmero.consia.client.queryapi;

/**
 * Holds all the API versions.
 */
@ConsiaApiVersion(1)
public interface ConsiaAPI extends ConsiaAPIV1, ConsiaAPIV2, ConsiaAPIV3, ConsiaAPIV4, ConsiaAPIV5 {    

    /**
     * Gets supported client versions.
     *
     * @return a list of supported client versions
     * @throws ConsiaException if the call fails
     */
    int[] getSupportedClientVersions() throws ConsiaException;

}
