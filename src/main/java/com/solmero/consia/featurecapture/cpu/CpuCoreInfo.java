package com.solmero.consia.featurecapture.cpu;

import com.google.common.collect.ImmutableList;

import java.util.Set;

import javax.annotation.concurrent.Immutable;

/**
 * Snapshot of the frequency state for a CPU core at a specific moment.
 */
@Immutable
public class CpuCoreInfo {
	
	/**
	 * Minimum frequency for this core.
	 */
	private final int minFrequency;
	
	/**
	 * Maximum frequency for this core.
	 */
	private final int maxFrequency;
	
	/**
	 * Set of frequencies supported by this core.
	 */
	private final Set<String> availableFrequencies;
	
	/**
	 * Time spent at each frequency since the core started.
	 */
	private final ImmutableList<FrequencyState> cpuCoreTimeAtFrequenciesSinceCoreStarted;

	/**
	 * The set is stored as passed in; the other values come from the core's frequency files.
	 */
	CpuCoreInfo(
			final Set<String> availableFrequencies,
			final int minFrequency,
			final int maxFrequency,
			final ImmutableList<FrequencyState> cpuCoreTimeAtFrequenciesSinceCoreStarted) {
		super();
		this.minFrequency = minFrequency;
		this.maxFrequency = maxFrequency;
		this.availableFrequencies = availableFrequencies;
		this.cpuCoreTimeAtFrequenciesSinceCoreStarted = cpuCoreTimeAtFrequenciesSinceCoreStarted;
	}

	/**
	 * @return minimum possible frequency for this core.
	 */
	public int getMinFrequency() {
		return minFrequency;
	}

	/**
	 * @return maximum possible frequency for this core.
	 */
	public int getMaxFrequency() {
		return maxFrequency;
	}

	/**
	 * @return set of the available frequencies for this core.
	 */
	public Set<String> getAvailableFrequencies() {
		return availableFrequencies;
	}

	/**
	 * @return time spent on each frequency since the core was started.
	 */
	public ImmutableList<FrequencyState> getCpuCoreTimeAtFrequenciesSinceCoreStarted() {
		return cpuCoreTimeAtFrequenciesSinceCoreStarted;
	}

	/**
	 * The labels differ from the field names ("CpuCore", "SinceBoot"), and the available
	 * frequencies are left out of the output.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("CpuCore [minFrequency=").append(minFrequency)
				.append(", maxFrequency=").append(maxFrequency)
				.append(", cpuCoreTimeAtFrequenciesSinceBoot=")
				.append(cpuCoreTimeAtFrequenciesSinceCoreStarted).append("]");
		return builder.toString();
	}

}
