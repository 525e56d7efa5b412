package com.solmero.consia.ml_new.attributeselection;

import com.solmero.consia.featurecapture.store.attributes.AttributeStore;

import java.util.Map;

/**
 * Uses the Quinlan C4.5 Gain Ratio metric for best
 * attribute selection. This is the GainRatio criterion
 * Gain(class) / -(|attribute/ all records|) * log(|attribute/ all records|)
 * or E(all records) - E(all records|attribte) / -sum(|attribe i|/all records |attribute i|) * log(|attribute i|)
 * This metric is intended to correct for instability for biases that favour attributes with many values.
 */
public class GainRatio extends InformationGain {

  public GainRatio(AttributeStore attributeStore,
                   boolean doRandomisation,
                   int numRandomAttsForSplitCriteria) {
    super(attributeStore, doRandomisation, numRandomAttsForSplitCriteria);
  }

  @Override
  protected double calculateGain(Map<String, Short> classCounts,
                                 AttributeCounter attributeCounter,
                                 int numSamples) {
    return calculateGainRatio(classCounts, attributeCounter, numSamples);
  }

  /**
   * Information gain divided by the entropy of the attribute's own value split. The result is 0
   * when that entropy is 0 (all records share one value), which avoids dividing by zero.
   */
  private static double calculateGainRatio(Map<String, Short> classCounts,
                                           AttributeCounter attributeCounter,
                                           int numSamples) {
    double informationGain =
        calculateInformationGain(classCounts, attributeCounter, numSamples);
    double attributeEntropy =
        calcAttributeEntropy(attributeCounter.getAttributeValCounts(), numSamples);

    return (attributeEntropy) > 0 ? informationGain / attributeEntropy : 0d;
  }

  /**
   * Natural log. Example: counts 2 and 2 of 4 give -(2 · 0.5 · ln 0.5) = ln 2 ≈ 0.693. A
   * continuous counter has only two buckets, so this is at most ln 2 for it.
   */
  private static double calcAttributeEntropy(Iterable<Integer> attributeValCounts,
                                             int numSamples) {
    double entropy = 0d;
    for (Integer count : attributeValCounts) {
      double proportion = count.doubleValue() / numSamples;
      entropy += (proportion > 0) ? (proportion * Math.log(proportion)) : 0d;
    }
    return entropy * -1;
  }
}
