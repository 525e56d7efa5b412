/*
 * Wires fixed kernel paths into a reader that produces CpuInfo snapshots, and logs per-core
 * statistics from them. buildAndroid points at the sysfs cpu directory and at the proc files for
 * description, stat and load. It creates one CpuUsageSupplier that every CpuInfo built by this
 * reader shares, so usage deltas carry over between readCpuInfo calls. logCpuActivity builds a
 * fresh reader whose usage supplier has no earlier sample.
 */
package com.solmero.consia.featurecapture.cpu;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.Immutable;

/**
 * Reads information about the CPU.
 */
@Immutable
public class CpuUsageReader {

	private static final Logger logger = LoggerFactory.getLogger();
	
	private final File cpuSystemDirectory;
	private final File cpuDescriptionFile;
	private final File cpuLoadAveragesFile;
	private final CpuUsageSupplier cpuUsageSupplier;
	private final String cpuFrequencyStateFilename;
	private final String cpuUtilizationFilename;
	
	private final int numberCores;
	
	/**
	 * Returns a new instance of {@link CpuUsageReader}.
	 * 
	 * @return a new instance of {@link CpuUsageReader}.
	 */
	public static CpuUsageReader buildAndroid() {
		final File cpuSystemDirectory = new File("/sys/devices/system/cpu/");
		final File cpuDescriptionFile = new File("/proc/cpuinfo");
		final File cpuStatFile = new File("/proc/stat");
		final File cpuLoadAveragesFile = new File("/proc/loadavg");
		final int numberCores = getNumberCores();
		return build(
				cpuSystemDirectory,
				cpuDescriptionFile,
				cpuLoadAveragesFile,
				new CpuUsageSupplier(cpuStatFile, numberCores),
				"/stats/time_in_state",
				"cpu_utilization",
				numberCores);
	}

	/**
	 * Reads the possible-CPU range file and takes its third character as the highest core index,
	 * e.g. "0-7" gives 7 + 1 = 8. Any exception, such as a missing file or a non-digit, is logged
	 * and falls back to the processor count visible to the runtime.
	 */
	public static int getNumberCores() {
		try {
			final File cpuPossibleFile = new File("/sys/devices/system/cpu/possible");
			final String possibleCpus =
					Files.toString(cpuPossibleFile, Charset.defaultCharset());
			final char highestCpu = possibleCpus.charAt(2);
			return Integer.valueOf(String.valueOf(highestCpu)) + 1;
		} catch (Exception e) {
			logger.e("Problem reading total number of CPUs, returning default", e);
		}
		return Runtime.getRuntime().availableProcessors();
	}

	@VisibleForTesting
	static CpuUsageReader build(
			final File cpuSystemDirectory,
			final File cpuDescriptionFile,
			final File cpuLoadAveragesFile,
			final CpuUsageSupplier cpuUsageSupplier,
			final String cpuFrequencyStateFilename,
			final String cpuUtilizationFilename,
			final int numberCores) {

		return new CpuUsageReader(
				cpuSystemDirectory,
				cpuDescriptionFile,
				cpuLoadAveragesFile,
				cpuUsageSupplier,
				cpuFrequencyStateFilename,
				cpuUtilizationFilename,
				numberCores);
	}

	private CpuUsageReader(
			final File cpuSystemDirectory,
			final File cpuDescriptionFile,
			final File cpuLoadAveragesFile,
			final CpuUsageSupplier cpuUsageSupplier,
			final String cpuFrequencyStateFilename,
			final String cpuUtilizationFilename,
			final int numberCores) {
		
		super();
		this.cpuSystemDirectory = cpuSystemDirectory;
		this.cpuDescriptionFile = cpuDescriptionFile;
		this.cpuLoadAveragesFile = cpuLoadAveragesFile;
		this.cpuUsageSupplier = cpuUsageSupplier;
		this.cpuFrequencyStateFilename = cpuFrequencyStateFilename;
		this.cpuUtilizationFilename = cpuUtilizationFilename;
		this.numberCores = numberCores;
	}
	
