/*
 * Describes one data column: its name, whether it is discrete or numeric, its allowed discrete
 * values, and whether those values still have to be gathered from the data. It also keeps
 * per-class maps of continuous sample values, means and variances, which callers fill through the
 * returned live maps. shallowCopy duplicates only the identifying fields and shares the
 * allowed-value list with the original.
 */
package com.solmero.consia.ml_new.data.attribute;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class Attribute {

  private String name = "";

  private int numberOccurrences = 0;
  private double sampleInterval = 0;

  /**
   * Public and also reachable through accessors; it defaults to true, so only an explicit
   * setDiscrete(false) marks a column numeric.
   */
  public boolean isDiscrete = true;
  private boolean needToParseDiscreteValsFromData = false;

  /**
   * These maps are final and start empty; getters hand out the same instances, so callers fill
   * them in place.
   */
  private final Map<String, List<Double>> continuousSampleValuesPerClass = Maps
      .newHashMap();
  private final Map<String, Double> continuousSampleMeansPerClass = Maps
      .newHashMap();
  private final Map<String, Double> continuousSampleVariancesPerClass = Maps
      .newHashMap();

  private List<String> allowedDiscreteValues = Lists.newArrayList();

  public Attribute() {
  }

  public Attribute(String attributeName) {
    name = attributeName;
  }

  /**
   * Copies the name, occurrence count, discrete flag and the list reference; sampleInterval, the
   * parse flag and the per-class maps start fresh. Because the list is shared,
   * removeAllowedDiscreteValues on either object changes both.
   */
  public static Attribute shallowCopy(Attribute original) {
    final Attribute newAttribute = new Attribute();
    final String name = original.getName();
    final int numOccurs = original.getNumberOccurrences();
    final boolean isDiscrete = original.isDiscrete;
    newAttribute.setName(name);
    newAttribute.setNumberOccurrences(numOccurs);
    newAttribute.setDiscrete(isDiscrete);
    newAttribute.setAllowedDiscreteValues(original.getAllowedDiscreteValues());
    return newAttribute;
  }

  public String getName() {
    return name;
  }

  void setName(String string) {
    name = string;
  }

  public boolean isDiscrete() {
    return isDiscrete;
  }

  public void setDiscrete(boolean diff) {
    isDiscrete = diff;
  }

  public List<String> getAllowedDiscreteValues() {
    return allowedDiscreteValues;
  }

  public void setAllowedDiscreteValues(List<String> index) {
    allowedDiscreteValues = index;
  }

  /**
   * Removes only the first equal entry; an absent value leaves the list unchanged.
   */
  public void removeAllowedDiscreteValues(String value) {
    allowedDiscreteValues.remove(value);
  }

  private int getNumberOccurrences() {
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

  @Override
  public String toString() {
    return name;
  }

  public boolean isNeedToParseDiscreteValsFromData() {
    return needToParseDiscreteValsFromData;
  }

  void setNeedToParseDiscreteValsFromData(
      boolean needsToParseDiscreteValsFromData) {
    needToParseDiscreteValsFromData = needsToParseDiscreteValsFromData;
  }
}
