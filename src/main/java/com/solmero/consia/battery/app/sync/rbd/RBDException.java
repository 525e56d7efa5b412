/*
 * Checked exception for RBD operations, with the usual message and cause constructors;
 * FullSyncProviderImpl wraps it in AppSyncException before passing it up.
 */
package com.solmero.consia.battery.app.sync.rbd;

public class RBDException extends Exception {
    public RBDException() {
        super();
    }

    public RBDException(final String s) {
        super(s);
    }

    public RBDException(final Throwable t) {
        super(t);
    }

    public RBDException(final String s, final Throwable t) {
        super(s, t);
    }
}
