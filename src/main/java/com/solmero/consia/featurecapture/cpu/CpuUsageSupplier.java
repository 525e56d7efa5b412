/*
 * Turns two successive readings of a stat file into per-core usage fractions.
 * CpuUsageByCoreSupplier reads the leading lines that start with "cpu", keys them by their first
 * column and compares each with the previous reading it keeps. The memoizer reuses a result for
 * one second, so cores queried within that second share one read and the stored sample advances
 * only once. get returns the aggregate "cpu" entry and getForSpecificCore a named one; both give
 * null for a missing key.
 */
package com.solmero.consia.featurecapture.cpu;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Returns information about the CPU usage.
 */
class CpuUsageSupplier implements Supplier<CpuUsage> {

	/** Usage returned when no time has passed between two samples. */
	private static final CpuUsage CPU_USAGE_ZERO = new CpuUsage(0, 1, 0);

	/**
	 * Column positions after a line is split on whitespace: index 0 holds the row name, 4 the idle
	 * counter and 5 the iowait counter.
	 */
	private static final int coreNameColumnIndex = 0;
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	private static final int idleColumnIndex = 4;
	
	private static final int iowaitColumnIndex = 5;

	private static final class CpuUsageByCoreSupplier implements Supplier<Map<String, CpuUsage>> {
		private transient Map<String,String[]> usageFieldsByCorePreviousSample;
		private final File cpuStatFile;
		private final int numberCores;

		private CpuUsageByCoreSupplier(final File cpuStatFile, final int numberCores) {
			this.cpuStatFile = cpuStatFile;
			this.numberCores = numberCores;
		}
		/**
		 * On the first call there is no previous sample, so the current one is used as both
		 * samples; every delta is then zero and each core gets CPU_USAGE_ZERO. A read error yields
		 * an empty map and leaves the previous sample unchanged.
		 */
		@Override
		public  Map<String, CpuUsage> get() {
			final ImmutableMap.Builder<String,CpuUsage> usageByCoreBuilder = ImmutableMap.builder();
			ImmutableMap<String, CpuUsage> toReturn;
			Map<String, String[]> usageFieldsByCore;
			try {
				usageFieldsByCore = Files.readLines(
						cpuStatFile,
						Charset.defaultCharset(),
						new UsageFieldsByCoreLineProcessor(numberCores));
				if (usageFieldsByCorePreviousSample == null) {
					usageFieldsByCorePreviousSample = usageFieldsByCore;
				} 
				final Set<String> coreKeys = usageFieldsByCore.keySet();
				for (String coreKey : coreKeys) {
					usageByCoreBuilder.put(
							coreKey, 
							getCurrentCoreUsage(
									usageFieldsByCorePreviousSample, 
									usageFieldsByCore, coreKey));
				}
				usageFieldsByCorePreviousSample = usageFieldsByCore;
				toReturn = usageByCoreBuilder.build();
			} catch (IOException e) {
				logger.e("Problem reading cpu usage from file %s", e, cpuStatFile);
				toReturn = ImmutableMap.of();
			}
			return toReturn;
		}
		
		/**
		 * A core missing from the previous sample is compared with itself and so reports zero
		 * usage. Totals sum every counter after the name column.
		 */
		private CpuUsage getCurrentCoreUsage(
				final Map<String, String[]> usageFieldsByCorePreviousSample,
				final Map<String, String[]> usageFieldsByCoreCurrentSample,
				final String coreKey) {
			final String[] usageFieldsByCorePreviousSample2 = usageFieldsByCorePreviousSample.containsKey(coreKey)
					? usageFieldsByCorePreviousSample.get(coreKey)
					: usageFieldsByCoreCurrentSample.get(coreKey);
			final int totalCpuTimePreviousSample = calcTotalTime(usageFieldsByCorePreviousSample2);
			final long cpuIdleTimePreviousSample = Long.valueOf(usageFieldsByCorePreviousSample2[idleColumnIndex]);
			final long iowaitTimePreviousSample = Long.valueOf(usageFieldsByCorePreviousSample2[iowaitColumnIndex]);
			final String[] usageFieldsByCoreCurrentSample2 = usageFieldsByCoreCurrentSample.get(coreKey);
			final long totalCpuTimeCurrentSample = calcTotalTime(usageFieldsByCoreCurrentSample2);
			final long cpuIdleTimeCurrentSample = Long.valueOf(usageFieldsByCoreCurrentSample2[idleColumnIndex]);
			final long iowaitTimeCurrentSample = Long.valueOf(usageFieldsByCoreCurrentSample2[iowaitColumnIndex]);
			return buildCpuUsage(
					cpuIdleTimePreviousSample, 
					iowaitTimePreviousSample,
					cpuIdleTimeCurrentSample, 
					iowaitTimeCurrentSample,
					totalCpuTimeCurrentSample - totalCpuTimePreviousSample);
		}
		private static int calcTotalTime(
				final String[] coreStats) {
			int sum = 0;
			for (int i = 1; i < coreStats.length; i++) {
				sum += Long.valueOf(coreStats[i]);
			}
			return sum;
		}
		
