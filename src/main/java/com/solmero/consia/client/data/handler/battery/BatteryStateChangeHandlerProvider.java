package com.solmero.consia.client.data.handler.battery;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.client.data.handler.battery.impl.BatteryStateChangeHandlerImpl;
import com.solmero.consia.location.Place;

public class BatteryStateChangeHandlerProvider implements Provider<BatteryStateChangeHandler> {

	@Inject
	private Supplier<Place> currentPlaceSupplier;

	@Override
	public BatteryStateChangeHandler get() {
		return new BatteryStateChangeHandlerImpl(currentPlaceSupplier);
	}
}
