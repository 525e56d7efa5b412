/*
 * Counts, in one pass over the records, how many records take each value of one discrete attribute
 * and how the class labels spread within each value. Gain measures then read the per-value counts
 * for split entropy. They also combine the per-value class entropies, weighted by value frequency,
 * into the entropy conditioned on the attribute.
 */
package com.solmero.consia.ml.attributeselection;

import com.google.common.collect.Maps;
import com.solmero.consia.ml.data.DataRecord;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

class DiscreteAttributeCounter implements AttributeCounter {

  private static final Integer ONE = 1;
  /* provides a list of counts for every possible value of the attribute */
  private final Map<String, Integer> attributeValCounts = Maps.newHashMap();
  /* provides a mapping between attribute values and corresponding class counts */
  private final Map<String, Map<String, Short>> classCountsPerAttributeValue =
      Maps.newHashMap();

  /**
   * Builds a fresh counter on each call, so counts from one attribute never mix with another's; an
   * empty collection yields empty maps and a conditioned entropy of 0.
   */
  public static DiscreteAttributeCounter createDiscrete(
      Collection<DataRecord> dataRecordsForWhichToCalculateAttributeEntropy,
      int attributeIndex) {
    DiscreteAttributeCounter attributeCounter = new DiscreteAttributeCounter();
    for (DataRecord dataRecord : dataRecordsForWhichToCalculateAttributeEntropy) {
      final String attributeValue = dataRecord.getAttributeValue(attributeIndex);
      attributeCounter.updateAttributeCountsPerClass(dataRecord.getClassLabel(), attributeValue);
      attributeCounter.updateAttributeValCounts(attributeValue);
    }
    return attributeCounter;
  }

  private void updateAttributeCountsPerClass(String classLabel, String attributeValue) {
    Map<String, Short> classCountsPerAttributeValueMap = getClassCountsPerAttributeValueMap(attributeValue);
    Short countsPerClass = classCountsPerAttributeValueMap.get(classLabel);
    if (countsPerClass != null) {
      // Counts pass through asShort, so they must stay within short range: a value and label pair
      // seen 32768 times would wrap to -32768.
      classCountsPerAttributeValueMap.put(classLabel, InformationGain.asShort(countsPerClass + 1));
    } else {
      classCountsPerAttributeValueMap.put(classLabel, ONE.shortValue());
    }
  }

  private void updateAttributeValCounts(String attributeValue) {
    Integer attributeValCount = attributeValCounts.get(attributeValue);
    if (attributeValCount != null) {
      attributeValCounts.put(attributeValue,
          attributeValCount + 1);
    } else {
      attributeValCounts.put(attributeValue, ONE);
    }
  }

  @Override
  public Iterable<Integer> getAttributeValCounts() {
    // Returns the map's live values view, one count per distinct attribute value, in hash order.
    return attributeValCounts.values();
  }

  private Map<String, Short> getClassCountsPerAttributeValueMap(String attributeValue) {
    if (!classCountsPerAttributeValue.containsKey(attributeValue)) {
      classCountsPerAttributeValue.put(attributeValue, Maps
          .<String, Short> newHashMap());
    }
    return classCountsPerAttributeValue.get(attributeValue);
  }

  @Override
  public double calcEntropyConditionedOnAttribute(Set<String> allClassLabels, int dataSize) {
    double entropy = 0.0;
    // Example: values x, x, y with labels A, B, A give x a count of 2 with {A:1, B:1} and entropy
    // ln 2, and y a count of 1 with entropy 0. With a dataSize of 3 the result is 2/3 · ln 2 ≈
    // 0.462.
    for (Map.Entry<String, Integer> entry : attributeValCounts.entrySet()) {
      Map<String, Short> countsPerClass = classCountsPerAttributeValue
          .get(entry.getKey());
      double attributeValCount = entry.getValue();
      final double condY = InformationGain.calcY(countsPerClass,
          attributeValCount, allClassLabels);
      entropy += (condY * attributeValCount) / dataSize;
    }
    return entropy;
  }
}
