/*
 * Mutable holder for a predicted battery charge: whether charging will happen, plus the start and
 * end of that charge as long values. Values come either from the full constructor or from the
 * setters after the no-argument constructor, and toString renders all three.
 */
package com.solmero.consia.algs.predict.result;

public class BatteryChargeResult {

	private boolean willCharge;
	private long chargeStart;
	private long chargeEnd;

	public BatteryChargeResult() {
	}

	public BatteryChargeResult(boolean willCharge, long chargeStart,
			long chargeEnd) {
		super();
		this.willCharge = willCharge;
		this.chargeStart = chargeStart;
		this.chargeEnd = chargeEnd;
	}

	/**
	 * The getter is named willCharge rather than isWillCharge, so JavaBeans introspection sees
	 * only the setter for this property.
	 */
	public boolean willCharge() {
		return willCharge;
	}

	public void setWillCharge(boolean willCharge) {
		this.willCharge = willCharge;
	}

	public long getChargeStart() {
		return chargeStart;
	}

	public void setChargeStart(long chargeStart) {
		this.chargeStart = chargeStart;
	}

	public long getChargeEnd() {
		return chargeEnd;
	}

	public void setChargeEnd(long chargeEnd) {
		this.chargeEnd = chargeEnd;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BatteryChargeResult [willCharge=").append(willCharge)
				.append(", chargeStart=").append(chargeStart)
				.append(", chargeEnd=").append(chargeEnd).append("]");
		return builder.toString();
	}

}
