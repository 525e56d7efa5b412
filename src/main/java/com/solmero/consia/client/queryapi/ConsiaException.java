package com.solmero.consia.client.queryapi;

/**
 * Generic exception for failure of call to Consia service precludes generating valid response
 */
public class ConsiaException extends Exception {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiate a new Consia exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ConsiaException(String message, Throwable cause) {
        // Keeps the cause, so a wrapped failure such as the RemoteException from a version lookup
        // stays in the stack trace.
        super(message, cause);
    }

    /**
     * Instantiate a new Consia exception.
     *
     * @param message the message
     */
    public ConsiaException(String message) {
        super(message);
    }

}
