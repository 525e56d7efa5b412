package com.solmero.common.clientapi.connection.rest;

import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.exception.ClientApiRequestException;
import com.solmero.common.clientapi.exception.ClientApiServerException;
import com.solmero.consia.logging.Logger;

import org.apache.http.HttpStatus;

/**
 * Determine the appropriate exception to throw based on the error returned
 * from the server.  
 * 
 * Server responds with {@link HttpStatus} code, and also with a method specific 
 * error code and error message contained in the response.
 * 
 */
public class ConnectionErrorHandler {

    // Client API Server custom error codes
    private static final int DEVICE_NOT_FOUND_ERROR = 0;
    
    private Logger logger;

    /**
     * The logger gets a debug line for each custom code being mapped and an error line for each
     * unknown code.
     */
    public ConnectionErrorHandler(Logger logger) {
        this.logger = logger;
    }
        
    /**
     * Check the HttpStatus codes returned in HTTP response, and throw 
     * the appropriate exception if its an error code.
     * @param httpStatusCode
     * @param message
     * @throws ClientApiException
     */
    void throwAppropriateExceptionForHttpResponseStatusCode(int httpStatusCode, String message) throws ClientApiException {

        // This always throws, whatever the status, including 2xx codes, so
        // RESTfulServerConnectionImpl calls it only for statuses outside 200-299. 400 and 404
        // become ClientApiRequestException, 500 becomes ClientApiServerException, and everything
        // else becomes a plain ClientApiException. The code is always -1 because an HTTP status
        // carries no custom code.
        ClientApiException clientApiServerException;

        switch (httpStatusCode){
            case HttpStatus.SC_BAD_REQUEST:
            case HttpStatus.SC_NOT_FOUND:
                clientApiServerException = new ClientApiRequestException(-1, message);
                break;

            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                clientApiServerException = new ClientApiServerException(-1, message);
                break;

            // Don't know how to map these status codes yet - default to
            // generic server error
            case HttpStatus.SC_BAD_GATEWAY:
            case HttpStatus.SC_CONFLICT:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_FORBIDDEN:
            case HttpStatus.SC_LOCKED:
            case HttpStatus.SC_METHOD_NOT_ALLOWED:
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_MULTIPLE_CHOICES:
            case HttpStatus.SC_NO_CONTENT:
            case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
            case HttpStatus.SC_NOT_ACCEPTABLE:
            case HttpStatus.SC_NOT_IMPLEMENTED:
            case HttpStatus.SC_NOT_MODIFIED:
            case HttpStatus.SC_OK:
            case HttpStatus.SC_PAYMENT_REQUIRED:
            case HttpStatus.SC_PRECONDITION_FAILED:
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
            case HttpStatus.SC_REQUEST_TIMEOUT:
            case HttpStatus.SC_RESET_CONTENT:
            case HttpStatus.SC_SEE_OTHER:
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
            case HttpStatus.SC_UNAUTHORIZED:
            // The codes listed above and any unlisted code end up in this same branch.
            default:
                clientApiServerException = new ClientApiException(-1, message);
        }

        throw clientApiServerException;
    }

    /**
     * Check the response for a custom error code as returned by the server. 
     * @param httpStatusCode
     * @param reasonPhrase
     * @param responseContent
     * @throws ClientApiException 
     */
    void checkResponseForCustomErrorCode(int httpStatusCode, String reasonPhrase, String responseContent) throws ClientApiException {

        // Error code may not be present in http response, its entirely dependant on the server
        int errorCode = extractCustomErrorCode(responseContent);
        // -1 means no code could be parsed, so the method returns normally and the HTTP status
        // decides the exception.
        if (errorCode != -1) {
            logger.d("Error code " + errorCode + " in HTTP response,"
                            + " mapping to exception.");
            String errorMessage = "HttpStatus: " + httpStatusCode + "-"
                            + reasonPhrase + "\n" + responseContent;
            throwAppropriateExceptionForCustomErrorCode(errorCode, errorMessage, responseContent);
        }
    }

    /**
     * Check the custom error code returned by the http response, and throw the appropriate exception object
     * @param customErrorCode
     * @param errorMessage
     * @param httpResponseContent
     * 
     * @throws ClientApiException
     */
    private void throwAppropriateExceptionForCustomErrorCode(
        int customErrorCode, String errorMessage, String httpResponseContent) throws ClientApiException {

        ClientApiException clientApiServerException = null;

        switch (customErrorCode) {
            // Device not found (code 0) throws nothing here. For a 404 with this code, the caller
            // then throws ClientApiRequestException.
            case DEVICE_NOT_FOUND_ERROR:
                break;

            default:
                // The HTTP status prefix built by the caller is dropped, so the message holds only
                // the raw content. The exception carries the unknown code.
                errorMessage = "Unknown error code in HTTP response:"
                        + httpResponseContent;
                logger.e(errorMessage);
                clientApiServerException = new ClientApiException(customErrorCode, errorMessage);
        }

        // No specific exception for this code, the HTTP status decides
        if (clientApiServerException != null) {
            throw clientApiServerException;
        }
    }

    /**
     * Extract the custom error code from the HTTP response content
     * @param responseContent
     * 
     * @return   custom error code, or -1 if none
     */
    private static int extractCustomErrorCode(String responseContent) {

        int errorCode = -1;
        // The code is the text before the first ':'. Example: "12:bad id" gives 12 and "bad id"
        // gives -1. " 12:x" also gives -1 because Integer.valueOf does not trim. Empty content
        // gives -1 as well.
        String[] split = responseContent.split(":");
        if (split != null) {
            try {
                errorCode = Integer.valueOf(split[0]);
            } catch (NumberFormatException e) {
            }
        }
        return errorCode;
    }

    /**
     * Extract the custom error message from the HTTP response content
     * @param responseContent
     * 
     * @return   custom error message
     */
    private static String extractCustomErrorMessage(String responseContent) {

        String errorMessage = "";
        String[] split = responseContent.split(":");
        if (split != null) {
            errorMessage = split[1];
        }
        return errorMessage;
    }
}
