package com.solmero.consia.ml.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.ml.data.attribute.Attribute;
import com.solmero.consia.ml.data.attribute.AttributeValues;

import java.util.List;
import java.util.Map;

/*
 * A single data record: attribute values plus a class label.
 */
public class DataRecord implements AttributeValues {

	// used for assigning numerical value for original date ASC/DESC sorting back...
	private double numericValueToSortOn;

    // Feature Values...
	private List<Attribute> attributes = Lists.newArrayList();
	// storing string attribute values since attributes can either be string or double values. Store as general array
	private List<String> attributeValues = Lists.newArrayList();

	// caches the double attribute values so we don't need to do extensive parsing... also incase attributeValues changes.
	private Map<String, Double> cachedDoubleAttribues = Maps.newHashMap();
	// The class name...
    private String classLabel = null;

	public List<String> getAttributeValues() {
		return this.attributeValues;
	}

	@Override
	public Double getDoubleAttributeValue(int index) {
		final String value = this.attributeValues.get(index);
		// The cache is keyed by the value's text, not its index, so equal strings at different
		// indexes share one parse. Replacing the value list needs no reset. A value that isn't
		// numeric throws NumberFormatException here and nothing is cached.
		if (!this.cachedDoubleAttribues.containsKey(value)) {
			//TODO: put check to make sure can parse as double.
			final Double doubleValue = Double.valueOf(value);
			this.cachedDoubleAttribues.put(value, doubleValue);
		}
		return this.cachedDoubleAttribues.get(value);
	}

	@Override
	public String getAttributeValue(int index) {
		return this.attributeValues.get(index);
	}

	/**
	 * Replace the attributeValues list in this object.
	 */
	public void setAttributeValues(List<String> attributeValues) {
		// The list is kept by reference, not copied. Later changes through the caller's list show
		// up in this record.
		this.attributeValues = attributeValues;
	}

	public String getClassLabel() {
		return this.classLabel;
	}

	public void setClassLabel(String classLabel) {
		this.classLabel = classLabel;
	}

	public List<Attribute> getAttributes() {
		return this.attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void removeAttribute(int index) {
		// Only the value is removed. This record's own attributes list is left as is, so the
		// caller must keep both aligned.
		this.attributeValues.remove(index);
	}

	public double getNumericValueToSortOn() {
		return this.numericValueToSortOn;
	}

	public void setNumericValueToSortOn(double numericValueToSortOn) {
		this.numericValueToSortOn = numericValueToSortOn;
	}

	@Override
	public String toString() {
		return this.attributeValues + ": " + this.classLabel;
	}
}
