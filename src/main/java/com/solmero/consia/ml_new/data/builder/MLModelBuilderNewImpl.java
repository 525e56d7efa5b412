/*
 * Builds the prediction models on a thread pool from the feature sample files under the root
 * directory, one job per requested prediction type. buildModels loads the shared all-cases samples
 * once, submits one job per requested type, then shuts the pool down and waits up to five minutes.
 * Each job loads its own samples file, may merge in the all-cases samples, may drop blacklisted or
 * rare classes, and hands an attribute view plus the samples to the classifier builder. Every
 * future gets the same callback, which clears the shared success flag when a job throws. App
 * models get one job per registered feature file whose newest event is recent enough; missing or
 * stale files have their old model deleted instead.
 */
package com.solmero.consia.ml_new.data.builder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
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
import com.solmero.consia.client.predict.cache.ml_new.ProbabilityOfAppUseAtPlaceTable;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.featurecapture.store.FeatureSampleMerger;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.featurecapture.store.FeatureSampleStoreBuilder;
import com.solmero.consia.featurecapture.store.attributes.AttributeStore;
import com.solmero.consia.featurecapture.store.attributes.definition.AttributeDefinitionReader;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.builder.MLModelBuilder;
import com.solmero.consia.ml_new.data.MLFeatureUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Instances keep per-run state in pool and success, which each buildModels call replaces or
 * resets.
 */
public class MLModelBuilderNewImpl implements MLModelBuilder {

	/**
	 * Property name read once in the constructor to size the builder pools.
	 */
	public static final String PREDICT_ML_DATA_MODEL_BUILDER_THREADS = "PREDICT_ML_DATA_MODEL_BUILDER_THREADS";

	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Not final: buildModels assigns a fresh pool each run, and getAppPool creates one only while
	 * this is still null, so a direct app build reuses whatever pool is already set.
	 */
	private ListeningExecutorService pool;
	private final File rootDir;
	private final ManagedAppRegister registeredAppsSupplier;
	private final PropertyManager propertyManager;
	/**
	 * Drives the CPU stopwatches, so the CPU figures in the timing logs come from this ticker
	 * rather than wall-clock time.
	 */
	private final Ticker threadCpuTimeTicker;
	private final ClassifierBuilder classifierBuilder;
	private final ProbabilityOfAppUseAtPlaceTable probabilityTable;
	private final int numBuilderThreads;
	/**
	 * Overall result of a run. buildModels resets it to true, and only the callback's onFailure
	 * sets it to false, on a pool thread. A job that returns false does not clear it.
	 */
	private boolean success = true;

	@Inject
	public MLModelBuilderNewImpl(@Named("RootDir") final File rootDir, final PropertyManager propertyManager, final Ticker threadCpuTimeTicker,
								 final ManagedAppRegister registeredAppsSupplier, final ClassifierBuilder classifierBuilder, ProbabilityOfAppUseAtPlaceTable probabilityTable) {
		this.rootDir = rootDir;
		this.registeredAppsSupplier = registeredAppsSupplier;
		this.propertyManager = propertyManager;
		this.threadCpuTimeTicker = threadCpuTimeTicker;
		this.classifierBuilder = classifierBuilder;
		this.probabilityTable = probabilityTable;
		// Computed once here, so a later change to the property does not resize pools created
		// afterwards.
		this.numBuilderThreads = ModelThreadPool.getThreadsByCoreProperty(PREDICT_ML_DATA_MODEL_BUILDER_THREADS, propertyManager);
	}

	/**
	 * Runs one build cycle and returns success as it stands after the wait. If the five-minute
	 * wait times out or is interrupted, jobs may still be running and can still clear the flag
	 * later. So true means only that no job had failed by the time this returns.
	 */
	@Override
	public boolean buildModels(final Set<PredictionType> predictionType, final long currentTimeMillis) {
		// Although all the model builds could have failed we reset this here for subsequent runs
		success = true;

		Stopwatch stopwatch = new Stopwatch().start();
		FeatureSampleStore allCases = this.loadAllCasesFile();
		// A new pool each run, since this method shuts its pool down at the end and a shut-down
		// executor rejects new work.
		this.pool = ModelThreadPool.createThreadPool(numBuilderThreads);
		submitModelBuildingJobsToThreadPool(currentTimeMillis, predictionType, allCases);
		// shutdown lets submitted jobs finish but accepts no new ones. When APP was requested,
		// buildAppModels has already shut this same pool down, and a second shutdown has no
		// further effect.
		this.pool.shutdown();
		try {
			// awaitTermination returns false when the limit passes first, and the running jobs are
			// not cancelled in that case.
			boolean timedOut = !pool.awaitTermination(5, TimeUnit.MINUTES);
			if (timedOut) {
				logger.w("MLModelBuilder: Model building timed out before completion");
			} else {
				logger.d("MLModelBuilder: Time to build and save all models: %d ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
			}
		} catch (InterruptedException e) {
			logger.w("MLModelBuilder: Interrupted while building non-app models. %s", e.getMessage());
		}
		if (success) {
			logger.d("MLModelBuilderService: Invalidating caches as new models built.");
		}
		return success;
	}

	/**
	 * Loads the all-cases samples file from rootDir, passing the earliest allowed start time for
	 * PredictionType.ALL to the loader. On IOException it logs and returns null, and callers pass
	 * that null on to their merge steps as is.
	 */
	public FeatureSampleStore loadAllCasesFile() {
		// read in samples for all cases
		String AllCasesFilename = MLFeatureUtils.getAllCasesSamplesFilename();
		logger.d("MLModelBuilder: Loading file: %s ", AllCasesFilename);

		File allCases = new File(rootDir, AllCasesFilename);


		// READ IN COMMON FEATURES SAMPLES FILE AS THIS IS NEEDED
		FeatureSampleStore allCasesfeatureSampleStore;
		try {
			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(
					PredictionType.ALL, propertyManager);
			allCasesfeatureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(allCases, Charset.defaultCharset()),
					startTimeMillis);
		} catch (IOException e) {
			logger.e("", e);
			allCasesfeatureSampleStore = null;
		}
		return allCasesfeatureSampleStore;
	}

