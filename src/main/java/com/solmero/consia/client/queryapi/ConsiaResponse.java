package com.solmero.consia.client.queryapi;

/**
 * Base response for consia query responses.
 * 
 * Holds the response of a request together with a response code.
 *
 * @param <T>
 *            T is the response of the request.
 */
public class ConsiaResponse<T> {

    /**
     * Enumeration to indicate the success or failure of a query.
     */
    public enum ConsiaResponseCode {

        /**
         * The query was a success and the response object holds valid data.
         */
        SUCCESS, /**
         * The query did not acquire any data to populate the response object with.
         */
        FAILURE,
        /**
         * The query outcome is unknown.
         */
        UNKNOWN
    }

    /** The response object from the request. */
    protected final T response;

    /** The response code of the request. */
    protected final ConsiaResponseCode responseCode;

    /**
     * Instantiates a new consia response.
     *
     * @param responseCode the ConsiaResponseCode.
     * @param response the T response.
     */
    public ConsiaResponse(ConsiaResponseCode responseCode, T response) {
        // Neither argument is checked. Both fields are final, so the code and the response
        // reference cannot change after construction.
        this.response = response;
        this.responseCode = responseCode;
    }

    /**
     * Gets the response from the query.
     * 
     * @return the response.
     */
    public T response() {
        // Check code() first. Per ConsiaResponseCode, this holds valid data only when the code is
        // SUCCESS.
        return this.response;
    }

    /**
     * The reponse code from the query. This method call will indicate the success or failure of the query.
     * 
     * @return the ConsiaResponseCode parameter of the response.
     */
    public ConsiaResponseCode code() {
        return this.responseCode;
    }

    /**
     * Overriden to String method for this class.
     * 
     * @return the ConsiaResponse as a String object.
     */
    @Override
    public String toString() {
        return "ConsiaResponse [response=" + response + ", responseCode=" + responseCode + "]";
    }

}
