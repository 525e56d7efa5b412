/*
 * Chooses which prediction models to rebuild when an event occurs. Nothing is built unless an app
 * listed in the KNOWN_CONSIA_CLIENT_APPS property is installed. Otherwise each type in the given
 * set is picked when its last build time, kept in the key-value store under a per-type key, is
 * older than the rebuild interval. That interval is one hour, or four hours once four days have
 * passed since SBG_2_2_INSTALL_DATE. Picking a type stamps its build time at once.
 */
package com.solmero.consia.client.services;

import android.content.pm.PackageManager;

import com.google.common.base.Strings;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Decides which models should be built on an event, depending on how long ago each was last built.
 * 
 */
public class FrequentlyBuiltsModelsScheduler {
	private static final String KNOWN_CONSIA_CLIENT_APPS = "KNOWN_CONSIA_CLIENT_APPS";
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Caches the installed-client check for the life of the process; null means not yet checked.
	 */
	private static Boolean consiaClientsInstalled;


	public static Set<ClassifierConstants.PredictionType> getModelsToBuildOnEvent(PackageManager packageManager,
																				  KeyValueInterface kv,
																				  PropertyManager propertyManager,
																				  EnumSet<ClassifierConstants.PredictionType> allPredictionGroups) throws PersistenceException {

		
		// if client apps aren't installed return empty model list
		if (!consiaClientsInstalled(packageManager, propertyManager)) {
			return EnumSet.noneOf(ClassifierConstants.PredictionType.class);
		}
		// install time of sbg 2.2
		final long INSTALL_TIME_SBG_2_2_L = kv.getLongValue("SBG_2_2_INSTALL_DATE");
		Set<ClassifierConstants.PredictionType> modelsToCreate = EnumSet.noneOf(ClassifierConstants.PredictionType.class);

		for (ClassifierConstants.PredictionType model : allPredictionGroups) {
			if (shouldBuildModelOnCallEvent(INSTALL_TIME_SBG_2_2_L, getTimeModelLastBuilt(kv, model), model)) {
				modelsToCreate.add(model);
				// The time is stored when the model is chosen rather than after it is built, so a
				// failed build still waits a full interval.
				updateTimeModelLastBuilt(kv, model);
			}
		}
		return modelsToCreate;
	}

	/**
	 * @return true -- if consia related client apps are installed false -- otherwise
	 * 
	 */
	private static boolean consiaClientsInstalled(PackageManager packageManager, PropertyManager propertyManager) {
		// Once set, the answer is reused, so an app installed or removed later goes unnoticed
		// until the process restarts.
		if (consiaClientsInstalled == null) {
			consiaClientsInstalled = false;
			String partnerAppsStr = propertyManager.getStringProperty(KNOWN_CONSIA_CLIENT_APPS);
			if (!Strings.isNullOrEmpty(partnerAppsStr)) {
				// Entries are split on commas without trimming, so a list like "a, b" looks up a
				// name with a leading space.
				for (String partnerApp : partnerAppsStr.split(",")) {
					if (isPackageInstalled(partnerApp, packageManager)) {
						logger.d("Consia client app(%s) installed", partnerApp);
						consiaClientsInstalled = true;
						break;
					}
				}
			}
		}
		return consiaClientsInstalled;
	}

	private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		boolean installed = false;
		try {
			// An absent package throws NameNotFoundException, which leaves installed false.
			packageManager.getPackageInfo(packagename, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	private static boolean shouldBuildModelOnCallEvent(long INSTALL_TIME_SBG_2_2_L, long lastModelUpdateTime, ClassifierConstants.PredictionType type) {
		// After 4 days build models every 4 hours, otherwise have to build it every hour
		int updateHrsInterval = TimeUnit.DAYS.toMillis(4) + INSTALL_TIME_SBG_2_2_L <= System.currentTimeMillis() ? 4 : 1;
		if ((System.currentTimeMillis() - lastModelUpdateTime) > TimeUnit.HOURS.toMillis(updateHrsInterval)) {
			logger.d("Building model(%s) as it hasn't been build in %d hours. Last built at %s", type, updateHrsInterval, new Date(lastModelUpdateTime));
			return true;
		} else {
			return false;
		}
	}

	private static long getTimeModelLastBuilt(KeyValueInterface kv, ClassifierConstants.PredictionType type) throws PersistenceException {
		// The key is this prefix, an underscore and the enum constant's name.
		return kv.getLongValue("ML_MODEL_BUILDER_LAST_RUN_TIME".concat("_" + type.name()));
	}

	private static void updateTimeModelLastBuilt(KeyValueInterface kv, ClassifierConstants.PredictionType type) throws PersistenceException {
		kv.setValue("ML_MODEL_BUILDER_LAST_RUN_TIME".concat("_" + type.name()), String.valueOf(System.currentTimeMillis()));
	}
}
