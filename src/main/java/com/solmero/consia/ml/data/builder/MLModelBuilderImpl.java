/*
 * Trains and saves one classifier per prediction type from sample files under a root directory,
 * then invalidates cached classifiers for the types it rebuilt. buildModels loads the shared
 * all-cases file once, creates a thread pool, submits one or more jobs per requested type, shuts
 * the pool down and waits up to five minutes. Each job loads its type's samples, for some types
 * merges them with the all-cases records through FeatureDataMerger, strips attributes, and passes
 * the records to ClassifierBuilder under a name taken from the samples file name. Every job's
 * future reports to one shared callback, which clears the success flag when a job throws; that
 * flag sets the return value and decides whether the cache is invalidated. App models can also be
 * built one at a time, gated by how recent the latest event in the app's feature file is.
 */
package com.solmero.consia.ml.data.builder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Ticker;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.client.predict.cache.ml.ModelCacheKey;
import com.solmero.consia.client.predict.cache.ml.ProbabilityOfAppUseAtPlaceTable;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.FeatureFileLoader;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.utils.DataRecordsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Contains methods for building each ML model.
 * Loads samples, merges with all cases and builds classifier.
 */
public class MLModelBuilderImpl implements MLModelBuilder {
	/**
	 * Property key read once in the constructor to size the builder thread pool.
	 */
	public static final String PREDICT_ML_DATA_MODEL_BUILDER_THREADS = "PREDICT_ML_DATA_MODEL_BUILDER_THREADS";
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Directory against which every samples file name is resolved; it is also passed to
	 * ClassifierBuilder as the output location.
	 */
	private final File rootDir;

	/**
	 * Classifiers keyed by prediction type (and app name for app models); keys for rebuilt types
	 * are invalidated so the next get loads the new model.
	 */
	private final LoadingCache<ModelCacheKey, Optional<Classifier>> dataModelCache;

	private final ManagedAppRegister registeredAppsSupplier;
	private final PropertyManager pp;
	/**
	 * Ticker for the Stopwatches whose readings are logged as CPU time next to wall-clock time.
	 */
	private final Ticker threadCpuTimeTicker;
	private final FeatureDataMerger featureDataMerger;

	private final ClassifierBuilder classifierBuilder;

	private final ProbabilityOfAppUseAtPlaceTable probabilityTable;
	/**
	 * Fixed at construction; the same count is used for the pool made by buildModels and the one
	 * made by getAppPool.
	 */
	private final int numBuilderThreads;
	

	/**
	 * Stores the injected collaborators and reads the thread count from
	 * PREDICT_ML_DATA_MODEL_BUILDER_THREADS through ModelThreadPool.
	 */
	@Inject
	public MLModelBuilderImpl(FeatureDataMerger featureDataMerger,
			@Named("RootDir") File rootDir,
			PropertyManager pp,
			Ticker threadCpuTimeTicker,
			ManagedAppRegister registeredAppsSupplier,
			LoadingCache<ModelCacheKey, Optional<Classifier>> dataModelCache,
			ClassifierBuilder classifierBuilder,
			ProbabilityOfAppUseAtPlaceTable probabilityTable) {
		this.rootDir = rootDir;
		this.dataModelCache = dataModelCache;

		this.registeredAppsSupplier = registeredAppsSupplier;

		this.pp = pp;
		this.threadCpuTimeTicker = threadCpuTimeTicker;
		this.featureDataMerger = featureDataMerger;

		this.classifierBuilder = classifierBuilder;

		this.probabilityTable = probabilityTable;
		this.numBuilderThreads = ModelThreadPool.getThreadsByCoreProperty(PREDICT_ML_DATA_MODEL_BUILDER_THREADS, pp);
	}


	/**
	 * Shared by every submitted job; a job that returns false is only logged, and only a thrown
	 * exception reaches onFailure and changes the success field.
	 */
	private final FutureCallback<Boolean> callback = new FutureCallback<Boolean>() {
		@Override
		public void onSuccess(Boolean success) {
			if (success) {
				logger.v("MLModelBuilder: Built model successfully");
			} else {
				logger.w("MLModelBuilder: Model not built");
			}

		}

		@Override
		public void onFailure(Throwable t) {
			logger.w("MLModelBuilder: Problem while building models. %s", t.getMessage());
			// Writes the outer field, not a local, so buildModels sees the failure after the pool
			// finishes.
			success = false;
		}
	};

