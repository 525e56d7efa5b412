/*
 * Reads feature files into DataRecords and loads saved random-forest models from zip files.
 * loadFeaturesFile picks a history window in days and a maximum event duration from properties
 * chosen by the file name's prefix, then hands both with the prediction time to FeatureFileReader.
 * loadDataModelFast opens the model as a zip, deserialises a RandomForest from it and then calls
 * loadProperties, which configures the first present forest from the injected PropertyManager and
 * lets any further forests copy that setup. The instance methods use the injected PropertyManager;
 * the static ones take one as an argument.
 */
package com.solmero.consia.ml.data;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.classifiers.RandomForest;
import com.solmero.consia.ml.data.feature.FeatureFileReader;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Utilities for ML which deal with file Loading.
 */

public class FeatureFileLoader
{
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Injected settings used for building and configuring models; the static loader ignores this
	 * field and uses the one it is passed.
	 */
	private final PropertyManager pp;

	@Inject
	public FeatureFileLoader(PropertyManager pp){
		this.pp = pp;
	}


	/**
	 * Loads feature file with num days the file should go back.
	 */
	public static DataRecords loadFeaturesFile(File file, PropertyManager pp, long predictionEventTimeMillis)
	{
		// log a timer...
		Stopwatch fileTimer = new Stopwatch().start();

		// final return...
		DataRecords result;
		try
		{
			// open file...
			if (!file.exists())
			{
				// A missing file yields an empty set rather than an error, so callers see zero
				// records.
				logger.d("MLFeatureUtils: predict: Feature File doesn't exist at following: %s", file.getAbsolutePath());
				result = new DataRecords();
			}
			else
			{
				// populate days worth of records...
				logger.d("MLFeatureUtils: predict: Reading Feature File: %s", file.getAbsolutePath());
				// Both values are -1 when the name has no known prefix; for example "PhoneOn.qff"
				// gets the PHONEON history days and the screen event duration.
				long days = getNumDaysToGoBack(file.getName(), pp);
				long maxDuration = getMaxEventDuration(file.getName(), pp);
				result = new FeatureFileReader().readData(file, days, predictionEventTimeMillis, maxDuration, true);
				logger.d("MLFeatureUtils: predict: Time to Load features file: %dms", fileTimer.elapsed(TimeUnit.MILLISECONDS));
				logger.d("MLFeatureUtils: predict: Read %d Feature File records: ", result.getNumRecords());
			}
		}
		catch (Exception e)
		{
			// Any failure while reading, including the property lookups above, is logged and
			// rethrown unchecked, so the caller never gets a partial result.
			logger.e("MLFeatureUtils: predict: Failed to loadFeaturesFile. ", e);
			throw new RuntimeException("MLFeatureUtils: predict: Failed to loadFeaturesFile. ", e);
		}
		return result;
	}

	/**
	 * Prefixes are tested in order and the first match wins; "App_" needs the underscore, so a
	 * name like "Apps.qff" gets -1.
	 */
	public static long getNumDaysToGoBack(String filname, PropertyManager pp)
	{
		long days = -1;
		if (filname.startsWith("App_"))
		{
			days = pp.getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_APP");
		}
		else if (filname.startsWith("PhoneOn"))
		{
			days = pp.getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PHONEON");
		}
		else if (filname.startsWith("Place"))
		{
			days = pp.getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_PLACE");
		}
		else if (filname.startsWith("Battery"))
		{
			days = pp.getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_BATTERY");
		}
		else if (filname.startsWith("MostLikely"))
		{
			days = pp.getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_MOST_LIKELY_APPS");
		}
		else if (filname.startsWith("Contacts"))
		{
			days = pp.getLongProperty("PREDICT_ML_NUM_DAYS_HISTORY_TO_GO_BACK_CONTACTS");
		}
		return days;
	}


