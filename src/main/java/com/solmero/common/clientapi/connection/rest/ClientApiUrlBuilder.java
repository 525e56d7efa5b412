package com.solmero.common.clientapi.connection.rest;

/**
 * Utility class to build client API REST web requests correctly
 *
 */
public class ClientApiUrlBuilder {

    private final String serverUrl;
    private final String resourcePath;

    /**
     * Create ClientApiUrlBuilder object with base properties
     *
     * @param serverUrl
     * @param resourcePath
     */
    public ClientApiUrlBuilder(String serverUrl, String resourcePath) {
        this.serverUrl = serverUrl;
        this.resourcePath = resourcePath;
    }

    /**
     * Create URL for the baseUrl and resourcePath provided to the builder
     *
     * @return constructed URL
     */
    public String buildRequestUrl() {
        return buildRequestUrl(null);
    }

    /**
     * Create URL for the baseUrl and resourcePath provided to the builder,
     * appended with the provided subPath.
     * 
     * @param subPath  appended as is, may be null
     * @return constructed URL
     */
    public String buildRequestUrl(String subPath) {
        String requestUrl = serverUrl + '/' + resourcePath;
        if (subPath != null)
            requestUrl = requestUrl + subPath;

        return requestUrl;
    }
}
