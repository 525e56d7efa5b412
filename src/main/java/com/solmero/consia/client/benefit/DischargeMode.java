package com.solmero.consia.client.benefit;

public enum DischargeMode {
	BATTERY_BENEFIT_ACTIVE_DISCHARGE_RATE(0), BATTERY_BENEFIT_ILM_DISCHARGE_RATE(1), BATTERY_BENEFIT_RECALIBRATE_DISCHARGE_RATE(2);

	int mode;

	DischargeMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}
}
