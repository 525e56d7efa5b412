/*
 * Checks for release notes to announce; Guice binds WhatsNewHandlerImpl by default.
 */
package com.solmero.consia.battery.app.handlers.whatsnew;

import com.google.inject.ImplementedBy;
import com.solmero.consia.battery.app.handlers.whatsnew.impl.WhatsNewHandlerImpl;

@ImplementedBy(WhatsNewHandlerImpl.class)
public interface WhatsNewHandler {

    void checkWhatsNew();
}
