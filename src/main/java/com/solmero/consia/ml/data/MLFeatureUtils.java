/*
 * Derives sample and model file names from a prediction type and an optional package name, looks
 * up per-file history and duration settings by name prefix, and deletes a model file that sits
 * beside a feature file. The .qff and .mdl name helpers both extend the name built by
 * getExtensionlessPositiveSamplesFilename.
 */
package com.solmero.consia.ml.data;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.io.File;

/**
 * Utilities for ML.
 */
public class MLFeatureUtils
{
	private static final Logger logger = LoggerFactory.getLogger();

	public static String getPositiveSamplesFilename(ClassifierConstants.PredictionType predictionType, String packageName)
	{
		return getExtensionlessPositiveSamplesFilename(predictionType, packageName) + ".qff";
	}

	public static String getExtensionlessPositiveSamplesFilename(ClassifierConstants.PredictionType predictionType, String packageName)
	{
		String result;

		// A null or empty package gives just the type name; otherwise the two are joined by an
		// underscore, so type name "X" with package "p" gives "X_p", then "X_p.qff" or "X_p.mdl".
		if ((packageName == null) || (packageName.length() == 0))
		{
			result = predictionType.getName();
		}
		else
		{
			result = predictionType.getName() + "_" + packageName;
		}

		return result;
	}

	public static String getAllCasesSamplesFilename()
	{
		return "all.qff";
	}

	public static String getIndividualModelFilename(ClassifierConstants.PredictionType predictionType, String packageName)
	{
		return getExtensionlessPositiveSamplesFilename(predictionType, packageName) + ".mdl";
	}

	/**
	 * Same prefix-to-property mapping as in FeatureFileLoader: the first matching prefix wins, and
	 * the result is -1 when none matches.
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

	public static long getMaxEventDuration(String filename, PropertyManager pp)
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
		else if (filename.startsWith("all"))
		{
			// TODO: what is the correct value???
			maxDuration = pp.getLongProperty("PREDICT_MAX_APP_EVENT_DURATION");
		}
		return maxDuration;
	}

	/**
	 * Derives the model path by swapping the samples extension for the model extension in the
	 * absolute path; String.replace swaps every occurrence, including any in directory names. If
	 * the properties give ".qff" and ".mdl", "/d/X_p.qff" becomes "/d/X_p.mdl".
	 */
	public static void deleteOldModelFileAsFeatureFileHasNoRecentData(PropertyManager pp, File featureFile)
	{
		String samplesExt = pp.getStringProperty("SAMPLES_FILE_EXTENSION");
		String modelExt = pp.getStringProperty("MODEL_SAVED_FILE_EXTENSION");
		String fn = featureFile.getAbsolutePath().replace(samplesExt, modelExt);
		File modelF = new File(fn);

		if (modelF.exists())
		{
			// A failed delete is only logged as false and nothing is thrown; when no model file
			// exists nothing is deleted or logged.
			boolean res = modelF.delete();
			logger.d("MLFeatureUtils: Attempt to delete model: %s was successful(%b)", modelF.getAbsolutePath(), res);
		}
	}

}