	/**
	 * Only App_, PhoneOn and MostLikely names get a duration, with App_ and MostLikely sharing the
	 * app setting; any other name, including "all.qff", gets -1, unlike the public version in
	 * MLFeatureUtils.
	 */
	private static long getMaxEventDuration(String filename, PropertyManager pp)
	{
		long maxDuration = -1;
		if (filename.startsWith("App_"))
		{
			maxDuration = pp.getLongProperty("PREDICT_MAX_APP_EVENT_DURATION");
		}
		else if (filename.startsWith("PhoneOn"))
		{
			maxDuration = pp.getLongProperty("PREDICT_MAX_SCREEN_EVENT_DURATION");
		}
		else if (filename.startsWith("MostLikely"))
		{
			maxDuration = pp.getLongProperty("PREDICT_MAX_APP_EVENT_DURATION");
		}
		return maxDuration;
	}



	/**
	 * Returns null both when the model file is absent and when opening, deserialising or
	 * configuring it throws, so callers must handle null; the timing log runs in every case.
	 */
	public Classifier loadDataModelFast(File appdataFolder, String dataModelName, ClassifierConstants.PredictionType type)
	{
		Stopwatch timer = new Stopwatch().start();

		logger.d("MLFeatureUtils: predict: loading data model file: %s", dataModelName);
		// get file.
		File file = new File(appdataFolder, dataModelName);
		Classifier result = null;
		// if already exists...
		try
		{
			if (file.exists())
			{
				// load file...
				ZipFile modelfile = new ZipFile(file, ZipFile.OPEN_READ);
				// The classifier is built as a RandomForest here whatever the CLASSIFIER_TYPE
				// setting that loadProperties checks.
				result = new RandomForest(pp, type, dataModelName);
				result.deserialise(modelfile, type);
				modelfile.close();
				// Wraps the single model in a one-entry map so it takes the base-forest path of
				// loadProperties and loads its settings from the PropertyManager.
				loadProperties(ImmutableMap.of("single", Optional.of(result)), type);
			   	logger.d("MLFeatureUtils: predict: loaded data model file: %s size: %d", file, result.numberOfClasses);
			}
			else
			{
				result = null;
				logger.d("MLFeatureUtils: predict: problem loading data model file: %s doesn't exist.", file.getAbsolutePath());
			}
		}
		catch (Exception exc)
		{
			logger.e("MLFeatureUtils:loadDataModelFast: predict: Error(%s) reading data model from file: %s.", exc, exc.getMessage(), file.getAbsolutePath());
			result = null;
		}
		logger.d("MLFeatureUtils: predict: Time to load data model: %s : %dms", dataModelName, timer.elapsed(TimeUnit.MILLISECONDS));
		return result;
	}

	/**
	 * Does nothing unless CLASSIFIER_TYPE names a random forest, ignoring case. Absent entries are
	 * skipped; the first present classifier becomes the base and loads its properties for the
	 * prediction type, and each later one copies them from the base, so the map's iteration order
	 * decides which forest is the base. Each present value is cast to RandomForest.
	 */
	private void loadProperties(Map<String, Optional<Classifier>> allClassifier, ClassifierConstants.PredictionType type) {
		// if we are using a random forest... load properties into the first forest and share them with the others...
		if(pp.getStringProperty("CLASSIFIER_TYPE").equalsIgnoreCase(ClassifierConstants.ClassifierType.RANDOMFOREST.getName())) {
			RandomForest baseForest = null;
			for (Map.Entry<String, Optional<Classifier>>classifierEntry : allClassifier.entrySet()) {
				Optional<Classifier> classifier = classifierEntry.getValue();
				if(classifier.isPresent() == false) {
					logger.d("loadProperties: No model found for: %s", classifierEntry.getKey());
					continue;
				}
				if (baseForest == null) {
					baseForest = (RandomForest) classifier.get();
					baseForest.loadProperties(type, pp);
					// An empty tree list is only logged; the forest is still used.
					if (baseForest.getTrees().isEmpty()) {
						logger.d("No tree found for classifer: %s", classifier.get());
					}
				} else {
					((RandomForest) classifier.get()).loadPropertiesFromAnotherForest(baseForest);
				}
			}
		}
	}
}