	/**
	 * Pool shared by buildModels and getAppPool; buildModels replaces it on each call, so app jobs
	 * submitted during buildModels join the same pool.
	 */
	private ListeningExecutorService pool;
	/**
	 * Result of the last buildModels run; reset at its start and cleared by the callback when any
	 * job throws.
	 */
	private boolean success = true;

	@Override
	public boolean buildModels(Set<PredictionType> predictionTypes,
			final long currentTimeMillis) {

		// Reset before any job is submitted, so a failure from an earlier run cannot leak into
		// this result.
		success = true; // Clear flag, so we can see if had problems when building new models.
		Stopwatch sw = new Stopwatch().start();
		// Loaded once and shared read-only by the phone, place-move and app jobs.
		final DataRecords allCases = loadAllCasesFile(currentTimeMillis);
		this.pool = ModelThreadPool.createThreadPool(numBuilderThreads);

		submitModelBuildingJobsToThreadPool(currentTimeMillis,
				predictionTypes, allCases);

		// No more jobs are accepted after this; jobs already queued still run, which is why every
		// submission happens before it.
		pool.shutdown();

		try {
			// This local shadows the field; it only selects the log message, while the return
			// value and the cache invalidation below use the field.
			boolean success = pool.awaitTermination(5, TimeUnit.MINUTES);
			if (!success) {
				logger.w("MLModelBuilder: Model building timed out before completion");
			} else {
				logger.d("MLModelBuilder: Time to build and save all models: %d ms",
						sw.elapsed(TimeUnit.MILLISECONDS));
			}
		} catch (InterruptedException e) {
			logger.w("MLModelBuilder: Interrupted while building non-app models. %s", e.getMessage());
		}

		// Refers to the field: a timeout or an interrupt only logs, so invalidation is skipped
		// only when some job threw.
		if (success) {
			logger.d("MLModelBuilderService: Invalidating caches as new models built.");
			// Only keys whose prediction type was requested are dropped; for example rebuilding
			// PLACE leaves cached APP classifiers in place.
			for (ModelCacheKey key : dataModelCache.asMap().keySet()) {
				if (predictionTypes.contains(key.getPredictType())) {
					dataModelCache.invalidate(key);
				}
			}
		}

		return success;
	}


	/**
	 * Reads the all-cases samples file from rootDir; FeatureFileLoader also receives the
	 * properties and the current time.
	 */
	public DataRecords loadAllCasesFile(long currentTimeMillis) {
		String allCasesFilename = MLFeatureUtils.getAllCasesSamplesFilename();
		logger.d("MLModelBuilder: Loading file: %s ", allCasesFilename);
		return FeatureFileLoader.loadFeaturesFile(new File(rootDir, allCasesFilename), pp , currentTimeMillis);
	}


