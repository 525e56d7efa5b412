/*
 * Declares four operations for the LPM handler, which Guice binds by default to LPMHandlerImpl;
 * settingsChanged receives its changes as an Intent.
 */
package com.solmero.consia.battery.app.handlers.lpm;

import android.content.Intent;

import com.google.inject.ImplementedBy;
import com.solmero.consia.battery.app.handlers.lpm.impl.LPMHandlerImpl;

@ImplementedBy(LPMHandlerImpl.class)
public interface LPMHandler {

    public void updateRadiosOnExitAPM();

    public void checkLPM();

    public void toggleLPM();

    public void settingsChanged(Intent intent);
}
