/*
 * Shared base for this package's receivers, giving each subclass one static logger; subclasses
 * still implement onReceive.
 */
package com.solmero.consia.battery.app.receivers;

import android.content.BroadcastReceiver;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    protected static final Logger logger = LoggerFactory.getLogger();

}
