/*
 * Describes one feature of a classification data set: its name, whether it is discrete, the
 * discrete values it may take, and per-label maps of continuous samples with their means and
 * variances. AttributeReader creates instances from header lines and sets either the discrete
 * flag, the allowed values, or a flag that the values must be gathered from the data section. The
 * per-label maps are final and created empty, and callers fill them in place through the getters.
 */
package com.solmero.consia.ml.data.attribute;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class Attribute {
	private String name = "";
	private int numberOccurrences = 0;
	private double sampleInterval = 0;
	/**
	 * Public and defaulting to true, so an attribute counts as discrete unless setDiscrete(false)
	 * is called, as AttributeReader does for a numeric type; code can also write the field
	 * directly and skip the setter.
	 */
	public boolean isDiscrete = true;
	private boolean needToParseDiscreteValsFromData = false;
	private final Map<String,List<Double>> continuousSampleValuesPerClass;
	private final Map<String,Double> continuousSampleMeansPerClass;
	private final Map<String,Double> continuousSampleVariancesPerClass;
	private List<String> allowedDiscreteValues;
	
	
	public Attribute(){
		continuousSampleValuesPerClass = Maps.newHashMap();
		continuousSampleMeansPerClass = Maps.newHashMap();
		continuousSampleVariancesPerClass = Maps.newHashMap();
		allowedDiscreteValues = Lists.newArrayList();
		
	}
	
	public Attribute(String name){
		this();
		this.name = name;
	}
	
	
	/**
	 * Copies the name, occurrence count and discrete flag, and hands the copy the same
	 * allowed-values list object, so removeAllowedDiscreteValues on either one changes both; the
	 * sample interval, the parse-from-data flag and the per-label maps start fresh.
	 */
	public static Attribute shallowCopy(Attribute attributeToBeCopied){
		Attribute newAttribute = new Attribute();
		String name = attributeToBeCopied.getName();
		int numOccur = attributeToBeCopied.getNumberOccurrences();
		boolean isInterval = attributeToBeCopied.isDiscrete;
		newAttribute.setName(name);
		newAttribute.setNumberOccurrences(numOccur);
		newAttribute.setDiscrete(isInterval);
		newAttribute.setAllowedDiscreteValues(attributeToBeCopied.getAllowedDiscreteValues());
		return newAttribute;
	}
	
	public String getName() {
		return name;
	}
	void setName(String name) {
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

	public void setAllowedDiscreteValues(List<String> allowedDiscreteValues) {
		this.allowedDiscreteValues = allowedDiscreteValues;
	}
	
	/**
	 * List.remove(Object) drops only the first element equal to the label and does nothing if the
	 * label is absent.
	 */
	public void removeAllowedDiscreteValues(String currentClassLabel){
		this.allowedDiscreteValues.remove(currentClassLabel);
		
	}

	private int getNumberOccurrences(){
		return numberOccurrences;
	}
	private void setNumberOccurrences(int numberOccurrences) {
		this.numberOccurrences = numberOccurrences;
	}
	

	
	public Map<String, List<Double>> getContinuousSampleValuesPerClass() {
		return continuousSampleValuesPerClass;
	}

	public double getSampleInterval() {
		return sampleInterval;
	}

	public void setSampleInterval(double sampleInterval) {
		this.sampleInterval = sampleInterval;
	}

	public Map<String, Double> getContinuousSampleMeansPerClass() {
		return continuousSampleMeansPerClass;
	}

	public Map<String, Double> getContinuousSampleVariancesPerClass() {
		return continuousSampleVariancesPerClass;
	}
	
	public String toString(){
		return name;
	}

	
	public boolean isNeedToParseDiscreteValsFromData() {
		return needToParseDiscreteValsFromData;
	}

	void setNeedToParseDiscreteValsFromData(boolean needToParseDiscreteValsFromData) {
		this.needToParseDiscreteValsFromData = needToParseDiscreteValsFromData;
	}
	

}
