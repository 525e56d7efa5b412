package com.solmero.consia.featurecapture.cpu;

import javax.annotation.concurrent.Immutable;

/**
 * Usage of the CPU or of one of its cores between two samples.
 */
@Immutable
public class CpuUsage {
	
	/**
	 * Time spent with any kind of activity between the previous and the current sample.
	 * 
	 * <p>
	 * Represented as a fraction of the total time between the samples.
	 * </p>
	 */
	private final float cpuUsageTime;
	
	/**
	 * Time spent idle between the previous and the current sample.
	 * 
	 * <p>
	 * Represented as a fraction of the total time between the samples.
	 * </p>
	 */
	private final float cpuIdleTime;
	
	/**
	 * Time iowait time between the previous and the current sample.
	 * 
	 * <p>
	 * Represented as a fraction of the total time between the samples.
	 * </p>
	 */
	private final float iowaitTime;

	/**
	 * 
	 * @param cpuUsageTime time spent with any kind of activity between {@code previousSample} and {@code currentSample}
	 * @param cpuIdleTime time spent idle between {@code previousSample} and {@code currentSample}
	 * @param iowaitTime time iowait time between {@code previousSample} and {@code currentSample}
	 */
	public CpuUsage(
			final float cpuUsageTime, 
			final float cpuIdleTime,
			final float iowaitTime) {
		// All three values are fractions of the interval between samples. The supplier computes
		// usage as one minus idle, so iowait is counted inside usage, not inside idle.
		super();
		this.cpuUsageTime = cpuUsageTime;
		this.cpuIdleTime = cpuIdleTime;
		this.iowaitTime = iowaitTime;
	}
	
	/**
	 * @return time spent with any kind of activity between {@code previousSample} and {@code currentSample}
	 */
	public float getCpuUsageTime() {
		return cpuUsageTime;
	}

	/**
	 * @return time spent idle between {@code previousSample} and {@code currentSample}
	 */
	public float getCpuIdleTime() {
		return cpuIdleTime;
	}
	
	/**
	 * @return time iowait time between {@code previousSample} and {@code currentSample}
	 */
	public float getIowaitTime() {
		return iowaitTime;
	}
	
	@Override
	public String toString() {
		return "CpuUsage [cpuUsageTime=" + cpuUsageTime
				+ ", cpuIdleTime=" + cpuIdleTime + ", iowaitTime="
				+ iowaitTime + "]";
	}

}
