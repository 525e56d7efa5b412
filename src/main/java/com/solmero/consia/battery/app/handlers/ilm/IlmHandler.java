/*
 * Contract for the periodic ILM check; Guice binds it to IlmHandlerImpl by default.
 */
package com.solmero.consia.battery.app.handlers.ilm;

import com.google.inject.ImplementedBy;
import com.solmero.consia.battery.app.handlers.ilm.impl.IlmHandlerImpl;

@ImplementedBy(IlmHandlerImpl.class)
public interface IlmHandler {
    void checkIlm(long timeNow);
}
