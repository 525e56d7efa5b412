/*
 * Holds the description of one attribute: its name, whether it is discrete, the discrete values it
 * may take, and the values counted while parsing data. It also holds string-keyed lists, means and
 * variances of continuous samples. Every map and list starts empty rather than null, and the
 * getters return the live collections, so callers can fill them in place. The setters store the
 * passed collection itself, so later changes made by the caller show through.
 */
package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple class that defines a single attribute in the training set.
 * There is also some information that is calculated regarding the
 * distribution of instances in continuous-valued attributes.
 *
 */
public class Attribute {
	public String name = "";
	public int numberOccurrences = 0;
	public double sampleInterval = 0;
	public boolean isDiscrete = true;
	public boolean needToParseDiscreteValsFromData = false; // set for attributes whose possible discrete values are parsed from the data
	Map<String,Integer> discreteValsFoundInDataParsing = new HashMap<String,Integer>(); // discrete values found in the data for this attribute
	/**
	 * shallowCopy copies this list into a new one, unlike the other collections.
	 */
	List<String> allowedDiscreteValues = new ArrayList<String>();
	/**
	 * Nothing in this class derives the means or variances below from these samples; they must be
	 * set or filled from outside.
	 */
	public HashMap<String,ArrayList<Double>> continuousSampleValuesPerClass = new HashMap<String,ArrayList<Double>>();
	Map<String,Double> continuousSampleMeansPerClass = new HashMap<String,Double>();
	Map<String,Double> continuousSampleVariancesPerClass = new HashMap<String, Double>();

	public Attribute(){}
	public Attribute(String name){
		this.name = name;
	}
	/**
	 * Copies only the name, the occurrence count, the discrete flag and a new list holding the
	 * allowed values. sampleInterval, the parsing flag, the parsed-value counts and all continuous
	 * sample maps stay at their defaults (0, false, empty), so statistics gathered on other are
	 * not carried over.
	 */
	public static Attribute shallowCopy(Attribute other){
		Attribute att = new Attribute();
		String name = other.getName();
		// These values are boxed here and unboxed by the setters; other's fields are primitives,
		// so no null can arise.
		Integer num = other.getNumberOccurrences();
		Boolean isDisc = other.isDiscrete;
		att.setName(name);
		att.setNumberOccurrences(num);
		att.setDiscrete(isDisc);
		att.setAllowedDiscreteValues(new ArrayList<String>(other.getAllowedDiscreteValues()));
		return att;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isDiscrete() {
		return isDiscrete;
	}
	public void setDiscrete(boolean isDiscrete) {
		this.isDiscrete = isDiscrete;
	}
	public List<String> getAllowedDiscreteValues() {
		return allowedDiscreteValues;
	}
	public void setAllowedDiscreteValues(ArrayList<String> allowedValues) {
		this.allowedDiscreteValues = allowedValues;
	}
	public int getNumberOccurrences() {
		return numberOccurrences;
	}
	public void setNumberOccurrences(int numberOccurrences) {
		this.numberOccurrences = numberOccurrences;
	}

	public HashMap<String, ArrayList<Double>> getContinuousSampleValuesPerClass() {
		return continuousSampleValuesPerClass;
	}
	public void setContinuousSampleValuesPerClass(
			HashMap<String, ArrayList<Double>> sampleValues) {
		this.continuousSampleValuesPerClass = sampleValues;
	}
	public double getSampleInterval() {
		return sampleInterval;
	}
	public void setSampleInterval(double sampleInterval) {
		this.sampleInterval = sampleInterval;
	}
	public Map<String,Double> getContinuousSampleMeansPerClass() {
		return continuousSampleMeansPerClass;
	}
	public void setContinuousSampleMeansPerClass(
			HashMap<String,Double> meansPerClass) {
		this.continuousSampleMeansPerClass = meansPerClass;
	}
	public Map<String,Double> getContinuousSampleVariancesPerClass() {
		return continuousSampleVariancesPerClass;
	}
	public void setContinuousSampleVariancesPerClass(
			HashMap<String,Double> variancesPerClass) {
		this.continuousSampleVariancesPerClass = variancesPerClass;
	}
	@Override
	public String toString(){
		return name;
	}
	public boolean isNeedToParseDiscreteValsFromData() {
		return needToParseDiscreteValsFromData;
	}
	public void setNeedToParseDiscreteValsFromData(
			boolean needToParseDiscreteValsFromData) {
		this.needToParseDiscreteValsFromData = needToParseDiscreteValsFromData;
	}
	public Map<String,Integer> getDiscreteValsFoundInDataParsing() {
		return discreteValsFoundInDataParsing;
	}
	public void setDiscreteValsFoundInDataParsing(
			HashMap<String,Integer> discreteValsFoundInDataParsing) {
		this.discreteValsFoundInDataParsing = discreteValsFoundInDataParsing;
	}
}
