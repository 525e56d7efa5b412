/*
 * Reads and sets a single global restrict-background flag; either call can throw RBDException.
 */
package com.solmero.consia.battery.app.sync.rbd;

public interface GlobalRBD {
    public boolean isRestrictBackground() throws RBDException;

    public void setRestrictBackground(boolean restrict) throws RBDException;
}
