/*
 * Builds a one-shot view of the CPU: one CpuCore per core number, plus load averages parsed from
 * the load file at build time. build names the cores cpu0 to cpuN-1 and passes each the same
 * CpuUsageSupplier, so all cores share one usage reading. The load averages are read once per
 * CpuInfo, while toString rereads the description file on every call. A load file that cannot be
 * read or parsed makes build throw.
 */
package com.solmero.consia.featurecapture.cpu;

import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * Information about the CPU, its cores and its load averages.
 */
public class CpuInfo {
	
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Ordered by core number, cpu0 first.
	 */
	private final List<CpuCore> cpuCores;
	private final CpuLoadAverages cpuLoadAverages;
	/**
	 * Kept as a file rather than its contents, so toString shows the contents at call time.
	 */
	private final File cpuDescriptionFile;
	
	/**
	 * Immutable parse of one line of the load file: three averages, then two counts joined by a
	 * slash, then a process id.
	 */
	@Immutable
	public static class CpuLoadAverages {

		/**
		 * Average load on the system over one minute.
		 */
		private final float oneMinuteLoadAverage;

		/**
		 * Average load on the system over five minutes.
		 */
		private final float fiveMinuteLoadAverage;

		/**
		 * Average load on the system over fifteen minutes.
		 */
		private final float fifteenMinuteLoadAverage;

		/**
		 * Instant load on the system.
		 */
		private final int instantLoad;

		/**
		 * Total number of tasks.
		 */
		private final int totalNumberTasks;

		/**
		 * ID of the last created process.
		 */
		private final int lastCreatedProcessId;

		private CpuLoadAverages(
				final float oneMinuteLoadAverage,
				final float fiveMinuteLoadAverage,
				final float fifteenMinuteLoadAverage,
				final int instantLoad, 
				final int totalNumberTasks,
				final int lastCreatedProcessId) {
			super();
			this.oneMinuteLoadAverage = oneMinuteLoadAverage;
			this.fiveMinuteLoadAverage = fiveMinuteLoadAverage;
			this.fifteenMinuteLoadAverage = fifteenMinuteLoadAverage;
			this.instantLoad = instantLoad;
			this.totalNumberTasks = totalNumberTasks;
			this.lastCreatedProcessId = lastCreatedProcessId;
		}

		/**
		 * Splitting on a space or a slash turns a line such as "0.50 0.40 0.30 2/345 6789" into
		 * six tokens: 0.50, 0.40, 0.30, 2, 345 and 6789. Any other token count throws a
		 * RuntimeException, and a non-numeric token throws NumberFormatException from valueOf.
		 */
		private static CpuLoadAverages build(final Reader loadAveragesFile) 
				throws IOException {
			final String loadAveragesStr = CharStreams.toString(loadAveragesFile).trim();
			final String[] splits = loadAveragesStr.split(" |/");
			if (splits.length != 6) {
				throw new RuntimeException(
						"Could not parse load averages file: " +
						loadAveragesStr);
			}
			final float oneMinuteLoadAverage = Float.valueOf(splits[0]);
			final float fiveMinuteLoadAverage = Float.valueOf(splits[1]);
			final float fifteenMinuteLoadAverage = Float.valueOf(splits[2]);
			final int instantLoad = Integer.valueOf(splits[3]);
			final int totalNumberTasks = Integer.valueOf(splits[4]);
			final int lastCreatedProcessId = Integer.valueOf(splits[5]);
			return new CpuLoadAverages(
										oneMinuteLoadAverage,
										fiveMinuteLoadAverage,
										fifteenMinuteLoadAverage,
										instantLoad,
										totalNumberTasks,
										lastCreatedProcessId);
		}

		/**
		 * @return the oneMinuteLoadAverage
		 */
		public float getOneMinuteLoadAverage() {
			return oneMinuteLoadAverage;
		}

		/**
		 * @return the fiveMinuteLoadAverage
		 */
		public float getFiveMinuteLoadAverage() {
			return fiveMinuteLoadAverage;
		}

		/**
		 * @return the fifteenMinuteLoadAverage
		 */
		public float getFifteenMinuteLoadAverage() {
			return fifteenMinuteLoadAverage;
		}

		/**
		 * @return the instantLoad
		 */
		public int getInstantLoad() {
			return instantLoad;
		}

