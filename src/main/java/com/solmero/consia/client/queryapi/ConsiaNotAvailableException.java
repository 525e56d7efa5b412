package com.solmero.consia.client.queryapi;

/**
 * Thrown when a user has disabled Consia.
 */
public class ConsiaNotAvailableException extends ConsiaException {

    /** For serialization. */
    private static final long serialVersionUID = -4744606866444582366L;

    /**
     * Instantiates a new consia not available exception.
     */
    public ConsiaNotAvailableException() {
        // The API proxy throws this when a call's status is 404. The message is fixed.
        super("The Consia service has been disabled by the user");
    }

}
