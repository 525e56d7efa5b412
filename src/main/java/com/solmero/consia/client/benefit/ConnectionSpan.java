package com.solmero.consia.client.benefit;

/**
 * A span from a mobile data connect to the following disconnect.
 */
public class ConnectionSpan {

	private final long startTime;
	private final long endTime;

	public ConnectionSpan(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
