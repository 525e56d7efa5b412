/*
 * Copies a raw event's battery charge, wifi and mobile data levels and CPU time into a new
 * EventDataHolder, whose fields start at zero.
 */
package com.solmero.consia.client.events.compress.impl;

import com.solmero.consia.data.jpa.entities.RawEventEntity;

public class RawEventDataReader {

	static class EventDataHolder {
		int batteryLevel = 0;
		long wifiDataSent = 0;
		long mobileDataSent = 0;
		long cpuTime = 0L;
	}

	public EventDataHolder readEventData(RawEventEntity rawEvent) {
		EventDataHolder holder = new EventDataHolder();
		holder.batteryLevel = rawEvent.getBatteryCharge();
		holder.wifiDataSent = rawEvent.getWifiDataLevel();
		holder.mobileDataSent = rawEvent.getMobileDataLevel();
		holder.cpuTime = rawEvent.getCpuTime();

		return holder;
	}
}
