package com.solmero.consia.battery.app.handlers.whatsnew;

public interface WhatsNewHandler {

    void checkWhatsNew();
}
