package com.solmero.consia.client.data.handler.battery;

import android.content.Intent;

import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.data.ConsiaDatabase;

public interface BatteryStateChangeHandler {
	/**
	 * Records a power connected or disconnected intent as a BATTERY raw event.
	 */
	void handle(Intent intent, DeviceStatus deviceStatus, ConsiaDatabase db);
}
