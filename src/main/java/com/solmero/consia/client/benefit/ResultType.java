package com.solmero.consia.client.benefit;

/**
 * Values a benefit result takes when no rate or saving could be worked out. NO_DISCHARGE_RATE is the
 * default of the discharge rate properties; an insufficient-data rate of 0 is never used for a saving.
 */
public enum ResultType {
	NO_DISCHARGE_RATE(Float.MAX_VALUE), NO_DISCHARGE_RATE_INSUFFICIENT_DATA(0f), NO_SAVINGS(0f), UNDEFINED(-1f);

	private final float result;

	ResultType(float result) {
		this.result = result;
	}

	public float getResult() {
		return this.result;
	}
}
