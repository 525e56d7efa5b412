package com.solmero.consia.client.benefit;

/**
 * An idle gap between two screen intervals, with its length and the battery drop over it.
 */
public class GapChargeInfo {

	private final long startTime;
	private final long endTime;
	private final long timeGap;
	private final long batteryDrop;

	public GapChargeInfo(ChargeInfo before, ChargeInfo after, long startTime, long endTime, long timeGap, long batteryDrop) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.timeGap = timeGap;
		this.batteryDrop = batteryDrop;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getTimeGap() {
		return timeGap;
	}

	public long getBatteryDrop() {
		return batteryDrop;
	}
}
