/*
 * Counts, for one discrete attribute, how many records take each value and how the classes are
 * spread within each value, then sums the value-weighted class entropies. createDiscrete fills
 * both maps in one pass over the records. calcEntropyConditionedOnAttribute then reads them and
 * relies on every value in attributeValCounts also having a class-count map.
 */
package com.solmero.consia.ml_new.attributeselection;

import com.google.common.collect.Maps;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.featurecapture.store.attributes.AttributeValue;

import java.util.Map;
import java.util.Set;

class DiscreteAttributeCounter implements AttributeCounter {

  private final Map<String, Integer> attributeValCounts = Maps.newHashMap();
  /**
   * Keyed by attribute value, then by class name.
   */
  private final Map<String, Map<String, Short>> classCountsPerAttributeValue = Maps.newHashMap();

  private static final Integer ONE = Integer.valueOf(1);

  public static DiscreteAttributeCounter createDiscrete(
      Iterable<FeatureSample> records, String attributeName) {
    DiscreteAttributeCounter discreteAttCounter = new DiscreteAttributeCounter();

    for (FeatureSample sample : records) {
      AttributeValue attributeValue = sample.getAttributeByName(attributeName);
      // Each record updates both maps, so their key sets stay identical.
      discreteAttCounter.updateAttributeCountsPerClass(
          sample.getResultClass(), attributeValue.getValue());
      discreteAttCounter.updateAttributeValCounts(attributeValue.getValue());
    }
    return discreteAttCounter;
  }

  private void updateAttributeCountsPerClass(String docClass, String attValue) {
    Map<String, Short> classCountsMap = getClassCountsPerAttributeValueMap(attValue);

    Short count = classCountsMap.get(docClass);
    if (count != null) {
      classCountsMap.put(docClass, InformationGain.asShort(count + 1));
    } else {
      classCountsMap.put(docClass, ONE.shortValue());
    }
  }

  private void updateAttributeValCounts(String attValue) {
    Integer valCount = attributeValCounts.get(attValue);
    if (valCount != null) {
      attributeValCounts.put(attValue, valCount + 1);
    } else {
      attributeValCounts.put(attValue, ONE);
    }
  }

  @Override
  public Iterable<Integer> getAttributeValCounts() {
    return attributeValCounts.values();
  }

  /**
   * Creates an empty class map the first time a value is seen, so later increments always have a
   * map to write into.
   */
  private Map<String, Short> getClassCountsPerAttributeValueMap(String attValue) {
    if (!classCountsPerAttributeValue.containsKey(attValue)) {
      classCountsPerAttributeValue.put(attValue, Maps.<String, Short>newHashMap());
    }
    return classCountsPerAttributeValue.get(attValue);
  }

  @Override
  public double calcEntropyConditionedOnAttribute(
      Set<String> uniqueClasses, int totalDocuments) {
    double entropy = 0d;   
    // Example: 4 records, value x with classes A,A and value y with A,B; x adds 2/4 * 0 = 0 and y
    // adds 2/4 * ln 2, about 0.347.
    for(Map.Entry<String, Integer> attValCountEntry : attributeValCounts.entrySet()) {
      Map<String, Short> classCountsMap =
          classCountsPerAttributeValue.get(attValCountEntry.getKey());
      double attributeVal = attValCountEntry.getValue();
      entropy += (attributeVal * InformationGain.calcY(classCountsMap, attributeVal, uniqueClasses)
          / totalDocuments);
    }
    return entropy;
  }
}
