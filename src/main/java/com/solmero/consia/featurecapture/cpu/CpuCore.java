/*
 * Wraps one CPU core and turns its cumulative time-at-frequency counters into per-call increments.
 * It also reads the core's utilization and usage on demand. The frequency baseline starts from the
 * optional CpuCoreInfo snapshot and is replaced on every call to getCurrentCpuCoreFrequencies.
 * hasCoreRestarted keeps the last seen start time to detect when the counters were reset. Usage
 * comes from the shared CpuUsageSupplier, looked up by this core's name.
 */
package com.solmero.consia.featurecapture.cpu;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.common.io.InputSupplier;
import com.google.common.primitives.Floats;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.io.Reader;

public class CpuCore {

	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * Start time of this core seen at the last call; a different value means the core has restarted.
	 */
	private transient long lastCoreStartTime;
		
	/** Supplier for frequencies of this core. */
	private final InputSupplier<Reader> cpuFrequencyStateSupplier;

	/** Supplier for utilization of this core. */
	private final InputSupplier<Reader> cpuUtilizationSupplier;

	/** Supplier for the start time of this core. */
	private final Supplier<Long> cpuUptimeSupplier;
	
	private final CpuUsageSupplier cpuUsageSupplier; 
	
	private final Optional<CpuCoreInfo> cpuInfoOptional;
	
	private final String cpuCoreName;

	/**
	 * Cumulative time spent at each frequency state at the last call.
	 */
	private transient ImmutableList<FrequencyState> cpuCoreFrequencyStatesAtLastCall;

	/**
	 * The baseline starts as the snapshot's since-start list, so the first frequency call reports
	 * time gathered after construction; an absent snapshot gives an empty baseline.
	 */
	private CpuCore(
			final CoreInfoBuilder coreInfoBuilder,
			final Optional<CpuCoreInfo> cpuInfoOptional) {
		this.cpuFrequencyStateSupplier = coreInfoBuilder.getCpuFrequencyStateSupplier();
		this.cpuUtilizationSupplier = coreInfoBuilder.getCpuUtilizationSupplier();
		this.cpuUptimeSupplier = coreInfoBuilder.getCoreStartTimeSupplier();
		this.cpuUsageSupplier = coreInfoBuilder.getCpuUsageSupplier();
		this.cpuInfoOptional = cpuInfoOptional;
		this.cpuCoreName = coreInfoBuilder.getCpuName();
		if (cpuInfoOptional.isPresent()) {
			this.cpuCoreFrequencyStatesAtLastCall = cpuInfoOptional.get()
					.getCpuCoreTimeAtFrequenciesSinceCoreStarted();
		} else {
			this.cpuCoreFrequencyStatesAtLastCall = ImmutableList.of();
		}
	}
	
	static CpuCore build(final CoreInfoBuilder coreInfoBuilder) {
		final Optional<CpuCoreInfo> cpuInfoOptional = coreInfoBuilder.getCoreInfo();
		return new CpuCore(coreInfoBuilder, cpuInfoOptional);
	}
	
	public String getCpuCoreName() {
		return cpuCoreName;
	}
	
	/**
	 * Looks this core's name up in the supplier's per-core map, giving null when the map lacks
	 * that key, for example after a failed read.
	 */
	public CpuUsage getCpuUsage() {
		return cpuUsageSupplier.getForSpecificCore(cpuCoreName);
	}

	public Optional<CpuCoreInfo> getCpuInfo() {
		return cpuInfoOptional;
	}

	/**
	 * When the reader yields nothing, this clears the baseline and returns absent. After a restart
	 * it returns the raw current counters, because a delta against pre-restart values would mix
	 * two runs. Otherwise it returns the delta from the previous list. Every path replaces the
	 * baseline, so consecutive calls report disjoint intervals.
	 */
	public Optional<ImmutableList<FrequencyState>> getCurrentCpuCoreFrequencies() {

		Optional<ImmutableList<FrequencyState>> toReturn;
		final Optional<ImmutableList<FrequencyState>> newCores =
				CoreFrequencyStateReader.read(cpuFrequencyStateSupplier);
		if (newCores.isPresent()) {
			final ImmutableList<FrequencyState> currentCoreFrequencyState = newCores.get();
			if (hasCoreRestarted()) {
				cpuCoreFrequencyStatesAtLastCall = currentCoreFrequencyState;
				toReturn = newCores;
			} else {
				final ImmutableList<FrequencyState> newCoreFrequencies =
						CoreFrequencyStateReader.getDelta(
								cpuCoreFrequencyStatesAtLastCall,
								currentCoreFrequencyState);
				cpuCoreFrequencyStatesAtLastCall = currentCoreFrequencyState;
				toReturn = Optional.of(newCoreFrequencies);
			}
		} else {
			cpuCoreFrequencyStatesAtLastCall = ImmutableList.of();
			toReturn = Optional.absent();
		}

		return toReturn;
	}

	/**
	 * True only when a start time was seen before and differs from the current one; the first call
	 * finds the field at 0 and reports no restart. Each call stores the new time, so an extra call
	 * elsewhere would hide a restart from the next frequency read.
	 */
	private boolean hasCoreRestarted() {
		final Long currentCoreStartTime = cpuUptimeSupplier.get();
		final boolean restarted = lastCoreStartTime != (Long) 0L
				&& lastCoreStartTime != currentCoreStartTime;
		lastCoreStartTime = currentCoreStartTime;
		return restarted;
	}
	
	public boolean isActive() {
		return cpuInfoOptional.isPresent();
	}
	
	/**
	 * Scales the trimmed percentage text to a fraction, e.g. "45" gives 0.45; unparseable text and
	 * read errors both yield 0.
	 */
	public float getCurrentCoreUtilization() {
		try {
			final String coreUtilizationStr = CharStreams.toString(cpuUtilizationSupplier).trim();
			final Float coreUtilizationPercent = Floats.tryParse(coreUtilizationStr);
			if (coreUtilizationPercent != null) {
				return coreUtilizationPercent / 100;
			}
		} catch (IOException e) {
			logger.v("Problem reading utilization for core(%s): %s",
					cpuCoreName, e.getMessage());
		}
		return 0;
	}


}
