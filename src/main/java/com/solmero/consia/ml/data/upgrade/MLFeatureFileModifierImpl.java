/*
 * Brings machine-learning feature files up to version 10. onUpgrade runs every step whose
 * threshold is above the stored version, so the steps build on one another. Steps queue attribute
 * additions and models to rebuild in two builders. Some steps also reset contact capture
 * key-values and delete sample files directly. applyChanges then hands the queued changes to the
 * editor, merges the returned types into the rebuild set, and starts MLModelBuilderService with
 * all types. Both builders are fields that are never cleared, so a second onUpgrade on the same
 * instance carries over the first call's entries.
 */
package com.solmero.consia.ml.data.upgrade;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.services.MLModelBuilderService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.AttributeConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public class MLFeatureFileModifierImpl implements MLFeatureFileModifier {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * The set builder drops duplicates, so MOST_LIKELY_APPS queued by steps 3, 6 and 8 is built
	 * once.
	 */
	private final ImmutableSet.Builder<PredictionType> modelsToBuild = ImmutableSet
			.builder();
	/**
	 * The list keeps duplicates: with oldVersion 3, steps 4 and 10 both queue wifi_radio_on for
	 * PLACE and ALL, giving four changes, two per model.
	 */
	private final ImmutableList.Builder<FeatureChange> changesBuilder = ImmutableList
			.builder();

	private final MLFeatureFileEditor featureFileEditor;

	@Inject
	public MLFeatureFileModifierImpl(MLFeatureFileEditor featureFileEditor) {
		this.featureFileEditor = featureFileEditor;
	}

	private void addAttribute(PredictionType modelType,
			String attributeName, String attributeType, String defaultValue) {
		FeatureChange change = new FeatureChange(modelType, attributeName,
				attributeType, defaultValue);
		changesBuilder.add(change);
	}

	private void addModelToBuild(PredictionType modelType) {
		modelsToBuild.add(modelType);
	}

	@Override
	public void onUpgrade(Context ctx, ConsiaDatabase db, long oldVersion)
			throws PersistenceException, IOException {

		// Independent ifs rather than else-if: oldVersion 7 runs steps 8, 9 and 10.
		if (oldVersion < 2) {
			PredictionType modelType = PredictionType.BATTERYCHARGE;
			String attributeName = "battery_charge_type";
			String attributeType = "discrete";
			String defaultValue = "null";
			addAttribute(modelType, attributeName, attributeType, defaultValue);
		}

		if (oldVersion < 3) {
			PredictionType modelType = PredictionType.MOST_LIKELY_APPS;
			addModelToBuild(modelType);
		}

		if (oldVersion < 4) {
			PredictionType modelType = PredictionType.PLACE;
			String attributeName = "wifi_radio_on";
			String attributeType = "discrete";
			String defaultValue = "false";
			addAttribute(modelType, attributeName, attributeType, defaultValue);

			modelType = PredictionType.ALL;
			addAttribute(modelType, attributeName, attributeType, defaultValue);
		}

		// Capture timestamps go to "-1" and the feature value is emptied, and the contacts
		// positive-samples file is deleted. File.delete reports a missing file by returning false,
		// so the catch only sees runtime exceptions.
		if (oldVersion < 5) {
			// clear contacts model
			// reset persisted timestamps
			db.getKeyValueDao().setValue(
					"LAST_CALL_CAPTURE_TIMESTAMP", "-1");
			db.getKeyValueDao().setValue(
					"LAST_SMS_CAPTURE_TIMESTAMP", "-1");
			db.getKeyValueDao().setValue("ML_SMSCALL_FEATURE",
					"");

			File rootDir = MLPredictUtils.getRootDir();
			String contactsFilename = MLFeatureUtils
					.getPositiveSamplesFilename(ClassifierConstants.PredictionType.CONTACTS,
							"");
					
			File contactsFile = new File(rootDir, contactsFilename);
			try {
				contactsFile.delete();
			} catch (Exception e) {
				logger.e(
						"MLFeatureFileModifier: error removing contacts file %s",
						e.toString());
			}
		}

		if (oldVersion < 6) {
			addModelToBuild(PredictionType.APP);
			addModelToBuild(PredictionType.PHONEON);
			addModelToBuild(PredictionType.MOST_LIKELY_APPS);
		}

		// With oldVersion 4, this reset runs three times (steps 5, 7 and 8); the repeats write the
		// same values.
		if (oldVersion < 7) {
			// set to rebuild (reset) contact model
			db.getKeyValueDao().setValue(
					"LAST_CALL_CAPTURE_TIMESTAMP", "-1");
			db.getKeyValueDao().setValue(
					"LAST_SMS_CAPTURE_TIMESTAMP", "-1");
			db.getKeyValueDao().setValue("ML_SMSCALL_FEATURE",
					"");

			File rootDir = MLPredictUtils.getRootDir();
			String contactsFilename = MLFeatureUtils
					.getPositiveSamplesFilename(PredictionType.CONTACTS, "");
			File contactsFile = new File(rootDir, contactsFilename);
			try {
				contactsFile.delete();
			} catch (Exception e) {
				logger.e(
						"MLFeatureFileModifier: error removing contacts file %s",
						e.toString());
			}
			addModelToBuild(PredictionType.CONTACTS);
		}

		if (oldVersion < 8) {
			// set to rebuild (reset) contacts and most likely apps models
			db.getKeyValueDao().setValue(
					"LAST_CALL_CAPTURE_TIMESTAMP", "-1");
			db.getKeyValueDao().setValue(
					"LAST_SMS_CAPTURE_TIMESTAMP", "-1");
			db.getKeyValueDao().setValue("ML_SMSCALL_FEATURE",
					"");

			File rootDir = MLPredictUtils.getRootDir();
			String contactsFilename = MLFeatureUtils
					.getPositiveSamplesFilename(PredictionType.CONTACTS, "");
			File contactsFile = new File(rootDir, contactsFilename);
			String mostLikelyAppsFilename = MLFeatureUtils
					.getPositiveSamplesFilename(PredictionType.MOST_LIKELY_APPS, "");
			File mostLikelyAppsFile = new File(rootDir, mostLikelyAppsFilename);
			// Extensions come from the property table, not constants.
			String samplesExtension = db.getPropertyDao().getValue(
					"SAMPLES_FILE_EXTENSION");
			String modelExtension = db.getPropertyDao().getValue(
					"MODEL_SAVED_FILE_EXTENSION");
			// saved model file is named like the samples file with the model extension
			File mostLikelyAppsModelFile = new File(mostLikelyAppsFile
					.getAbsolutePath().replaceAll(samplesExtension, modelExtension));
			try {
				if (contactsFile.exists()) {
					contactsFile.delete();
				}
				if (mostLikelyAppsFile.exists()) {
					mostLikelyAppsFile.delete();
				}
				if (mostLikelyAppsModelFile.exists()) {
					mostLikelyAppsModelFile.delete();
				}
			} catch (Exception e) {
				logger.e(
						"MLFeatureFileModifier: error removing contacts and mostLikelyApps files %s",
						e.toString());
			}
			addModelToBuild(PredictionType.CONTACTS);
			addModelToBuild(PredictionType.MOST_LIKELY_APPS);
		}

		if ((oldVersion < 9)) {
			addModelToBuild(PredictionType.CONTACTS);
		}

		if ((oldVersion < 10)) {
			PredictionType modelType = PredictionType.ALL;
			String attributeName = "wifi_radio_on";
			String attributeType = "discrete";
			String defaultValue = "false";
			addAttribute(modelType, attributeName, attributeType,
					defaultValue);

			modelType = PredictionType.PLACE;
			addAttribute(modelType, attributeName, attributeType,
					defaultValue);
		}

		// Steps above only queue work; it is applied here. If an IOException escapes, the version
		// below is not written.
		applyChanges(ctx, oldVersion);
		db.getPropertyDao().setUserValue("ML_QFF_VERSION",
				String.valueOf(10));
	}

	private void applyChanges(Context ctx, long oldVersion) throws IOException {
		// 10 matches the version stored by onUpgrade.
		modifyFeatureFiles(ctx, oldVersion, 10);
		// Must follow modifyFeatureFiles, whose returned types are added to the rebuild set before
		// it is built.
		buildModels(ctx);
	}

	private void modifyFeatureFiles(Context ctx, long oldVersion,
			int latestVersion) throws IOException {
		List<FeatureChange> changes = changesBuilder.build();
		// Both upgrade signals are counted down here only when no attribute changes were queued;
		// the service counts down the feature-files signal again in its finally block.
		if (changes.size() == 0) {
			logger.d("MLFeatureFileModifier: no feature change to sample files; count down feature upgrade signals");
			AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal().countDown();
			AttributeConstants.featureUpgradeSignals.getModelFilesAvailableSignal().countDown();
		} else {
			Set<PredictionType> changedModels = featureFileEditor.change(
					changes, oldVersion, latestVersion);
			// Only types the editor actually changed are rebuilt for this reason.
			modelsToBuild.addAll(changedModels);
		}
	}

	private void buildModels(Context ctx) throws IOException {
		StringBuilder models = new StringBuilder();
		ImmutableSet<PredictionType> builtSet = modelsToBuild.build();
		// With an empty set the builder service is not started.
		if (!builtSet.isEmpty()) {
			logger.d("MLFeatureFileModifier: building models %s", builtSet);
			// Each type's string form joined by ";", for example CONTACTS and MOST_LIKELY_APPS
			// give "CONTACTS;MOST_LIKELY_APPS".
			Joiner.on(";").appendTo(models, builtSet);
			MLModelBuilderService.startService(ctx, models.toString());
		}
	}
}
