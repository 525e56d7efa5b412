package com.solmero.consia.ml.classifiers;

import java.util.EnumSet;

/**
 * The kinds of model Consia builds and the classifiers it builds them with.
 */
public class ClassifierConstants {

	/**
	 * A kind of model. Its name prefixes the model's sample (.qff) and model (.mdl) files.
	 */
	public enum PredictionType {
		APP("App", true, false),
		PHONEON("PhoneOn", true, false),
		PLACE("Place", false, false),
		PLACEMOVE("PlaceMove", true, false),
		CONTACTS("Contacts", false, true),
		MOST_LIKELY_APPS("MostLikelyApps", false, true),
		BATTERYCHARGE("BatteryCharge", true, false),
		BATTERYDRAIN("BatteryDrain", false, false),
		BATTERYCHARGEDURATION("BatteryChargeDuration", true, false),
		ALL("all", false, false);

		private final String name;
		private final boolean binaryClassification;
		private final boolean frequentBuilt;

		PredictionType(String name, boolean binaryClassification, boolean frequentBuilt) {
			this.name = name;
			this.binaryClassification = binaryClassification;
			this.frequentBuilt = frequentBuilt;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return 2 for a yes/no model, else 0: the classes come from the data when the model is built
		 */
		public int getClassCount() {
			return binaryClassification ? 2 : 0;
		}

		public boolean isBinaryClassification() {
			return binaryClassification;
		}

		/**
		 * @return true if the model has its own, shorter build interval (ML_MODEL_BUILDER_SERVICE_RUN_INTERVAL_<name>)
		 */
		public boolean isFrequentBuilt() {
			return frequentBuilt;
		}

		public static Iterable<PredictionType> frequentlyBuilt() {
			EnumSet<PredictionType> types = EnumSet.noneOf(PredictionType.class);
			for (PredictionType type : values()) {
				if (type.isFrequentBuilt()) {
					types.add(type);
				}
			}
			return types;
		}
	}

	public enum ClassifierType {
		RANDOMFOREST("RandomForest");

		private final String name;

		ClassifierType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