	/**
	 * Builds the PHONEON model from its positive samples merged with the all-cases records.
	 * Returns false only when the samples file is missing or any step throws; when the merge
	 * yields no records, no classifier is built but the result is still true.
	 */
	@VisibleForTesting
	public Boolean buildPhoneModel(DataRecords allCases, long currentTimeMillis) {
		try {
			Stopwatch threadTimer = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch sw = new Stopwatch().start();
			PredictionType type = PredictionType.PHONEON;

			String phoneFilename = MLFeatureUtils.getPositiveSamplesFilename(type, "");
			File phoneFeaturesFile = new File(rootDir, phoneFilename);
			if (!phoneFeaturesFile.exists()) {
				logger.d("MLModelBuilder: Phone feature file doesn't exist at: %s", phoneFeaturesFile.getAbsolutePath());
				return false; // Can't build a model if no training file.
			}

			logger.d("MLModelBuilder: Loading file: %s", phoneFeaturesFile.getName());
			// Passed to the merger together with true and the current time; its effect lies inside
			// FeatureDataMerger.
			boolean useLastPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");

			DataRecords data = featureDataMerger.getDataViaMerge(phoneFeaturesFile, allCases, useLastPositive, true, currentTimeMillis);
			List<String> attributesToRemove = ImmutableList.of(
					"time_minute_of_day", "time_period_of_day", "battery_level", "last_app_used");
			// Attributes are removed only from a non-empty merge result, just before training.
			if (data.getNumRecords() > 0) {
				for (String attribute : attributesToRemove) {
					data.removeAttribute(attribute);
				}

				// The model name is the samples file name with every ".qff" removed, so the saved
				// model shares the samples file's base name.
				final String modelName = phoneFeaturesFile.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(rootDir, data, modelName, type, null);
			}
			logger.d("MLModelBuilder: Time to build Phone On model: %d ms(%dms CPU)", 
					sw.elapsed(TimeUnit.MILLISECONDS), threadTimer.elapsed(TimeUnit.MILLISECONDS));
			
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception building phoneOn model file: %s", e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Builds models for every registered app feature file in parallel and always returns true;
	 * per-app results only reach the shared callback.
	 */
	@VisibleForTesting
	public Boolean buildAppModels(DataRecords allCases, long currentTimeMillis) {
		Stopwatch sw = new Stopwatch().start();
		String extension = pp.getStringProperty("SAMPLES_FILE_EXTENSION");
		boolean useLastPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
		Set<File> appFiles = registeredAppsSupplier.getFeatureFiles();

		// Returns the CPU milliseconds summed over all app jobs, which can exceed the wall-clock
		// time logged next to it.
		Long cpuTimeTaken = buildAppModels(allCases, extension,
				useLastPositive, appFiles, currentTimeMillis);
		logger.d("MLModelBuilder: Time to build App models: %d ms(%dms CPU)", 
				sw.elapsed(TimeUnit.MILLISECONDS), cpuTimeTaken);
		return true;
	}


	/**
	 * Builds the model for a single named app on the calling thread, without the pool, and
	 * invalidates only that app's cache entry on success.
	 */
	@Override
	public Boolean buildAppModel(String appName, long currentTimeMillis) {
		File appFile = registeredAppsSupplier.getFeatureFileForApp(appName);

		// Applies the same recency gate as the batch path; a file that fails it also has its old
		// model deleted there.
		if (!okToBuildApp(appFile, currentTimeMillis)) {
			return false;
		}

		boolean useLastPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
		String extension = pp.getStringProperty("SAMPLES_FILE_EXTENSION");

		// Loads the all-cases file for this one build instead of reusing a copy from a batch run.
		DataRecords allCases = loadAllCasesFile(currentTimeMillis);
		boolean success = buildModelForApp(allCases, extension, useLastPositive, appFile, currentTimeMillis);
		if (success) {
			logger.d("MLModelBuilderService: Invalidating cache for app(%s) as new models built.", appName);
			dataModelCache.invalidate(ModelCacheKey.of(PredictionType.APP, appName));
		}
		return success;
	}


	/**
	 * Returns false when the samples file is missing or holds no records, and true otherwise,
	 * including when the merge leaves nothing to train on.
	 */
	private Boolean buildModelForApp(DataRecords allCases, String extension, boolean useLastPositive,
			File appFile, long currentTimeMillis) {
		String appFilename = appFile.getName();
		logger.d("MLModelBuilder: Loading file: %s", appFilename);
		// The samples are read from a file with the same name under rootDir, which need not be the
		// exact path okToBuildApp checked.
		File appSamplesFile = new File(rootDir, appFile.getName());
		if (!appSamplesFile.exists()) {
			logger.d("MLModelBuilder: App feature file doesn't exist at: %s", appSamplesFile.getAbsolutePath());
			return false; // Can't build a model if no training file.
		}

		DataRecords appData = FeatureFileLoader.loadFeaturesFile(appSamplesFile, pp, currentTimeMillis);
		if (appData.getNumRecords() == 0) {
			logger.d("MLModelBuilder: App feature file(%s) doesn't contain any positive data records.", appSamplesFile.getAbsolutePath());
			return false;
		}
		DataRecords data = appData;
		// Marks the records as app data before they go to the merger.
		data.setAppData(true); // change to is app data!

		// Uses the merger overload that takes records rather than a file and no current time.
		data = featureDataMerger.getDataViaMerge(data, allCases, useLastPositive, true);

		List<String> attributesToRemove = ImmutableList.of(
				"time_minute_of_day", "time_period_of_day", "battery_level",
				"second_last_app_used", "mins_since_second_last_app_used");
		if (data.getNumRecords() > 0) {
			for (String attribute : attributesToRemove) {
				data.removeAttribute(attribute);
			}

			// Every occurrence of the configured extension is removed from the file name; for
			// example with extension ".s", "maps.s" gives the model name "maps".
			final String modelName = appFilename.replace(extension, "");
			classifierBuilder.buildClassifier(rootDir, data, modelName, PredictionType.APP, null);
		}
		return true;
	}


	/**
	 * Submits one job per app file that passes okToBuildApp, then shuts the pool down and waits up
	 * to five minutes. Called from submitModelBuildingJobsToThreadPool this shuts down the shared
	 * pool, so the APP branch has to be the last submission there.
	 */
	private Long buildAppModels(final DataRecords allCases, final String extension,
			final boolean useLastPositive, Set<File> appFiles, final long currentTimeMillis) {

		ListeningExecutorService pool = getAppPool();
		// Atomic because each app job adds its own CPU time from a different pool thread.
		final AtomicLong totalCpuTimeMillis = new AtomicLong();
		for (final File appFile : appFiles) {
			if (!okToBuildApp(appFile, currentTimeMillis)) {
				continue;
			}
			
			ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Started inside the job so it measures this thread's CPU time, not the
					// submitting thread's.
					Stopwatch sw = new Stopwatch(threadCpuTimeTicker).start();
					Boolean success = buildModelForApp(allCases, extension, useLastPositive, appFile, currentTimeMillis);
					totalCpuTimeMillis.addAndGet(sw.elapsed(TimeUnit.MILLISECONDS));
					return success;
				}
			});

			Futures.addCallback(future, callback);
		}
		// Also waits for any non-app jobs queued earlier in the same pool.
		pool.shutdown();

