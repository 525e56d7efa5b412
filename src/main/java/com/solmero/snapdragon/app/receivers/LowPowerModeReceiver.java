/*
 * Any intent delivered here does nothing, because onReceive is empty. This includes the
 * TEST_ENTER_LPM and TEST_EXIT_LPM actions that the class publishes for building test intents.
 */
package com.solmero.snapdragon.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class LowPowerModeReceiver extends BroadcastReceiver {
    public static final String TEST_ENTER_LPM = "com.solmero.consia.battery.test.EnterLPM";
    public static final String TEST_EXIT_LPM = "com.solmero.consia.battery.test.ExitLPM";

    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
