/*
 * Checked exception for sync failures; each constructor passes its message and/or cause straight
 * to the matching Exception constructor.
 */
package com.solmero.consia.battery.app.sync;

public class AppSyncException extends Exception {

    public AppSyncException() {
        super();
    }

    public AppSyncException(String detailMessage) {
        super(detailMessage);
    }

    public AppSyncException(Throwable throwable) {
        super(throwable);
    }

    public AppSyncException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