	/**
	 * Because the reader and its usage supplier are new, the first usage read has no earlier
	 * sample, so each core reports the zero-usage value (usage 0, idle 1). The frequency
	 * increments are measured from the snapshot taken when the cores were built.
	 */
	public static void logCpuActivity() {
		final CpuUsageReader cpuUsageReade = buildAndroid();
		final CpuInfo cpuInfo = cpuUsageReade.readCpuInfo();
		logger.d("CPU load: %s",
				cpuInfo.getCpuLoadAverages());
		printCpuCoreInfo(cpuInfo);
	}
	
	/**
	 * Each call builds new CpuCore objects, so frequency baselines do not carry over between
	 * calls; usage does carry over, through the shared supplier.
	 */
	public CpuInfo readCpuInfo() {
		return CpuInfo.build(
				cpuSystemDirectory,
				cpuDescriptionFile,
				cpuLoadAveragesFile,
				cpuFrequencyStateFilename,
				cpuUtilizationFilename,
				numberCores,
				cpuUsageSupplier);
	}
	
	public static void printCpuCoreInfo(final CpuInfo cpuInfo) {
		final List<CpuCore> cpuCores = cpuInfo.getCpuCores();
		for (CpuCore core: cpuCores) {
			logCoreInfo(core);
		}
	}

	private static void logCoreInfo(final CpuCore core) {
		final Optional<CpuCoreInfo> cpuInfoOptional = core.getCpuInfo();
		if (cpuInfoOptional.isPresent()) {
			logForActiveCore(core, cpuInfoOptional);
		} else {
			logger.d("Core is inactive: %s",
					core.getCpuCoreName());
		}
	}

	/**
	 * Expects a present optional, since get would throw on an absent one; logCoreInfo checks
	 * first. Frequencies are divided by 1000 for the Mhz label, e.g. 1500000 logs as 1500. The
	 * stopwatch times only the frequency read, and only states with time above zero in the
	 * increment are logged.
	 */
	protected static void logForActiveCore(
			final CpuCore core, final Optional<CpuCoreInfo> cpuInfoOptional) {
		final CpuCoreInfo cpuCoreInfo = cpuInfoOptional.get();
		logger.d("Stats for CPU Core: %s", core.getCpuCoreName());
		logger.d("(%s)MinFrequency: %dMhz",
				core.getCpuCoreName(),
				cpuCoreInfo.getMinFrequency() / 1000);
		logger.d("(%s)MaxFrequency: %dMhz",
				core.getCpuCoreName(),
				cpuCoreInfo.getMaxFrequency() / 1000);
		Stopwatch stopwatch = new Stopwatch().start();
		final Optional<ImmutableList<FrequencyState>> frequencyIncrement =
				core.getCurrentCpuCoreFrequencies();
		logger.d("CpuUsageReaderTest: Refreshed frequencies(%s) in: %dms",
				core.getCpuCoreName(),
				stopwatch.elapsed(TimeUnit.MILLISECONDS));

		logger.d("CPU usage: %s", core.getCpuUsage());

		if (frequencyIncrement.isPresent()) {
			for (FrequencyState frequencyState: frequencyIncrement.get()) {
				if (frequencyState.getCpuTimeSpentAtFrequency() > 0) {
					logger.d("(%s)Time spent at frequency(%dMhz): %d",
							core.getCpuCoreName(),
							frequencyState.getCpuFrequencyHertz() / 1000,
							frequencyState.getCpuTimeSpentAtFrequency());
				}
			}
			
		} else {
			logger.d("Core is inactive: %s",
					core.getCpuCoreName());
		}
	}

	/**
	 * Exposed as a plain Supplier whose get returns the aggregate "cpu" row, not a single core.
	 */
	public Supplier<CpuUsage> getCpuUsageSupplier() {
		return cpuUsageSupplier;
	}

}
