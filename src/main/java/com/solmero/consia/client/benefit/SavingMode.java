/*
 * Two saving modes, each with an int code returned by getMode.
 */
package com.solmero.consia.client.benefit;

public enum SavingMode {
	BATTERY_BENEFIT_ILM_SAVING(0), BATTERY_BENEFIT_RECALIBRATE_SAVING(1);

	int mode;

	SavingMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}
}
