/*
 * Divides information gain by the entropy of the attribute's own value distribution. It plugs this
 * in through calculateGain, so the parent's discrete and continuous split searches both score by
 * the ratio.
 */
package com.solmero.consia.ml.attributeselection;

import java.util.Map;

public class GainRatio extends InformationGain {
  public GainRatio(boolean doRandomisation, int numRandomAtts) {
    super(doRandomisation, numRandomAtts);
  }

  @Override
  protected double calculateGain(Map<String, Short> allClassCounts,
      AttributeCounter attributeCounter, int dataSize) {
    return calculateGainRatio(allClassCounts, attributeCounter,
        dataSize);
  }

  private static double calculateGainRatio(
      Map<String, Short> allClassCounts, AttributeCounter attributeCounter,
      int dataSize) {
    final double informationGain = InformationGain.calculateInformationGain(
        allClassCounts, attributeCounter, dataSize);
    double attributeEntropy = calcAttributeEntropy(
        attributeCounter.getAttributeValCounts(), dataSize);
    // An attribute with a single populated value has entropy 0 and scores 0 instead of dividing by
    // zero.
    return attributeEntropy > 0.0 ? informationGain / attributeEntropy : 0.0;
  }

  private static double calcAttributeEntropy(
      Iterable<Integer> attributeValCounts, int dataSize) {
    double entropy = 0.0;
    for (Integer count : attributeValCounts) {
      // Counts 2 and 1 over 3 records give -(2/3 ln 2/3 + 1/3 ln 1/3) ≈ 0.637; zero counts add
      // nothing.
      double p = (double) count / dataSize; // calculate probability
      entropy = p > 0.0 ? p * Math.log(p) + entropy : entropy;
    }
    return -1 * entropy;
  }

}