		/**
		 * With a total delta of 200, an idle delta of 150 and an iowait delta of 10, the result is
		 * usage 0.25, idle 0.75 and iowait 0.05. A total delta of zero or less returns the fixed
		 * zero value instead of dividing.
		 */
		private CpuUsage buildCpuUsage(
				final long previousSampleIdleTime, 
				final long previousSampleIowaitTime,
				final long currentSampleIdleTime, 
				final long currentSampleIowaitTime,
				final float sampleTotalTimeDelta) {
			CpuUsage coreUsage; 
			if (sampleTotalTimeDelta > 0) {
				final long sampleIdleTimeDelta = currentSampleIdleTime - previousSampleIdleTime;
				coreUsage = new CpuUsage(
						(sampleTotalTimeDelta - sampleIdleTimeDelta) / sampleTotalTimeDelta,
						sampleIdleTimeDelta /  sampleTotalTimeDelta,
						(currentSampleIowaitTime - previousSampleIowaitTime) / sampleTotalTimeDelta);
			} else {
				coreUsage = CPU_USAGE_ZERO;
			}
			return coreUsage;
		}
	}

	private final Supplier<Map<String,CpuUsage>> usageByCoreCacheSupplier;
	

	private static final class UsageFieldsByCoreLineProcessor implements LineProcessor<Map<String, String[]>> {
		private transient int currentLineNumber = 1;
		private final int numLinesToRead;
		private final ImmutableMap.Builder<String,String[]> usageFieldsByCoreBuilder;
		
		private UsageFieldsByCoreLineProcessor(final int numberCores) {
			this.numLinesToRead = numberCores + 1;
			this.usageFieldsByCoreBuilder = ImmutableMap.builder();
		}
		
		/**
		 * Stops at the first line not starting with "cpu", or after numberCores + 1 lines: the
		 * aggregate row plus one per core. With 4 cores the counter reaches 5 on the fifth line
		 * and reading ends. A repeated row name makes the ImmutableMap builder throw on build.
		 */
		@Override
		public boolean processLine(final String line) throws IOException {
			if (!line.startsWith("cpu")) {
				return false;
			}
			final String[] usageFieldsCurrentCore = line.split("\\s+");
			usageFieldsByCoreBuilder.put(usageFieldsCurrentCore[coreNameColumnIndex], usageFieldsCurrentCore);
			return currentLineNumber++ < numLinesToRead;
		}

		@Override
		public Map<String, String[]> getResult() {
			return usageFieldsByCoreBuilder.build();
		}
	}

	/**
	 * The per-core supplier is created once here and holds the previous sample, so usage deltas
	 * are meaningful only across calls on the same instance.
	 */
	CpuUsageSupplier(final File cpuStatFile, final int numberCores) {
		usageByCoreCacheSupplier = Suppliers.memoizeWithExpiration(
				new CpuUsageByCoreSupplier(cpuStatFile, numberCores),
				1,
				TimeUnit.SECONDS);
	}
	
	@Override
	public CpuUsage get() {
		final Map<String, CpuUsage> usageByCoreMap = usageByCoreCacheSupplier.get();
		return usageByCoreMap.get("cpu");
	}

	public CpuUsage getForSpecificCore(String cpuCore) {
		final Map<String, CpuUsage> usageByCoreMap = usageByCoreCacheSupplier.get();
		return usageByCoreMap.get(cpuCore);
	}

}
