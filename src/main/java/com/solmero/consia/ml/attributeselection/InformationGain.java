/*
 * Picks the attribute with the highest information gain at a tree node and, for continuous
 * attributes, the threshold that gives it. findOptimumSplit walks all attributes or a random
 * subset. setGainForAttribute sends each one either to a discrete path that builds a
 * DiscreteAttributeCounter, or to a continuous path that sorts the records and sweeps a
 * ContinuousAttributeCounter across them. Both paths score through calculateGain, and results land
 * in arrays indexed by attribute position.
 */
package com.solmero.consia.ml.attributeselection;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.attribute.Attribute;
import com.solmero.consia.ml.tree.SplitInfoBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class InformationGain extends AttributeSelection {

  private static final DATA_RECORD_SORT_ON_NUMERIC_ATTRIBUTE sortRecordByDoubleAttribute =
      new DATA_RECORD_SORT_ON_NUMERIC_ATTRIBUTE();

  InformationGain(boolean doRandomisation, int numRandomAtts) {
    super(doRandomisation, numRandomAtts);
  }

  @Override
  public SplitInfoBuilder findOptimumSplit(DataRecords dataRecords, Map<String, Short> classCounts) {
    // The gain array is dropped here; the overload lets callers pass their own array and inspect
    // every evaluated attribute's gain.
    return findOptimumSplit(dataRecords, classCounts, new double[dataRecords.getNumAttributes()]);
  }

  @VisibleForTesting
  SplitInfoBuilder findOptimumSplit(DataRecords dataRecords, Map<String, Short> classCounts,
      double[] gainPerAttribute) {
    final int numAttributesToEvaluate = getNumAttributesToEvaluate(dataRecords);

    // Starts at the smallest positive double, so only an attribute whose gain is strictly above it
    // can be chosen; otherwise the index stays -1.
    double maxGain = Double.MIN_VALUE;
    int newSplitAttributeIndex = -1;
    double attributeSplitValue = Double.MIN_VALUE;

    boolean discrete = false;
    double[] optimumSplitValuePerAttribute = new double[dataRecords.getNumAttributes()];
    Set<Integer> evaluatedAttributes = Sets.newHashSet();

    for (int i = 0; i < numAttributesToEvaluate; i++) {

      // Without randomisation this is just i; with it, a random index not yet drawn in this call.
      int attribute = getAttributeIndex(dataRecords, i, evaluatedAttributes);

      Attribute targetAttribute = dataRecords.getAttributes().get(attribute);

      setGainForAttribute(dataRecords.getDataRecords(), targetAttribute.isDiscrete, attribute,
          classCounts, gainPerAttribute, optimumSplitValuePerAttribute);

      // find specifications of attribute with highest gain;
      // if all attributes have neg gain, return -1.
      if (gainPerAttribute[attribute] > 0 && gainPerAttribute[attribute] > maxGain) {
        // Ties keep the attribute reached first, because a later one must be strictly greater to
        // replace it.
        maxGain = gainPerAttribute[attribute];
        newSplitAttributeIndex = attribute;
        attributeSplitValue = optimumSplitValuePerAttribute[attribute];
        discrete = targetAttribute.isDiscrete;
      }
    }
    return SplitInfoBuilder.build(newSplitAttributeIndex, attributeSplitValue, discrete,
        maxGain > 0);
  }

  private int getAttributeIndex(DataRecords dataRecords, int candidateIndex,
      Set<Integer> evaluatedAttributes) {
    int attribute = candidateIndex;
    if (isDoRandomisation()) {
      // Redraws until an unseen index comes up, so the requested count must not exceed the number
      // of attributes or this loop never ends.
      attribute = random.nextInt(dataRecords.getNumAttributes());
      while (evaluatedAttributes.contains(attribute)) {
        attribute = random.nextInt(dataRecords.getNumAttributes());
      }
      evaluatedAttributes.add(attribute);
    }
    return attribute;
  }

  private int getNumAttributesToEvaluate(DataRecords dataRecords) {
    // With randomisation the configured count is used as is, so a value of -1 evaluates no
    // attributes.
    final int numAttributesToEvaluate =
        isDoRandomisation()
        ? getNumRandomAttsForSplitCriteria()
        : dataRecords.getNumAttributes();
    return numAttributesToEvaluate;
  }

  private void setGainForAttribute(List<DataRecord> dataRecords,
      boolean isDiscrete,
      int attribute,
      Map<String, Short> allClassCounts,
      double[] gainPerAttribute,
      double[] optimumSplitValuePerAttribute) {

    if (isDiscrete) { // has discrete values
      setGainForDiscreteAttribute(dataRecords, attribute, allClassCounts, gainPerAttribute);
      optimumSplitValuePerAttribute[attribute] = Double.MIN_VALUE;
    } else {
      setGainAndSplitInfoForContinuousAttribute(dataRecords, attribute, allClassCounts, gainPerAttribute, optimumSplitValuePerAttribute);
    }
  }

  private void setGainForDiscreteAttribute(
      Collection<DataRecord> dataRecordsForWhichToCalculateAttributeEntropy, int attributeIndex,
      Map<String, Short> allClassCounts,
      double[] gainPerAttribute) {
    AttributeCounter attributeCounter = DiscreteAttributeCounter.createDiscrete(dataRecordsForWhichToCalculateAttributeEntropy, attributeIndex);

    // Entropies use this collection's size as the divisor, for the per-value counts and for
    // allClassCounts alike.
    final int dataSize = dataRecordsForWhichToCalculateAttributeEntropy.size();
    gainPerAttribute[attributeIndex] = calculateGain(allClassCounts,
        attributeCounter, dataSize);
  }

  /*
   * Sorts the records on the attribute and evaluates the midpoint between each pair of
   * distinct consecutive values as a candidate split, keeping the one with the highest gain.
   */
  private void setGainAndSplitInfoForContinuousAttribute(List<DataRecord> dataRecords,
      int attributeIndex, Map<String, Short> allClassCounts,
      double[] gainPerAttribute,
      double[] optimumSplitValuePerAttribute) {
    // Sorts the passed list in place and overwrites every record's sort key, so callers see the
    // new order afterwards.
    dataRecords = sortRecordsByAttribute(dataRecords, attributeIndex);
    ContinuousAttributeCounter attributeCounter = ContinuousAttributeCounter.create(dataRecords.size(), allClassCounts);
    gainPerAttribute[attributeIndex] = Double.MIN_VALUE;
    // If all records share one value, no midpoint is tried: the gain stays at the smallest
    // positive double and the split value stays -1.
    optimumSplitValuePerAttribute[attributeIndex] = -1;
    // get(0) throws on an empty list, so callers must pass at least one record.
    double previousDoubleAttributeValue = dataRecords.get(0).getDoubleAttributeValue(attributeIndex);
    int valCountEqualToDoubleAttributeValue = 1;
    for (DataRecord dataRecord : dataRecords) {
      double currentDoubleAttributeValue = dataRecord.getDoubleAttributeValue(attributeIndex);
      // Gain is taken before the current record moves, so side one holds exactly the records with
      // smaller values and equal values are never split apart. Example: values 1, 1, 3 with labels
      // A, A, B reach the 3 with sides {A:2} and {B:1}, conditioned entropy 0, and threshold 2.
      if (currentDoubleAttributeValue > previousDoubleAttributeValue) {
        final double gain = calculateGain(allClassCounts, attributeCounter,
            dataRecords.size());
        if (gain > gainPerAttribute[attributeIndex]) { // Found better (higher gain) split
          gainPerAttribute[attributeIndex] = gain;
          optimumSplitValuePerAttribute[attributeIndex] =
              (previousDoubleAttributeValue + currentDoubleAttributeValue) / 2;
        }
      }
      // Moves the current record from side zero to side one; valCountEqualToDoubleAttributeValue
      // counts every record passed so far.
      attributeCounter.updateValueCounts(dataRecords.size(),
          valCountEqualToDoubleAttributeValue);
      attributeCounter.updateAttributeCountsPerClassMaps(dataRecord.getClassLabel());
      valCountEqualToDoubleAttributeValue++;
      previousDoubleAttributeValue = currentDoubleAttributeValue;
    }
  }

  private static List<DataRecord> sortRecordsByAttribute(List<DataRecord> dataRecords,
      int attributeIndex) {
    for (DataRecord dataRecord : dataRecords) {
      dataRecord.setNumericValueToSortOn(dataRecord.getDoubleAttributeValue(attributeIndex));
    }
    Collections.sort(dataRecords, sortRecordByDoubleAttribute);
    return dataRecords;
  }

  /**
   * Class entropy minus the entropy conditioned on the attribute, both in natural-log units; the
   * class map's keys become the label set the counter iterates.
   */
  static double calculateInformationGain(Map<String, Short> classCounts,
      AttributeCounter attributeCounter,
      int dataSize) {
    return calcClassEntropy(classCounts.values(), dataSize) -
        attributeCounter.calcEntropyConditionedOnAttribute(classCounts.keySet(), dataSize);
  }

  /**
   * Returns -0.0 for an empty or negative total, so an empty split side adds nothing. Only labels
   * in classLabels count; counts {A:1, B:1} over 2 records give ln 2 ≈ 0.693.
   */
  static double calcY(Map<String, Short> classCounts, double allRecordsCount,
      Set<String> classLabels) {
    if (allRecordsCount <= 0.0) {
      return -0.0;
    }
    double entropy = 0.0;
    for (String classLabel : classLabels) {
      if (classCounts.containsKey(classLabel)) {
        double p = classCounts.get(classLabel) / allRecordsCount;
        entropy = p > 0.0 ? p * Math.log(p) + entropy : entropy;
      }
    }
    return -entropy;
  }

  /**
   * A zero count is skipped, since 0 · log 0 would give NaN.
   */
  private static double calcClassEntropy(Collection<Short> classCounts, double recordsCount) {
    double entropy = 0.0;
    for (Short i : classCounts) {
      double p = i / recordsCount; // calculate probability
      entropy = p > 0.0 ? p * Math.log(p) + entropy : entropy;
    }
    return -entropy;
  }

  private final static class DATA_RECORD_SORT_ON_NUMERIC_ATTRIBUTE extends Ordering<DataRecord> {

    /*
     * Not to be used for discrete attribute values
     */
    @Override
    public int compare(DataRecord dr1, DataRecord dr2) {
      // Orders by the key that sortRecordsByAttribute sets, so that method must run first for the
      // current attribute.
      return Double.compare(dr1.getNumericValueToSortOn(), dr2.getNumericValueToSortOn());
    }

  }

  /**
   * Narrows by plain cast: 32768 becomes -32768, so counts must stay within short range.
   */
  static Short asShort(long i) {
    return (short) i;
  }

  protected double calculateGain(Map<String, Short> allClassCounts,
      AttributeCounter attributeCounter,
      int dataSize) {
    return calculateInformationGain(allClassCounts, attributeCounter,
        dataSize);
  }

}
