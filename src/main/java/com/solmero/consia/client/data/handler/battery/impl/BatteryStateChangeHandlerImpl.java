package com.solmero.consia.client.data.handler.battery.impl;

import android.content.Intent;

import com.google.common.base.Supplier;
import com.solmero.consia.AppEnums.ConnectionStatus;
import com.solmero.consia.AppEnums.EventType;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.data.handler.battery.BatteryStateChangeHandler;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;

public class BatteryStateChangeHandlerImpl implements BatteryStateChangeHandler {

	private static final Logger logger = LoggerFactory.getLogger();
	private final Supplier<Place> currentPlaceSupplier;

	public BatteryStateChangeHandlerImpl(Supplier<Place> currentPlaceSupplier) {
		this.currentPlaceSupplier = currentPlaceSupplier;
	}

	@Override
	public void handle(Intent intent, DeviceStatus deviceStatus, ConsiaDatabase db) {
		ConnectionStatus status;
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			status = ConnectionStatus.CONNECTED;
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			status = ConnectionStatus.DISCONNECTED;
		} else {
			logger.w("BatteryStateChangeHandler: unhandled action: " + intent.getAction());
			return;
		}
		try {
			Place place = currentPlaceSupplier.get();
			RawEventEntity event = new RawEventEntity(EventType.BATTERY.name(), status.name(),
					System.currentTimeMillis(), place, DateUtil.offsetFromUTC(Calendar.getInstance()));
			event.setMobileDataLevel(deviceStatus.getMobileLevel());
			event.setWifiDataLevel(deviceStatus.getWifiLevel());
			event.setBatteryCharge(deviceStatus.getBatteryStats().getPercentageLevel());
			db.getRawEventDao().insert(event);
			logger.d("inserted " + EventType.BATTERY.name() + " rawEvent\tstatus: " + status.name() + "\tplaceId:" + place.getId());
		} catch (Exception e) {
			logger.e("BatteryStateChangeHandler: Error: " + e.getMessage(), e);
		}
	}
}
