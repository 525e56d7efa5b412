package com.solmero.consia.featurecapture.cpu;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import javax.annotation.concurrent.Immutable;

/**
 * Snapshot of the frequency state for a CPU core.
 */
@Immutable
public class FrequencyState {

	/**
	 * Compares {@link FrequencyState} instances based on the
	 * {@link FrequencyState#getCpuTimeSpentAtFrequency()} value.
	 */
	public static final Ordering<FrequencyState> byTimeAtFrequency =
			new Ordering<FrequencyState>() {
				// Ascending by time, so max() gives the state where the core spent the most time.
				@Override
				public int compare(FrequencyState left, FrequencyState right) {
					return Ints.compare(left.getCpuTimeSpentAtFrequency(),
							right.getCpuTimeSpentAtFrequency());
				}
			};
	
	/**
	 * Frequency for this state.
	 */
	private final int cpuFrequencyHertz;
	
	/**
	 * Time spent at this frequency.
	 */
	private final int cpuTimeSpentAtFrequency;
	
	/**
	 * Used both for cumulative times since core start and for increments between calls; the values
	 * alone do not say which.
	 */
	FrequencyState(final int cpuFrequencyHertz, final int cpuTimeSpentAtFrequency) {
		this.cpuFrequencyHertz = cpuFrequencyHertz;
		this.cpuTimeSpentAtFrequency = cpuTimeSpentAtFrequency;
	}

	public int getCpuFrequencyHertz() {
		return cpuFrequencyHertz;
	}

	public int getCpuTimeSpentAtFrequency() {
		return cpuTimeSpentAtFrequency;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FrequencyState [cpuFrequencyHertz=")
				.append(cpuFrequencyHertz).append(", cpuTimeSpentAtFrequency=")
				.append(cpuTimeSpentAtFrequency).append("]");
		return builder.toString();
	}	
}
