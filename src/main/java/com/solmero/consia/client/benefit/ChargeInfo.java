package com.solmero.consia.client.benefit;

/**
 * An interval (screen on, or charging) with the battery charge at its start and end.
 */
public class ChargeInfo {

	private final long startTime;
	private final long endTime;
	private final long startCharge;
	private final long endCharge;

	public ChargeInfo(long startTime, long endTime) {
		this(startTime, endTime, 0, 0);
	}

	public ChargeInfo(long startTime, long endTime, long startCharge, long endCharge) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.startCharge = startCharge;
		this.endCharge = endCharge;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getStartCharge() {
		return startCharge;
	}

	public long getEndCharge() {
		return endCharge;
	}
}