	/**
	 * Builds the PHONEON model on the calling thread, which is a pool thread when reached through
	 * buildPhoneOnModel. Returns false when the samples file is missing or anything throws.
	 * Otherwise it returns true, even when the merged store has no records and no classifier is
	 * built. The attribute definitions are read from the phone samples file itself.
	 */
	@VisibleForTesting
	public Boolean buildPhoneModel(final FeatureSampleStore allCasesfeatureSampleStore, final long currentTimeMillis) {
		try {
			Stopwatch stopwatchCpu = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch stopwatch = new Stopwatch().start();
			String phoneOnFilename = MLFeatureUtils.getPositiveSamplesFilename(
					PredictionType.PHONEON, "");
			File phoneOn = new File(rootDir, phoneOnFilename);
			if (!phoneOn.exists()) {
				logger.d("MLModelBuilder: Phone feature file doesn't exist at: %s", phoneOn.getAbsolutePath());
				return false;
			}

			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(
					PredictionType.PHONEON, propertyManager);

			FeatureSampleStore phoneOnFeatureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(phoneOn, Charset.defaultCharset()),
					startTimeMillis);
			logger.d("MLModelBuilder: Loading file: %s", phoneOn.getName());

			this.propertyManager.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
			// The record count check below is made on the merged store, not on the phone samples
			// alone.
			phoneOnFeatureSampleStore = FeatureSampleMerger.merge(phoneOnFeatureSampleStore, allCasesfeatureSampleStore);
			AttributeStore phoneOnAttributeStore = AttributeDefinitionReader.buildAttributeStoreFromFileDefinition(
					Files.asCharSource(phoneOn, Charset.defaultCharset()));


			// These names are passed to filteredView, so the classifier gets a filtered view of
			// the attribute store instead of the full definition.
			List<String> appAttributesToKeep = ImmutableList.of("time_minute_of_day",
					"time_period_of_day", "battery_level",
					"last_app_used");


			if (phoneOnFeatureSampleStore.getNumRecords() > 0) {
				// The model name is the file name with ".qff" removed, e.g. "x.qff" becomes "x".
				// String.replace removes every occurrence, not only a trailing one.
				String modelName = phoneOn.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(
						phoneOnAttributeStore.filteredView(appAttributesToKeep), rootDir, phoneOnFeatureSampleStore,
						modelName, PredictionType.PHONEON, null);
			}
			logger.d("MLModelBuilder: Time to build Phone On model: %d ms(%dms CPU)", stopwatch.elapsed(TimeUnit.MILLISECONDS), stopwatchCpu.elapsed(TimeUnit.MILLISECONDS));

		} catch (Exception e) {
			logger.w("MLModelBuilder: exception building phoneOn model file: %s", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Builds every registered app model, reading the sample suffix and last-positive flag from
	 * properties. Always returns true, so individual failures show only in the logs and, for
	 * thrown errors, in success. The logged CPU time is summed over all app jobs: three jobs of
	 * 400 ms CPU on three threads log 1200 ms CPU for about 400 ms elapsed.
	 */
	@VisibleForTesting
	public Boolean buildAppModels(final FeatureSampleStore allCasesfeatureSampleStore, final long currentTimeMillis) {
		Stopwatch stopwatch = new Stopwatch().start();
		Long cpuTime = buildAppModels(allCasesfeatureSampleStore,
				propertyManager.getStringProperty("SAMPLES_FILE_EXTENSION"),
				propertyManager.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE"), registeredAppsSupplier.getFeatureFiles(),
				currentTimeMillis);
		logger.d("MLModelBuilder: Time to build App models: %d ms(%dms CPU)", stopwatch.elapsed(TimeUnit.MILLISECONDS), cpuTime);
		return true;
	}


	/**
	 * Rebuilds one app's model synchronously on the caller's thread. okToBuildApp runs first, so a
	 * stale or missing feature file returns false and its old model is deleted. The all-cases file
	 * is reloaded on every call because no store is kept between calls. An IOException while
	 * building is logged and becomes false; other exceptions propagate to the caller.
	 */
	@Override
	public Boolean buildAppModel(String appName, long currentTimeMillis) {
		File appFeatureFile = this.registeredAppsSupplier.getFeatureFileForApp(appName);
		// This local shadows the field, so a single-app build never changes the run-level success
		// flag.
		Boolean success;
		if (!this.okToBuildApp(appFeatureFile, currentTimeMillis)) {
			return false;
		} else {
			boolean useTimeSinceLastUse = propertyManager.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");
			String featureSuffix = propertyManager.getStringProperty("SAMPLES_FILE_EXTENSION");

			// READ IN COMMON FEATURES SAMPLES FILE AS THIS IS NEEDED
			FeatureSampleStore allCasesfeatureSampleStore = this.loadAllCasesFile();
			try {
				success = buildModelForApp(allCasesfeatureSampleStore, featureSuffix
						, useTimeSinceLastUse, appFeatureFile, currentTimeMillis);
				if (success) {
					logger.d("MLModelBuilderService: Invalidating cache for app(%s) as new models built.", appName);
				}
			} catch (IOException e) {
				logger.d("MLModelBuilderService: Problem building model for app(%s)", e, appName);
				success = false;
			}

		}
		return success;
	}

	/**
	 * Loads one app's samples and trains its model. The file is looked up in rootDir by name only,
	 * so the directory part of appFeatureFile is not used. Returns false when that file is missing
	 * or has no records. Once records are found it returns true, even if the merged store is empty
	 * and no classifier is built. IO errors propagate to the caller.
	 */
	private Boolean buildModelForApp(final FeatureSampleStore allCasesfeatureSampleStore, final String featureSuffix, boolean useTimeSinceLastUse,
									 final File appFeatureFile, final long currentTimeMillis) throws IOException {
		logger.d("MLModelBuilder: Loading file: %s", appFeatureFile.getName());
		File appFile = new File(rootDir, appFeatureFile.getName());

		if (!appFile.exists()) {
			logger.d("MLModelBuilder: App feature file doesn't exist at: %s", appFile.getAbsolutePath());
			return false;
		} else {

			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(PredictionType.APP, propertyManager);

			// read in the app's feature file
			FeatureSampleStore appFeatureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(appFile, Charset.defaultCharset()),
					startTimeMillis);

			// Checked before merging, so an app with no samples of its own gets no model even if
			// the all-cases store has records.
			if (appFeatureSampleStore.getNumRecords() == 0) {
				logger.d("MLModelBuilder: App feature file(%s) doesn't contain any positive data records.", appFile.getAbsolutePath());
				return false;
			} else {

				AttributeStore appAttributeStore = AttributeDefinitionReader.buildAttributeStoreFromFileDefinition(
						Files.asCharSource(appFile, Charset.defaultCharset()));
				// Apps use mergeAppData rather than merge. The result replaces the app store, and
				// the count below is taken on it.
				appFeatureSampleStore = FeatureSampleMerger.mergeAppData(appFeatureSampleStore, allCasesfeatureSampleStore);

				List<String> appAttributesToKeep = ImmutableList.of("time_minute_of_day", "time_period_of_day"
						, "battery_level", "second_last_app_used"
						, "mins_since_second_last_app_used");

				if (appFeatureSampleStore.getNumRecords() > 0) {
					// The SAMPLES_FILE_EXTENSION value is stripped to give the model name; as with
					// any String.replace, every occurrence is removed.
					String modelName = appFeatureFile.getName().replace(featureSuffix, "");
					classifierBuilder.buildClassifier(
							appAttributeStore.filteredView(appAttributesToKeep), rootDir, appFeatureSampleStore,
							modelName, PredictionType.APP, null);
				}
			}
			return true;
		}
	}

	/**
	 * Submits one job per feature file that passes okToBuildApp, then shuts the pool down and
	 * waits up to five minutes. The pool comes from getAppPool, so during buildModels these jobs
	 * share the run's pool, and this shutdown also ends that pool's intake of new jobs. Returns
	 * the CPU milliseconds summed across finished jobs; after a timeout, jobs still running have
	 * not added theirs yet.
	 */
	private Long buildAppModels(final FeatureSampleStore allCasesfeatureSampleStore, final String featureSuffix, final boolean useTimeSinceLastUse,
								final Set<File> appFeatureFiles, final long currentTimeMillis) {
		ListeningExecutorService pool = getAppPool();
		// Atomic because several pool threads add to it concurrently.
		final AtomicLong cpuTime = new AtomicLong();
		for (final File appFeatureFile : appFeatureFiles) {
			// The freshness check runs on the submitting thread, so stale files are skipped, and
			// their old models deleted, before any job is queued.
			if (!this.okToBuildApp(appFeatureFile, currentTimeMillis)) {
				//do nothing
			} else {
				ListenableFuture<Boolean> future
						= pool.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// Started inside the job so the CPU ticker measures the pool thread that
						// does the work.
						Stopwatch stopwatchCpu = new Stopwatch(threadCpuTimeTicker).start();
						Boolean success = buildModelForApp(allCasesfeatureSampleStore, featureSuffix, useTimeSinceLastUse, appFeatureFile, currentTimeMillis);
						cpuTime.addAndGet(stopwatchCpu.elapsed(TimeUnit.MILLISECONDS));
						return success;
					}

				});
				// An IOException thrown by buildModelForApp reaches onFailure and clears success,
				// while a false result is only logged.
				Futures.addCallback(future, callback);
			}
		}
		pool.shutdown();
		try {
			// Blocks the caller until every job on the pool has finished, including non-app jobs
			// that buildModels submitted earlier.
			boolean timedOut = !pool.awaitTermination(5, TimeUnit.MINUTES);
			if (timedOut) {
				logger.w("MLModelBuilder: App model building timed out before completion");
			} else {
				logger.d("MLModelBuilder: App model building complete");
			}
		} catch (InterruptedException e) {
			logger.w("MLModelBuilder: Interrupted while building app models. %s", e.getMessage());
		}
		return cpuTime.get();
	}


	/**
	 * Shared by every submitted job. Most build methods catch Exception and return false, so
	 * onFailure is reached mainly by exceptions that escape a callable. Examples are an
	 * IOException from buildModelForApp, or an error in the contacts or most-likely-apps steps
	 * outside buildModel.
	 */
	private final FutureCallback<Boolean> callback = new FutureCallback<Boolean>() {
		@Override
		public void onSuccess(Boolean result) {
			if (result) {
				logger.v("MLModelBuilder: Built model successfully");
			} else {
				logger.w("MLModelBuilder: Model not built");
			}
		}

		@Override
		public void onFailure(Throwable t) {
			logger.w("MLModelBuilder: Problem while building models. %s", t.getMessage());
			// Runs on a pool thread and only ever writes false, so a single failure marks the
			// whole run failed.
			success = false;
		}
	};

	/**
	 * Decides whether an app's feature file is fresh enough to train on. The file is rejected, and
	 * its old model deleted, when it is missing, has no event time above zero, or its newest event
	 * is more than PREDICT_ONLY_BUILD_APP_MODELS_WITH_USAGE_IN_LAST_X_DAYS days before
	 * currentTimeMillis. With the property at 14, a newest event 3 days old passes; one 20 days
	 * old logs 20 and deletes the model.
	 */
	private boolean okToBuildApp(final File appFeatureFile, final long currentTimeMillis) {
		if (!appFeatureFile.exists()) {
			logger.d("MLModelBuilder: Feature file does not exist: %s", appFeatureFile.getAbsolutePath());
			MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(this.propertyManager, appFeatureFile);
			return false;
		}
		Optional<Long> mostRecentEventTime = getTimeOfMostRecentEventInFile(appFeatureFile);
		if (mostRecentEventTime.isPresent()) {
			long maxTimeSinceAppLastUsed = propertyManager.getLongProperty("PREDICT_ONLY_BUILD_APP_MODELS_WITH_USAGE_IN_LAST_X_DAYS");
			long timeDiff = currentTimeMillis - mostRecentEventTime.get();
			// The comparison is inclusive, so an event exactly at the limit still qualifies. A
			// future event time gives a negative timeDiff and also qualifies.
			if (timeDiff <= TimeUnit.DAYS.toMillis(maxTimeSinceAppLastUsed)) {
				return true;
			} else {
				logger.d("MLModelBuilder: Data too old(%d days) in feature file: %s, not building new model. ", TimeUnit.MILLISECONDS.toDays(timeDiff), appFeatureFile.getName());
			}
		} else {
			logger.d("MLModelBuilder: Could not find most recent event time in feature file: %s", appFeatureFile.getAbsolutePath());
		}
		MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(this.propertyManager, appFeatureFile);
		return false;
	}


	/**
	 * Returns absent both when reading fails and when no event line was found, so callers cannot
	 * tell the two cases apart.
	 */
	private static Optional<Long> getTimeOfMostRecentEventInFile(final File file) {
		Optional<Long> mostRecentEventTime;
		try {
			// a fresh processor per file so that earlier files don't affect the result
			mostRecentEventTime = Files.readLines(file, Charset.defaultCharset(), new MostRecentEventProcessor());
		} catch (IOException e) {
			logger.w("Problem checking for most recent event in file %s, %s", file.getAbsolutePath(), e.getMessage());
			mostRecentEventTime = Optional.absent();
		}
		return mostRecentEventTime;
	}

	/**
	 * Scans a samples file line by line for the largest start time. Lines starting with "@" are
	 * skipped, as are lines without a comma. For every other line, the first comma-separated field
	 * is parsed as a long. Lines beginning "1000,…" and "3000,…" give a result of 3000.
	 */
	private static final class MostRecentEventProcessor implements LineProcessor<Optional<Long>> {
		/**
		 * Starts at 0, so only positive times are ever recorded, and 0 doubles as "nothing found".
		 */
		private long mostRecentEvent;

		@Override
		public boolean processLine(String line) throws IOException {
			if (!line.startsWith("@") && line.contains(",")) {
				String[] splits = line.split(",");
				long startTime = Long.parseLong(splits[0]);
				if (startTime > mostRecentEvent) {
					this.mostRecentEvent = startTime;
				}
			}
			// Always true, so Files.readLines goes on to the end of the file.
			return true;
		}

		@Override
		public Optional<Long> getResult() {
			return this.mostRecentEvent > 0 ? Optional.of(this.mostRecentEvent) : Optional.<Long>absent();
		}
	}

	/**
	 * Returns the current pool, creating one only when none has been assigned yet, as when
	 * buildAppModels is called directly before any buildModels run.
	 */
	private ListeningExecutorService getAppPool() {

		if (this.pool == null) {
			this.pool = ModelThreadPool.createThreadPool(numBuilderThreads);
		}
		return this.pool;
	}

	/**
	 * Trains a model from an already prepared store, reading attribute definitions from modelFile
	 * and naming the model after it minus ".qff". Returns false for a store with zero records or
	 * on any exception. A null store makes getNumRecords throw inside the try, so that case also
	 * returns false.
	 */
	private Boolean buildModel(PredictionType predictionType, FeatureSampleStore featureSampleStore,
							   Iterable<String> attributesToRemove, File modelFile) {
		try {
			Stopwatch stopwatchCpu = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch stopwatch = new Stopwatch().start();
			if (featureSampleStore.getNumRecords() <= 0) {
				return false;
			} else {
				AttributeStore attributeStore = AttributeDefinitionReader.buildAttributeStoreFromFileDefinition
						(Files.asCharSource(modelFile, Charset.defaultCharset()));
				String modelName = modelFile.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(
						attributeStore.filteredView(attributesToRemove), rootDir, featureSampleStore,
						modelName, predictionType, null);
				logger.d("MLModelBuilder: Time to build model(%s): %d ms(%dms CPU)", predictionType, stopwatch.elapsed(TimeUnit.MILLISECONDS), stopwatchCpu.elapsed(TimeUnit.MILLISECONDS));
			}
		} catch (Exception e) {
			logger.w("MLModelBuilder: error building model(%s).", predictionType);
			return false;
		}
		return true;
	}

	/**
	 * Loads the samples file for predictionType from rootDir and trains on it with the given
	 * attribute names. A missing or unreadable file gives a null store, which the private overload
	 * turns into false.
	 */
	@VisibleForTesting
	public Boolean buildModel(PredictionType predictionType, Iterable<String> attributesToRemove, long currentTimeMillis) {
		String samplesFilename = MLFeatureUtils.getPositiveSamplesFilename(predictionType, "");
		File featureModelFile = new File(rootDir, samplesFilename);
		FeatureSampleStore featureSampleStore = readFeatureSampleStore(predictionType, featureModelFile, currentTimeMillis);
		return buildModel(predictionType, featureSampleStore, attributesToRemove, featureModelFile);
	}

	/**
	 * Returns null rather than throwing when the file is missing or loading fails. Callers check
	 * for null before using the store, as the contacts and most-likely-apps jobs do.
	 */
	private FeatureSampleStore readFeatureSampleStore(PredictionType predictionType, File featureModelFile, long currentTimeMillis) {
		FeatureSampleStore featureSampleStore = null;
		try {
			if (!featureModelFile.exists()) {
				logger.d("MLModelBuilder: Feature file doesn't exist for model(%s) at: %s", predictionType, featureModelFile.getAbsolutePath());
				return featureSampleStore;
			}
			logger.d("PredictService: Loading file: %s ", featureModelFile.getName());
			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(predictionType, propertyManager);
			featureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(featureModelFile, Charset.defaultCharset()),
					startTimeMillis);
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception reading feature file (%s): %s", predictionType, e.getMessage());
		}
		return featureSampleStore;
	}

	/**
	 * Builds the PLACEMOVE model after merging the all-cases samples into the place-move samples.
	 * Unlike the other builders, it passes the full attribute store with no filteredView. Returns
	 * false when the file is missing or on any exception; otherwise true, even with no records.
	 */
	@VisibleForTesting
	public Boolean buildPlaceMoveModel(final FeatureSampleStore allCasesfeatureSampleStore, final long currentTimeMillis) {
		try {
			Stopwatch stopwatchCpu = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch stopwatch = new Stopwatch().start();
			String placeMoveFilename = MLFeatureUtils.getPositiveSamplesFilename(PredictionType.PLACEMOVE, "");
			File placeMove = new File(rootDir, placeMoveFilename);
			if (!placeMove.exists()) {
				logger.d("MLModelBuilder: Place Move feature file doesn't exist at: %s", placeMove.getAbsolutePath());
				return false;
			}

			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(
					PredictionType.PLACEMOVE, propertyManager);

			FeatureSampleStore placeMoveFeatureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(placeMove, Charset.defaultCharset()),
					startTimeMillis);

			placeMoveFeatureSampleStore = FeatureSampleMerger.merge(placeMoveFeatureSampleStore, allCasesfeatureSampleStore);
			// Attribute definitions are read only when there is data to train on.
			if (placeMoveFeatureSampleStore.getNumRecords() > 0) {
				AttributeStore placemoveAttributeStore = AttributeDefinitionReader.buildAttributeStoreFromFileDefinition(
						Files.asCharSource(placeMove, Charset.defaultCharset()));
				String modelName = placeMove.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(
						placemoveAttributeStore, rootDir, placeMoveFeatureSampleStore,
						modelName, PredictionType.PLACEMOVE, null);
			}
			logger.d("MLModelBuilder: Time to build Place Move model: %d ms(%dms CPU)", stopwatch.elapsed(TimeUnit.MILLISECONDS), stopwatchCpu.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception builing placeMove model file.%s", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Builds the BATTERYCHARGE model from its own samples only; no all-cases samples are merged
	 * in. Returns false when the file is missing or on any exception, true otherwise.
	 */
	@VisibleForTesting
	public Boolean buildBatteryChargeModel(final long currentTimeMillis) {
		try {
			Stopwatch stopwatchCpu = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch stopwatch = new Stopwatch().start();
			String chargeFilename = MLFeatureUtils.getPositiveSamplesFilename(PredictionType.BATTERYCHARGE, "");
			File charge = new File(rootDir, chargeFilename);
			if (!charge.exists()) {
				logger.d("MLModelBuilder: Charge feature file doesn't exist at: %s", charge.getAbsolutePath());
				return false;
			}
			logger.d("MLModelBuilder: Loading file: %s ", charge.getName());

			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(
					PredictionType.BATTERYCHARGE, propertyManager);
			FeatureSampleStore chargeFeatureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(charge, Charset.defaultCharset()),
					startTimeMillis);
			if (chargeFeatureSampleStore.getNumRecords() > 0) {
				AttributeStore chargeAttributeStore = AttributeDefinitionReader.buildAttributeStoreFromFileDefinition(
						Files.asCharSource(charge, Charset.defaultCharset()));
				String modelName = charge.getName().replace(".qff", "");
				List<String> attributesToKeep = ImmutableList.of("starttime",
						"endtime",
						"tz_offset",
						"time_day_of_week",
						"place_id",
						"battery_percent",
						"mins_since_battery_charge",
						"battery_charge_type");

				classifierBuilder.buildClassifier(
						chargeAttributeStore.filteredView(attributesToKeep), rootDir, chargeFeatureSampleStore,
						modelName, PredictionType.BATTERYCHARGE, null);
			}
			logger.d("MLModelBuilder: Time to build Battery Charge model: %d ms(%dms CPU)", stopwatch.elapsed(TimeUnit.MILLISECONDS), stopwatchCpu.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception building battery charge model file. %s", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Builds the BATTERYDRAIN model and also stores the average discharge rate in the property
	 * DAO. The average is written even when the store is empty. It is also written before the
	 * classifier is built, so it is saved even if training later throws.
	 */
	@VisibleForTesting
	public Boolean buildBatteryDrainModel(final long currentTimeMillis) {
		try {
			Stopwatch stopwatchCpu = new Stopwatch(threadCpuTimeTicker).start();
			Stopwatch stopwatch = new Stopwatch().start();
			String drainFilename = MLFeatureUtils.getPositiveSamplesFilename(PredictionType.BATTERYDRAIN, "");
			File drain = new File(rootDir, drainFilename);
			if (!drain.exists()) {
				logger.d("MLModelBuilder: Drain feature file doesn't exist at: %s", drain.getAbsolutePath());
				return false;
			}
			logger.d("MLModelBuilder: Loading file: %s ", drain.getName());
			long startTimeMillis = MLFeatureUtils.getEarliestAllowedStartTime(
					PredictionType.BATTERYDRAIN, propertyManager);
			FeatureSampleStore drainFeatureSampleStore = FeatureSampleStore.loadFeatureRecordStore(
					Files.asCharSource(drain, Charset.defaultCharset()),
					startTimeMillis);

			double drainRateSum = 0;
			int numSamplesOfDrainRate = 0;
			// Only samples more than 300 minutes (5 * 60) after a charge count toward the average.
			// Samples at 200, 400 and 600 minutes with rates 9, 2 and 4 give (2 + 4) / 2 = 3.
			for (FeatureSample s : drainFeatureSampleStore.getFeatureRecords()) {
				if (s.getAttributeByName("mins_since_battery_charge")
						.getFloatValue() > 5 * 60) {
					drainRateSum += s.getAttributeByName("battery_discharge_rate")
							.getFloatValue();
					++numSamplesOfDrainRate;
				}
			}


			// With no qualifying sample, the previously stored value is read back and written
			// again unchanged, so the division by zero is never reached.
			double avg = numSamplesOfDrainRate > 0 ? drainRateSum / numSamplesOfDrainRate :
					this.getPropertyDao().getDoubleValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE");

			// record average drain rate for use elsewhere
			this.getPropertyDao().setUserValue("PREDICT_ML_BATTERY_AVERAGE_DRAIN_RATE", Double.toString(avg));

			List<String> attributesToKeep = ImmutableList.of("starttime",
					"endtime",
					"tz_offset",
					"place_id",
					"previous_battery_discharge",
					"battery_discharge_estimate",
					"battery_discharge_rate",
					"mins_since_battery_charge");
			AttributeStore drainAttributeStore = AttributeDefinitionReader.buildAttributeStoreFromFileDefinition(
					Files.asCharSource(drain, Charset.defaultCharset()));
			if (drainFeatureSampleStore.getNumRecords() > 0) {
				String modelName = drain.getName().replace(".qff", "");
				classifierBuilder.buildClassifier(
						drainAttributeStore.filteredView(attributesToKeep), rootDir, drainFeatureSampleStore, modelName,
						PredictionType.BATTERYDRAIN, null);
			}
			logger.d("MLModelBuilder: Time to build Battery Drain model: %d ms(%dms CPU)", stopwatch.elapsed(TimeUnit.MILLISECONDS), stopwatchCpu.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.w("MLModelBuilder: exception building battery drain model file. %s", e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public void purgeCache() {
		//do nothing
	}


	/**
	 * Looked up through the database factory on each call; protected so a subclass, such as one in
	 * a test, can override it.
	 */
	@VisibleForTesting
	protected KeyValueInterface getKeyValueDao() {
		return ConsiaDatabaseFactory.getInstance().getDb().getKeyValueDao();
	}

	@VisibleForTesting
	protected PropertyInterface getPropertyDao() {
		return ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao();

	}

	/**
	 * Submits one pool job per requested type and returns once they are queued. The exception is
	 * APP, which is handled last and blocks, because buildAppModels shuts down and waits on this
	 * same pool. A job submitted after that point would be rejected by the executor, so APP has to
	 * stay the final branch. The all-cases store goes only to the phone-on, place move and app
	 * builds.
	 */
	private void submitModelBuildingJobsToThreadPool(final long currentTimeMillis, final Set<PredictionType> predictionTypes,
													 final FeatureSampleStore allCases) {
		//Phone On needs allCases
		if (predictionTypes.contains(PredictionType.PHONEON)) {
			buildPhoneOnModel(currentTimeMillis, allCases);
		}
		//Place, MostLikelyApps and Contacts need no other features
		if (predictionTypes.contains(PredictionType.PLACE)) {
			buildPlaceModel(currentTimeMillis);
		}
		if (predictionTypes.contains(PredictionType.CONTACTS)) {
			buildContactsModel(currentTimeMillis);

		}
		if (predictionTypes.contains(PredictionType.MOST_LIKELY_APPS)) {
			buildMostLikelyAppsModel(currentTimeMillis);
		}
		// Place Move needs allCases
		if (predictionTypes.contains(PredictionType.PLACEMOVE)) {
			buildPlaceMoveModel(currentTimeMillis, allCases);
		}
		if (predictionTypes.contains(PredictionType.BATTERYDRAIN)) {
			// Drain and charge are submitted inline here and read only their own samples files.
			ListenableFuture<Boolean> future
					= this.pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return buildBatteryDrainModel(currentTimeMillis);
				}

			});
			Futures.addCallback(future, callback);
		}
		if (predictionTypes.contains(PredictionType.BATTERYCHARGE)) {
			ListenableFuture<Boolean> future
					= this.pool.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return buildBatteryChargeModel(currentTimeMillis);
				}

			});
			Futures.addCallback(future, callback);
		}
		if (predictionTypes.contains(PredictionType.APP)) {
			buildAppModels(allCases, currentTimeMillis);
		}
	}

	private void buildPlaceMoveModel(final long currentTimeMillis, final FeatureSampleStore allCases) {
		ListenableFuture<Boolean> future
				= this.pool.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return buildPlaceMoveModel(allCases, currentTimeMillis);
			}

		});
		Futures.addCallback(future, callback);
	}

	private void buildPhoneOnModel(final long currentTimeMillis, final FeatureSampleStore allCases) {
		ListenableFuture<Boolean> future
				= this.pool.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return buildPhoneModel(allCases, currentTimeMillis);
			}

		});
		Futures.addCallback(future, callback);
	}


	/**
	 * Queues the PLACE build. buildModel passes these names to filteredView, and the store is used
	 * as loaded, with no merging or class filtering.
	 */
	private void buildPlaceModel(final long currentTimeMillis) {
		ListenableFuture<Boolean> future;
		// builds the place model on the pool
		future = this.pool.submit(new Callable<Boolean>() {
			private final List<String> attributesToRemove = ImmutableList.of("starttime", "endtime",
					"tz_offset", "mins_in_place", "mins_spent_in_last_place", "mins_spent_in_second_last_place", "wifi_radio_on");

			@Override
			public Boolean call() throws Exception {
				return buildModel(PredictionType.PLACE, attributesToRemove, currentTimeMillis);
			}

		});
		Futures.addCallback(future, callback);
	}


	/**
	 * Queues the CONTACTS build. It loads the contacts samples and drops records whose class
	 * matches a blacklisted contact. Once enough days of data exist it also removes rare classes,
	 * then trains. A missing or unreadable file returns false.
	 */
	private void buildContactsModel(final long currentTimeMillis) {
		ListenableFuture<Boolean> future
				= this.pool.submit(new Callable<Boolean>() {
			private final List<String> attributesToRemove = ImmutableList.of("starttime", "endtime",
					"tz_offset", "time_minute_of_day", "time_half_hour_of_day", "mins_since_last_contact", "mins_since_snd_last_contact", "in_contacts");

			@Override
			public Boolean call() throws Exception {
				logger.d("MLModelBuilder: buildContactsModel");
				// read in contacts file
				final PredictionType predictionType = PredictionType.CONTACTS;
				String contactsFileName = MLFeatureUtils.getPositiveSamplesFilename(
						predictionType, "");
				File contactsModelFile = new File(rootDir, contactsFileName);
				FeatureSampleStore contactsFeatureSampleStore = readFeatureSampleStore(predictionType, contactsModelFile, currentTimeMillis);
				if (contactsFeatureSampleStore == null) {
					return false;
				}

				//remove blacklisted contacts from data records.
				String contactsBlackListedString = getPropertyDao().getStringValue("PREDICT_ML_CONTACTS_GLANCE_BLACKLIST");
				if (!Strings.isNullOrEmpty(contactsBlackListedString)) {
					// The Splitter trims and drops empty pieces, so " a, ,b " yields [a, b].
					Iterable<String> values = Splitter.on(",").trimResults().omitEmptyStrings().split(contactsBlackListedString);
					List<String> contacts = Lists.newArrayList(values);
					List<String> contactClasses = Lists.newArrayList();
					for (String contact : contacts) {
						// Each contact is blacklisted under both prefixes: contacts a and b give
						// the classes SMS:a, CALL:a, SMS:b and CALL:b.
						contactClasses.add("SMS" + ":" + contact);
						contactClasses.add("CALL" + ":" + contact);
					}
					contactsFeatureSampleStore = removeRecordsForClasses(contactsFeatureSampleStore, contactClasses);
				}
				// Both thresholds are read from the property DAO, not the PropertyManager, each
				// time the job runs.
				int minDaysBeforeMinUses = getPropertyDao().getIntValue("PREDICT_ML_CONTACTS_MIN_DAYS_BEFORE_MIN_USES");
				int minUses = getPropertyDao().getIntValue("PREDICT_ML_CONTACTS_MIN_USES");

				FeatureSampleStore contactRecordsAboveSaveScore = removeInfrequentClasses(currentTimeMillis, contactsFeatureSampleStore, minDaysBeforeMinUses,
						minUses);
				return buildModel(predictionType, contactRecordsAboveSaveScore, this.attributesToRemove, contactsModelFile);
			}

		});
		Futures.addCallback(future, callback);
	}


	/**
	 * Queues the MOST_LIKELY_APPS build. Blacklisted apps are removed by matching class names to
	 * the listed values directly, with no prefixes, and rare classes are dropped. The same
	 * filtered store then rebuilds the probability table and trains the model, so both see
	 * identical data.
	 */
	private void buildMostLikelyAppsModel(final long currentTimeMillis) {
		ListenableFuture<Boolean> future
				= this.pool.submit(new Callable<Boolean>() {
			private final List<String> attributesToRemove = ImmutableList.of(
					"starttime", "endtime", "tz_offset", "time_minute_of_day",
					"time_half_hour_of_day", "time_period_of_day", "time_day_of_week", "place_wifi"
					, "mins_in_place", "battery_percent", "battery_level", "battery_charging"
					, "mins_since_phone_last_used", "ringer_mode",
					"mins_since_last_app_used", "mins_since_second_last_app_used");

			@Override
			public Boolean call() throws Exception {
				final PredictionType predictionType = PredictionType.MOST_LIKELY_APPS;
				// read in most likely apps file
				String MOST_LIKELY_APPS__FILENAME = MLFeatureUtils.getPositiveSamplesFilename(
						predictionType, "");
				File mostLikelyAppsModelFile = new File(rootDir, MOST_LIKELY_APPS__FILENAME);
				FeatureSampleStore mostLikelyAppsFeatureSampleStore = readFeatureSampleStore(predictionType, mostLikelyAppsModelFile, currentTimeMillis);
				if (mostLikelyAppsFeatureSampleStore == null) {
					return false;
				}

				//blacklist unwanted apps
				String mostlikelyAppsBlackListedString = getPropertyDao().getStringValue("PREDICT_ML_MOST_LIKELY_APPS_GLANCE_BLACKLIST");
				if (!Strings.isNullOrEmpty(mostlikelyAppsBlackListedString)) {
					Iterable<String> values = Splitter.on(",").trimResults().omitEmptyStrings().split(mostlikelyAppsBlackListedString);
					List<String> mostLikelyApps = Lists.newArrayList(values);
					mostLikelyAppsFeatureSampleStore = removeRecordsForClasses(mostLikelyAppsFeatureSampleStore, mostLikelyApps);
				}

				int minDaysBeforeMinUses = getPropertyDao().getIntValue("PREDICT_ML_MOST_LIKELY_APPS_MIN_DAYS_BEFORE_MIN_USES");
				int minUses = getPropertyDao().getIntValue("PREDICT_ML_MOST_LIKELY_APPS_MIN_USES");
				final FeatureSampleStore filteredMostlikelyAppsAboveSaveScore = removeInfrequentClasses(currentTimeMillis,
						mostLikelyAppsFeatureSampleStore, minDaysBeforeMinUses, minUses);
				// Rebuilt before training, so the table is updated even if buildModel then returns
				// false.
				probabilityTable.rebuild(filteredMostlikelyAppsAboveSaveScore);
				return buildModel(predictionType, filteredMostlikelyAppsAboveSaveScore, this.attributesToRemove, mostLikelyAppsModelFile);
			}

		});
		Futures.addCallback(future, callback);
	}

	/**
	 * Applies the minimum-uses filter only once the data spans at least minDaysBeforeMinUses days.
	 * The span runs from the starttime of the first record in iteration order to
	 * currentTimeMillis. Days are rounded down, so 10.5 days of data counts as 10, and with
	 * minDaysBeforeMinUses at 11 the store is returned unchanged. An empty store is returned as
	 * is.
	 */
	private static FeatureSampleStore removeInfrequentClasses(long currentTimeMillis, FeatureSampleStore mostLikelyAppsFeatureSampleStore, int minDaysBeforeMinUses, int minUses) {
		//Remove those classes that dont meet our requirements
		if (mostLikelyAppsFeatureSampleStore.getNumRecords() > 0) {
			// check how long we have data for
			FeatureSample firstRecord = Iterables.getFirst(mostLikelyAppsFeatureSampleStore.getFeatureRecords(), null);
			long firstRecordStartTime = (long) firstRecord.getAttributeByName("starttime").getNumbericValue();
			// 86,400,000 ms per day fits in an int. The subtraction and division are done in long,
			// and the cast to int applies to the whole-day result.
			int daysDataWeHave = (int) ((currentTimeMillis - firstRecordStartTime) / (1000 * 60 * 60 * 24));

			if (daysDataWeHave >= minDaysBeforeMinUses) {
				return removeInfrequentClasses(mostLikelyAppsFeatureSampleStore, minUses);
			}
		}
		return mostLikelyAppsFeatureSampleStore;
	}

	/**
	 * Removes every class with fewer than minUses records: with minUses 3, a class with 2 records
	 * goes and one with 3 stays. A minUses of 0 or less removes nothing.
	 */
	private static FeatureSampleStore removeInfrequentClasses(FeatureSampleStore featureSampleStore, int minUses) {
		List<String> classesToRemove = Lists.newArrayList();
		for (String distinctClass : featureSampleStore.getDistinctClasses()) {
			ImmutableCollection<FeatureSample> recordsByClassifier = featureSampleStore.getRecordsByClassifier(distinctClass);
			if (recordsByClassifier != null && recordsByClassifier.size() < minUses) {
				classesToRemove.add(distinctClass);
			}
		}
		logger.d("DataRecordsUtils removeInfrequentClasses: removing infrequent classes: %s"
				, classesToRemove.toString());
		return removeRecordsForClasses(featureSampleStore, classesToRemove);
	}

	/**
	 * Builds a new store from every record that does not belong to a listed class. Class names
	 * with no records are ignored. Records are matched with List.contains, so equality follows
	 * FeatureSample.equals.
	 */
	private static FeatureSampleStore removeRecordsForClasses(FeatureSampleStore featureSampleStore
			, final List<String> classesToRemove) {
		final List<FeatureSample> recordsToFilter = Lists.newArrayList();
		for (String classToRemove : classesToRemove) {
			ImmutableCollection<FeatureSample> featureSamples = featureSampleStore.getRecordsByClassifier(classToRemove);
			if (null != featureSamples) {
				recordsToFilter.addAll(featureSamples);
			}
		}
		return FeatureSampleStoreBuilder.build(
				Iterables.filter(featureSampleStore.getFeatureRecords(), new Predicate<FeatureSample>() {
					@Override
					public boolean apply(@Nullable FeatureSample input) {
						return !recordsToFilter.contains(input);
					}
				})
		);
	}

}
