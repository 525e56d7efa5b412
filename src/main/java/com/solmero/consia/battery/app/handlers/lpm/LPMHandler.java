package com.solmero.consia.battery.app.handlers.lpm;

import android.content.Intent;

public interface LPMHandler {

    public void updateRadiosOnExitAPM();

    public void checkLPM();

    public void toggleLPM();

    public void settingsChanged(Intent intent);
}