		/**
		 * @return the totalNumberTasks
		 */
		public int getTotalNumberTasks() {
			return totalNumberTasks;
		}

		/**
		 * @return the lastCreatedProcessId
		 */
		public int getLastCreatedProcessId() {
			return lastCreatedProcessId;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("CpuLoadAverages [oneMinuteLoadAverage=")
					.append(oneMinuteLoadAverage)
					.append(", fiveMinuteLoadAverage=")
					.append(fiveMinuteLoadAverage)
					.append(", fifteenMinuteLoadAverage=")
					.append(fifteenMinuteLoadAverage).append(", instantLoad=")
					.append(instantLoad).append(", totalNumberTasks=")
					.append(totalNumberTasks).append(", lastCreatedProcessId=")
					.append(lastCreatedProcessId).append("]");
			return builder.toString();
		}

	}

	/**
	 * CpuCore.getCpuUsage looks its usage up by the name built here, so a name missing from the
	 * supplier's map yields null usage. With numberCores 0 the core list is empty, but the load
	 * averages are still read.
	 */
	static CpuInfo build(
			final File cpuSystemDirectory,
			final File cpuDescriptionFile,
			final File cpuLoadAveragesFile,
			final String cpuFrequencyStateFilename,
			final String utilizationFileName,
			final int numberCores,
			final CpuUsageSupplier cpuUsageSupplier) {
		final ImmutableList.Builder<CpuCore> coresBuilder = ImmutableList.builder();
		for (int coreNumber = 0; coreNumber < numberCores; coreNumber++) {
			final String coreName = "cpu" + coreNumber;
			coresBuilder.add(
					CpuCore.build(
							CoreInfoBuilder.buildAndroid(
									cpuUsageSupplier,
									cpuSystemDirectory,
									cpuFrequencyStateFilename,
									utilizationFileName,
									coreName)));
		}

		// Read after the cores are built; a failure propagates as a RuntimeException and the built
		// cores are discarded.
		final CpuLoadAverages currentLoadAverages =
				readLoadAverages(cpuLoadAveragesFile);

		return new CpuInfo(
				coresBuilder.build(),
				cpuDescriptionFile,
				currentLoadAverages);
	}

	public List<CpuCore> getCpuCores() {
		return cpuCores;
	}
	
	public CpuLoadAverages getCpuLoadAverages() {
		return cpuLoadAverages;
	}
	
	/**
	 * Returns the raw contents of the description file, reread on each call, or an empty string
	 * when it cannot be read.
	 */
	@Override
	public String toString() {
		return readCpuDescription(cpuDescriptionFile);
	}

	/**
	 * Opens the file with the platform default charset, parses it and closes the reader. An I/O
	 * failure is logged and rethrown unchecked, so build never returns a CpuInfo without load
	 * averages.
	 */
	private static CpuLoadAverages readLoadAverages(final File loadAveragesFile) {
		try {
			final Reader loadAveragesReader = Files.newReader(
					loadAveragesFile,
					Charset.defaultCharset());
			final CpuLoadAverages currentCpuloadAverages =
					CpuLoadAverages.build(loadAveragesReader);
			loadAveragesReader.close();
			return currentCpuloadAverages;
		} catch (IOException e) {
			logger.e("Problem reading load averages from file %s", e, loadAveragesFile);
			throw new RuntimeException(
					"Problem reading load averages from file" + loadAveragesFile, e);
		}
	}

	private static String readCpuDescription(final File cpuDescriptionFile) {
		String cpuInfo;
		try {
			cpuInfo = Files.toString(cpuDescriptionFile, Charset.defaultCharset());
		} catch (IOException e) {
			logger.w("Problem reading from file %s", e, cpuDescriptionFile.getAbsolutePath());
			cpuInfo = "";
		}
		
		return cpuInfo;
		
	}

	/**
	 * Stores the list as given; build always passes an ImmutableList.
	 */
	private CpuInfo(
			final List<CpuCore> cpuCores,
			final File cpuDescriptionFile,
			final CpuLoadAverages cpuLoadAverages) {
		super();
		this.cpuCores = cpuCores;
		this.cpuLoadAverages = cpuLoadAverages;
		this.cpuDescriptionFile = cpuDescriptionFile;
	}

}