		try {
			boolean success = pool.awaitTermination(5, TimeUnit.MINUTES);
			if (!success) {
				logger.w("MLModelBuilder: App model building timed out before completion");
			} else {
				logger.d("MLModelBuilder: App model building complete");
			}
		} catch (InterruptedException e) {
			logger.w("MLModelBuilder: Interrupted while building app models. %s", e.getMessage());
		}

		return totalCpuTimeMillis.get();
	}

	/**
	 * Gates a build on the feature file existing and having a recent event; each rejection also
	 * deletes the app's old model file. The window is inclusive: with a 7-day setting, a last
	 * event exactly 7 days old still builds, while one 8 days old deletes the model and skips it.
	 */
	private boolean okToBuildApp(final File appFile, final long currentTimeMillis) {
		if (!appFile.exists()) {
			logger.d("MLModelBuilder: Feature file does not exist: %s", appFile.getAbsolutePath());
			MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(pp, appFile);
			return false;
		}

		// Absent when the file has no positive event time or cannot be read.
		Optional<Long> mostRecentEventTimeInFile = getTimeOfMostRecentEventInFile(appFile);
		if (!mostRecentEventTimeInFile.isPresent()) {
			logger.d("MLModelBuilder: Could not find most recent event time in feature file: %s", appFile.getAbsolutePath());
			MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(pp, appFile);
			return false;
		}

		// App file exists and there is activity, only build if it has usage in the configured number of recent days.
		long numDaysOfRecentAppUsage = pp.getLongProperty("PREDICT_ONLY_BUILD_APP_MODELS_WITH_USAGE_IN_LAST_X_DAYS");
		// A last event in the future gives a negative gap, which passes the check.
		long timeSinceMostRecentEventMillis = currentTimeMillis - mostRecentEventTimeInFile.get();
		if (timeSinceMostRecentEventMillis <= TimeUnit.DAYS.toMillis(numDaysOfRecentAppUsage)) {
			return true;
		} else {
			logger.d("MLModelBuilder: Data too old(%d days) in feature file: %s, not building new model. ",
					TimeUnit.MILLISECONDS.toDays(timeSinceMostRecentEventMillis), appFile.getName());
			MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(pp, appFile);
			return false;
		}
	}

	/**
	 * Scans every line of the file in the platform default charset; an IOException is logged and
	 * treated as no event found.
	 */
	private static Optional<Long> getTimeOfMostRecentEventInFile(File appFile) {
		Optional<Long> result;
		try {
			result = Files.readLines(appFile, Charset.defaultCharset(), new MostRecentEventProcessor());
		} catch (IOException e) {
			logger.w("Problem checking for most recent event in file %s, %s", appFile.getAbsolutePath() , e.getMessage());
			result = Optional.absent();
		}
		return result;
	}

	/**
	 * Creates a pool only when none exists; during buildModels it returns the pool already made
	 * there.
	 */
	private ListeningExecutorService getAppPool() {
		if (this.pool == null) {
			this.pool = ModelThreadPool.createThreadPool(numBuilderThreads);
		}
		return this.pool;
	}

	/**
	 * Tracks the largest leading timestamp across data lines; one instance serves a single file
	 * read.
	 */
	private static final class MostRecentEventProcessor implements LineProcessor<Optional<Long>> {
		private long mostRecentEvent;

		@Override
		public boolean processLine(String line) throws IOException {
			// Lines starting with "@" and lines without a comma are skipped; for other lines the
			// text before the first comma must parse as a long, or NumberFormatException
			// propagates out of readLines.
			if (!line.startsWith("@") && line.contains(",")) {
				final String[] fields = line.split(",");
				final long time = Long.parseLong(fields[0]);
				if (time > mostRecentEvent) {
					mostRecentEvent = time;
				}
			}
			// Always true, so the whole file is read.
			return true;
		}

		@Override
		public Optional<Long> getResult() {
			// Starts at zero, so a file whose times are all zero or negative reports absent; lines
			// "1500,x" and "1200,y" give 1500.
			return mostRecentEvent > 0 ? Optional.of(mostRecentEvent) : Optional.<Long>absent();
		}
	}


	/**
	 * Trains directly on the given records: attributes are removed from that same object, so the
	 * caller's records change. Returns false when there are no records or any step throws.
	 */
	private Boolean buildModel(PredictionType type, DataRecords allCases, Iterable<String> attributesToRemove, File file) { 
		try {
			Stopwatch threadTimer = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch sw = new Stopwatch().start();

			DataRecords data = allCases;
			if (data.getNumRecords() <= 0) {
				return false; // Can't build a model if no positive examples,
			}

			for (String attribute : attributesToRemove) {
				data.removeAttribute(attribute);
			}

			final String modelName = file.getName().replace(".qff", "");
			classifierBuilder.buildClassifier(rootDir, data, modelName, type, null);
			logger.d("MLModelBuilder: Time to build model(%s): %d ms(%dms CPU)",
					type, sw.elapsed(TimeUnit.MILLISECONDS), threadTimer.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.w("MLModelBuilder: error building model(%s).", type);
			return false;
		}
		return true;
	}


	/**
	 * Loads the positive samples file for the given type and trains on it without merging; a
	 * missing or unreadable file yields empty records and therefore false.
	 */
	@VisibleForTesting
	public Boolean buildModel(final PredictionType type,
			Iterable<String> attributesToRemove, long currentTimeMillis) {
		String samplesFileName = MLFeatureUtils.getPositiveSamplesFilename(type, "");
		File samplesFile = new File(rootDir, samplesFileName);
		DataRecords allCases = readDataRecords(type, samplesFile, currentTimeMillis);
		return buildModel(type, allCases, attributesToRemove, samplesFile);
	}


	/**
	 * Never returns null: a missing file or any loading exception gives an empty DataRecords,
	 * which makes buildModel return false.
	 */
	private DataRecords readDataRecords(final PredictionType type,
			File samplesFile, long currentTimeMillis) {
		DataRecords records;
		try {
			if (!samplesFile.exists()) {
				logger.d("MLModelBuilder: Feature file doesn't exist for model(%s) at: %s", type, samplesFile.getAbsolutePath());
				records = new DataRecords();
			} else {
				logger.d("PredictService: Loading file: %s ", samplesFile.getName());
				records = FeatureFileLoader.loadFeaturesFile(samplesFile, pp, currentTimeMillis);
			}
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception reading feature file (%s): %s", type, e.getMessage());
			records = new DataRecords();
		}
		return records;
	}


	/**
	 * Builds the PLACEMOVE model from its samples merged with the all-cases records, keeping every
	 * attribute. Returns false only for a missing samples file or an exception.
	 */
	@VisibleForTesting
	public Boolean buildPlaceMoveModel(DataRecords allCases, long currentTimeMillis) {
		try {
			Stopwatch threadTimer = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch sw = new Stopwatch().start();
			PredictionType type = PredictionType.PLACEMOVE;

			String placeMoveFilename = MLFeatureUtils.getPositiveSamplesFilename(type, "");
			File placeMoveFeaturesFile = new File(rootDir, placeMoveFilename);
			if (!placeMoveFeaturesFile.exists()) {
				logger.d("MLModelBuilder: Place Move feature file doesn't exist at: %s", placeMoveFeaturesFile.getAbsolutePath());
				return false; // Can't build a model if no training file.
			}

			// Passes false where the phone and app builds pass the PREDICT_ML_USE_LAST_POSITIVE
			// property.
			DataRecords data = featureDataMerger.getDataViaMerge(placeMoveFeaturesFile, allCases, false, true, currentTimeMillis);

			if (data.getNumRecords() > 0) {
				final String modelName = placeMoveFeaturesFile.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(rootDir, data, modelName, PredictionType.PLACEMOVE, null);
			}
			logger.d("MLModelBuilder: Time to build Place Move model: %d ms(%dms CPU)", 
					sw.elapsed(TimeUnit.MILLISECONDS), threadTimer.elapsed(TimeUnit.MILLISECONDS));

		} catch (Exception e) {
			logger.w("MLModelBuilder: exception builing placeMove model file.%s", e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Builds the BATTERYCHARGE model from its samples file alone, with no all-cases merge. Returns
	 * false only for a missing file or an exception.
	 */
	@VisibleForTesting
	public Boolean buildBatteryChargeModel(long currentTimeMillis) {
		try {
			Stopwatch threadTimer = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch sw = new Stopwatch().start();
			PredictionType type = PredictionType.BATTERYCHARGE;

			String battChargeFilename = MLFeatureUtils.getPositiveSamplesFilename(type, "");
			File battChargeFeaturesFile = new File(rootDir, battChargeFilename);
			if (!battChargeFeaturesFile.exists()) {
				logger.d("MLModelBuilder: Charge feature file doesn't exist at: %s", battChargeFeaturesFile.getAbsolutePath());
				return false; // Can't build a model if no training file.
			}

			logger.d("MLModelBuilder: Loading file: %s ", battChargeFeaturesFile.getName());
			DataRecords data = FeatureFileLoader.loadFeaturesFile(battChargeFeaturesFile, pp, currentTimeMillis);
			// These removals run before the record count check, unlike the phone and place-move
			// builds.
			data.removeAttribute("starttime");
			data.removeAttribute("endtime");
			data.removeAttribute("tz_offset");
			data.removeAttribute("time_day_of_week");
			data.removeAttribute("place_id");
			data.removeAttribute("battery_percent");
			data.removeAttribute("mins_since_battery_charge");
			data.removeAttribute("battery_charge_type");

			if (data.getNumRecords() > 0) {
				final String modelName = battChargeFeaturesFile.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(rootDir, data, modelName, PredictionType.BATTERYCHARGE, null);
			}
			logger.d("MLModelBuilder: Time to build Battery Charge model: %d ms(%dms CPU)", 
					sw.elapsed(TimeUnit.MILLISECONDS), threadTimer.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception building battery charge model file. %s", e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Builds the BATTERYDRAIN model from its own samples and, as a side step, stores an average
	 * drain rate in the property store. Returns false only for a missing file or an exception.
	 */
	@VisibleForTesting
	public Boolean buildBatteryDrainModel(long currentTimeMillis) {
		try {
			Stopwatch threadTimer = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch sw = new Stopwatch().start();
			PredictionType type = PredictionType.BATTERYDRAIN;

			String battDrainFilename = MLFeatureUtils.getPositiveSamplesFilename(type, "");
			File battDrainFeaturesFile = new File(rootDir, battDrainFilename);
			if (!battDrainFeaturesFile.exists()) {
				logger.d("MLModelBuilder: Drain feature file doesn't exist at: %s", battDrainFeaturesFile.getAbsolutePath());
				return false; // Can't build a model if no training file.
			}

			logger.d("MLModelBuilder: Loading file: %s ", battDrainFeaturesFile.getName());
			DataRecords data = FeatureFileLoader.loadFeaturesFile(battDrainFeaturesFile, pp, currentTimeMillis);

			// Calculate average discharge rate
			double sum = 0;
			int count = 0;
			// Only records whose value at index 15 exceeds 300.0 count, and their index-14 values
			// are averaged; values 400 and 200 at index 15 with 5 and 3 at index 14 give 5.0,
			// since only the first record counts.
			for (DataRecord r : data.getDataRecords()) {
				double timeSincePrevious = r.getDoubleAttributeValue(15);
				if (timeSincePrevious > 300.0) {
					double chargeDrop = r.getDoubleAttributeValue(14);
					sum += chargeDrop;
					count++;
				}
			}

			double avgDischargeRate;
			if (count > 0) {
				avgDischargeRate = sum / count;
			} else {
				// With no qualifying record, the stored value is read and written back unchanged.
				avgDischargeRate = getPropertyDao().getDoubleValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE");
			}
			// Written before training, so the value is stored even if the classifier build later
			// throws.
			getPropertyDao().setUserValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE", Double.toString(avgDischargeRate));

			data.removeAttribute("starttime");
			data.removeAttribute("endtime");
			data.removeAttribute("tz_offset");
			data.removeAttribute("place_id");
			data.removeAttribute("previous_battery_discharge");
			data.removeAttribute("battery_discharge_estimate");
			data.removeAttribute("battery_discharge_rate");
			data.removeAttribute("mins_since_battery_charge");

			if (data.getNumRecords() > 0) {
				final String modelName = battDrainFeaturesFile.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(rootDir, data, modelName, PredictionType.BATTERYDRAIN, null);
			}
			logger.d("MLModelBuilder: Time to build Battery Drain model: %d ms(%dms CPU)", 
					sw.elapsed(TimeUnit.MILLISECONDS), threadTimer.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception building battery drain model file. %s", e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Drops every cached classifier of every prediction type.
	 */
	@Override
	public void purgeCache() {
		dataModelCache.invalidateAll();
	}


	@VisibleForTesting
	protected KeyValueInterface getKeyValueDao() {
		return ConsiaDatabaseFactory.getInstance().getDb().getKeyValueDao();
	}


	/**
	 * Looked up from the database singleton on each call; protected so tests can override it.
	 */
	@VisibleForTesting
	protected PropertyInterface getPropertyDao() {
		return ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao();
	}


	/**
	 * Submits one job per requested type to the current pool; CONTACTS and MOST_LIKELY_APPS go
	 * through helpers that submit to the same pool, and APP runs last because it shuts the pool
	 * down and waits.
	 */
	private void submitModelBuildingJobsToThreadPool(
			final long currentTimeMillis,
			Set<PredictionType> predictionTypes, final DataRecords allCases) {
		if (predictionTypes.contains(PredictionType.PHONEON)) {
			ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return buildPhoneModel(allCases, currentTimeMillis);
				}
			});
			Futures.addCallback(future, callback);

		}

		if (predictionTypes.contains(PredictionType.PLACE)) {
			ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
				// Held in the job instance so the list is fixed when the job is created.
				final List<String> attributesToRemove = ImmutableList.of(
						"starttime", "endtime", "tz_offset",
						"mins_in_place", "mins_spent_in_last_place", "mins_spent_in_second_last_place",
						"wifi_radio_on"
						);

				@Override
				public Boolean call() throws Exception {
					return buildModel(PredictionType.PLACE, attributesToRemove, currentTimeMillis);
				}
			});
			Futures.addCallback(future, callback);
		}

		if (predictionTypes.contains(PredictionType.CONTACTS)) {
			buildContactsModel(currentTimeMillis);
		}

		if (predictionTypes.contains(PredictionType.MOST_LIKELY_APPS)) {
			buildMostLikelyAppsModel(currentTimeMillis);
		}

		if (predictionTypes.contains(PredictionType.PLACEMOVE)) {
			ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return buildPlaceMoveModel(allCases, currentTimeMillis);
				}
			});
			Futures.addCallback(future, callback);
		}

		if (predictionTypes.contains(PredictionType.BATTERYDRAIN)) {
			ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return buildBatteryDrainModel(currentTimeMillis);
				}
			});
			Futures.addCallback(future, callback);
		}

		if (predictionTypes.contains(PredictionType.BATTERYCHARGE)) {
			ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return buildBatteryChargeModel(currentTimeMillis);
				}
			});
			Futures.addCallback(future, callback);
		}

		// Blocks until the app jobs and all earlier jobs in the shared pool finish or five minutes
		// pass.
		if (predictionTypes.contains(PredictionType.APP)) {
			buildAppModels(allCases, currentTimeMillis);
		}
	}


	/**
	 * Submits the CONTACTS job: it loads the samples, drops blacklisted contacts, removes
	 * infrequent classes and trains on what remains.
	 */
	private void buildContactsModel(final long currentTimeMillis) {
		ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
			final List<String> attributesToRemove = ImmutableList.of(
					"starttime", "endtime", "tz_offset",
					"time_minute_of_day", "time_half_hour_of_day",
					"mins_since_last_contact", "mins_since_snd_last_contact",
					"in_contacts"
					);

			@Override
			public Boolean call() throws Exception {
				logger.d("MLModelBuilder: buildContactsModel");
				PredictionType type = PredictionType.CONTACTS;

				String filename = MLFeatureUtils.getPositiveSamplesFilename(type, "");
				File dataFile = new File(rootDir, filename);

				DataRecords data = readDataRecords(type, dataFile, currentTimeMillis);

				// Remove blacklisted contacts
				String blacklistString = getPropertyDao().getStringValue("PREDICT_ML_CONTACTS_GLANCE_BLACKLIST");
				// The blacklist is comma separated with blanks trimmed and empties skipped; "a,
				// b," yields SMS:a, CALL:a, SMS:b and CALL:b as classes to remove.
				if (!Strings.isNullOrEmpty(blacklistString)) {
					List<String> blacklist = Lists.newArrayList(
							Splitter.on(",").trimResults().omitEmptyStrings()
							.split(blacklistString));
					List<String> classesToRemove = Lists.newArrayList();
					for (String blacklistContact : blacklist) {
						classesToRemove.add("SMS:" + blacklistContact);
						classesToRemove.add("CALL:" + blacklistContact);
					}
					data.removeRecordsForClasses(classesToRemove);
				}

				int minDaysInData = getPropertyDao().getIntValue("PREDICT_ML_CONTACTS_MIN_DAYS_BEFORE_MIN_USES");
				int minUses = getPropertyDao().getIntValue("PREDICT_ML_CONTACTS_MIN_USES");
				// Runs after blacklist filtering, so blacklisted records do not count toward the
				// use thresholds.
				DataRecordsUtils.removeInfrequentClasses(currentTimeMillis, data, minDaysInData, minUses);
				return buildModel(type, data, attributesToRemove, dataFile);
			}
		});
		Futures.addCallback(future, callback);
	}


	/**
	 * Submits the MOST_LIKELY_APPS job, which filters classes like the contacts job and also
	 * rebuilds the app-at-place probability table.
	 */
	private void buildMostLikelyAppsModel(final long currentTimeMillis) {
		ListenableFuture<Boolean> future = pool.submit(new Callable<Boolean>() {
			final List<String> attributesToRemove = ImmutableList.of(
					"starttime", "endtime", "tz_offset",
					"time_minute_of_day", "time_half_hour_of_day", "time_period_of_day", "time_day_of_week",
					"place_wifi", "mins_in_place",
					"battery_percent", "battery_level", "battery_charging", "mins_since_phone_last_used",
					"ringer_mode",
					"mins_since_last_app_used", "mins_since_second_last_app_used"
					);

			@Override
			public Boolean call() throws Exception {

				final PredictionType type = PredictionType.MOST_LIKELY_APPS;

				String filename = MLFeatureUtils.getPositiveSamplesFilename(type, "");
				File dataFile = new File(rootDir, filename);

				DataRecords data = readDataRecords(type, dataFile, currentTimeMillis);

				// Remove blacklisted apps
				String blacklistString = getPropertyDao().getStringValue("PREDICT_ML_MOST_LIKELY_APPS_GLANCE_BLACKLIST");
				if (!Strings.isNullOrEmpty(blacklistString)) {
					List<String> blacklist = Lists.newArrayList(
							Splitter.on(",").trimResults().omitEmptyStrings()
							.split(blacklistString));
					// Blacklist entries are used directly as class names, with no prefix.
					data.removeRecordsForClasses(blacklist);
				}

				int minDaysInData = getPropertyDao().getIntValue("PREDICT_ML_MOST_LIKELY_APPS_MIN_DAYS_BEFORE_MIN_USES");
				int minUses = getPropertyDao().getIntValue("PREDICT_ML_MOST_LIKELY_APPS_MIN_USES");
				DataRecordsUtils.removeInfrequentClasses(currentTimeMillis, data, minDaysInData, minUses);
				// Rebuilt before buildModel strips attributes from the same records, so the table
				// is built from every attribute.
				probabilityTable.rebuild(data); // Regenerate probability table
				return buildModel(type, data, attributesToRemove, dataFile);
			}
		});
		Futures.addCallback(future, callback);
	}
	
}
