package com.solmero.consia.ml.data.upgrade;

import com.google.common.base.Joiner;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

/**
 * Represents a feature change. Attribute type determines if feature is discrete or numeric. The default value should be a number if the
 * feature is numeric or one of {'true','false'} for discrete.
 */
public class FeatureChange {

	/**
	 * Separates the fields within one change.
	 */
	private static final String INNER_DELIM = "#";

	public static final String OUTER_DELIM = ";";

	private Change change = Change.ADD;

	private ClassifierConstants.PredictionType modelType;

	private String attributeName;

	private String attributeType;

	private String defaultValue;

	FeatureChange(ClassifierConstants.PredictionType modelType, String attributeName, String attributeType, String defaultValue) {
		this.modelType = modelType;
		this.attributeName = attributeName;
		this.attributeType = attributeType;
		this.defaultValue = defaultValue;
	}

	public Change getChange() {
		return change;
	}

	public ClassifierConstants.PredictionType getModelType() {
		return modelType;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAttributeType() {
		return attributeType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces change#modelType#attributeType#defaultValue, for example
		// "ADD#<model>#numeric#0". Guava's Joiner throws on a null part.
		return Joiner.on(INNER_DELIM).appendTo(sb, change.name(), this.modelType, this.attributeType, this.defaultValue).toString();
	}

	/**
	 * This class only ever sets ADD.
	 */
	enum Change {
		ADD, REMOVE
	}

}
