/*
 * Scores candidate split attributes by information gain and returns a description of the best one.
 * findOptimumSplit evaluates either every attribute in store order or a set number of distinct
 * ones drawn from the shared seeded Random. It scores each one through the calculateGain hook,
 * which a subclass can override. Discrete attributes are scored in one counting pass, while
 * numeric ones are sorted and every boundary between distinct values is tried, keeping the best
 * gain and its midpoint threshold. Gains and split points for each evaluated attribute are written
 * into maps the caller can inspect.
 */
package com.solmero.consia.ml_new.attributeselection;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.featurecapture.store.attributes.Attribute;
import com.solmero.consia.featurecapture.store.attributes.AttributeStore;
import com.solmero.consia.ml_new.tree.SplitInfoBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

class InformationGain extends AttributeSelection {

  private final AttributeStore attributeStore;

  InformationGain(AttributeStore store,
                  boolean doRandomisation,
                  int numRandomAttsForSplitCriteria) {
    super(doRandomisation, numRandomAttsForSplitCriteria);
    this.attributeStore = store;
  }

  @Override
  public SplitInfoBuilder findOptimumSplit(FeatureSampleStore featureSampleStore,
                                           Map<String, Short> classCounts) {
    // Starts with a fresh gain tracker so results from earlier calls do not carry over.
    return findOptimumSplit(featureSampleStore, classCounts,
        Maps.<String, Double>newHashMapWithExpectedSize(attributeStore.getNumAttributes()));
  }

  /**
   * Find which attribute splits the data 'best' and return an object describing the splitting info
   *
   * @param featureSampleStore  the store of the data we want to evaluate
   * @param classCounts         the class counts of the data
   * @param attributeGainTracker this is a pass through reference to store the attribute gain values
   * @return something describing the best split attribute for the data
   */
  @VisibleForTesting
  SplitInfoBuilder findOptimumSplit(
      FeatureSampleStore featureSampleStore, Map<String, Short> classCounts,
      Map<String, Double> attributeGainTracker) {

    int numAtts = getNumAttributesToEvaluate();

    String bestAttribute = "";
    // Double.MIN_VALUE is the smallest positive double, so an attribute wins only with a gain
    // strictly above it; with no winner the empty name and this threshold are returned and the
    // final flag is false.
    double bestAttributeGain = Double.MIN_VALUE;
    double bestGreaterThanValue = Double.MIN_VALUE;
    boolean isDiscrete = false;

    // use hashmap for speedy value setting/ getting
    Map<String, Double> attributeSplitPoints = Maps.newHashMapWithExpectedSize(attributeStore.getNumAttributes());

    Set<Attribute> distinctAttributes = Sets.newHashSet();

    ImmutableList<Attribute> attributes = attributeStore.getAttributes();

    for (int i = 0; i < numAtts; i++) {
      // Without randomisation the attribute at index i is used; with it, the index is ignored and
      // a random attribute not yet chosen is drawn.
      Attribute chosenAtt = getAttribute(attributes.get(i), attributes, distinctAttributes);

      setGainForAttribute(featureSampleStore.getFeatureRecords(),
          featureSampleStore.getNumRecords(), !chosenAtt.isNum(),
          chosenAtt.getName(), classCounts,
          attributeGainTracker, attributeSplitPoints);

      String attributeName = chosenAtt.getName();
      double thisAttributesGain = attributeGainTracker.get(attributeName);
      // The strict comparison keeps the earlier attribute on a tie.
      if (thisAttributesGain > 0d && thisAttributesGain > bestAttributeGain) {
        bestAttributeGain = thisAttributesGain;
        bestAttribute = attributeName;
        bestGreaterThanValue = attributeSplitPoints.get(attributeName);
        isDiscrete = !chosenAtt.isNum();
      }
    }
    return SplitInfoBuilder.build(bestAttribute,
        bestGreaterThanValue,
        isDiscrete,
        bestAttributeGain > 0d);
  }

  private Attribute getAttribute(Attribute chosenAtt, ImmutableList<Attribute> attributes, Set<Attribute> distinctAttributes) {
    if (isDoRandomisation()) {
      // Redraws until an attribute not yet picked in this call comes up, so each evaluated
      // attribute is distinct.
      do {
        chosenAtt = pickRandomAttribute(attributes);
      } while (distinctAttributes.contains(chosenAtt));
      distinctAttributes.add(chosenAtt);
    }
    return chosenAtt;
  }

  private Attribute pickRandomAttribute(ImmutableList<Attribute> attributes) {
    // Draws from the static Random shared by all instances; resetRandom restarts its sequence from
    // the fixed seed, so the choices repeat.
    return attributes.get(random.nextInt(attributeStore.getNumAttributes()));
  }

  /**
   * With randomisation the configured count is used, otherwise every stored attribute is
   * evaluated.
   */
  private int getNumAttributesToEvaluate() {
    if (isDoRandomisation()) {
      return getNumRandomAttsForSplitCriteria();
    } else {
      return attributeStore.getNumAttributes();
    }
  }

  private void setGainForAttribute(Iterable<FeatureSample> records,
                                   int totalNumRecords,
                                   boolean isDiscrete,
                                   String attributeName,
                                   Map<String, Short> classCounts,
                                   Map<String, Double> attributeGain,
                                   Map<String, Double> attributeSplitPoints) {
    if (isDiscrete) {
      setGainForDiscreteAttribute(records, totalNumRecords, attributeName, classCounts, attributeGain);
      // fill in the band param with dummy value
      attributeSplitPoints.put(attributeName, Double.MIN_VALUE);
    } else {
      setGainAndSplitInfoForContinuousAttribute(
          records, totalNumRecords, attributeName, classCounts, attributeGain, attributeSplitPoints);
    }
  }

  private void setGainForDiscreteAttribute(Iterable<FeatureSample> records,
                                           int totalNumRecords, String attributeName,
                                           Map<String, Short> classCounts,
                                           Map<String, Double> attributeGain) {
    double gain =
        calculateGain(classCounts,
            DiscreteAttributeCounter.createDiscrete(records, attributeName), totalNumRecords);
    attributeGain.put(attributeName, gain);
  }

  private void setGainAndSplitInfoForContinuousAttribute(
      Iterable<FeatureSample> records, int totalNumRecords, String attributeName,
      Map<String, Short> classCounts, Map<String, Double> attributeGain,
      Map<String, Double> attributeSplitPoints) {

    // Ascending order lets one pass move records from bucket zero to bucket one, so each threshold
    // is scored incrementally.
    ImmutableList<FeatureSample> orderedRecords = sortRecordsByAttribute(records, attributeName);   
    ContinuousAttributeCounter attributeCounter =
        ContinuousAttributeCounter.create(totalNumRecords, classCounts);

    // This gain and split point remain if all values are equal, since no boundary is then
    // evaluated, and this gain cannot beat the initial best in findOptimumSplit.
    attributeGain.put(attributeName, Double.MIN_VALUE);
    attributeSplitPoints.put(attributeName, -1d);
    // Requires at least one record, because get(0) throws on an empty list.
    double lastAttValue = orderedRecords.get(0).getAttributeByName(attributeName).getFloatValue();

    // Counts the records already moved, including the current one once the update below runs.
    int docNumber = 1;
    for (FeatureSample record : orderedRecords) {
      double attValue = record.getAttributeByName(attributeName).getFloatValue();
      // only evaluate a split between distinct attribute values
      if (attValue > lastAttValue) {
        // Scores the split before the current record moves, so bucket one holds exactly the
        // records with values below attValue. Example: values 1,1,3 with classes A,A,B; at the
        // third record bucket one is {A:2} and bucket zero is {B:1}, the conditioned entropy is 0,
        // the gain equals the full class entropy, and the threshold is (1+3)/2 = 2.
        double gain = calculateGain(classCounts, attributeCounter, orderedRecords.size());
        if (gain > attributeGain.get(attributeName)) {
          attributeGain.put(attributeName, gain);
          attributeSplitPoints.put(attributeName, (lastAttValue + attValue) / 2d);
        }
      }
      // The move must follow the gain check; doing it first would put the current record on the
      // wrong side of the threshold.
      attributeCounter.updateValueCounts(orderedRecords.size(), docNumber);
      attributeCounter.updateAttributeCountsPerClassMaps(record.getResultClass());
      lastAttValue = attValue;
      docNumber++;
    }
  }

  private static ImmutableList<FeatureSample> sortRecordsByAttribute(
      Iterable<FeatureSample> unSortedRecords, final String attributeName) {
    return new Ordering<FeatureSample>() {
      @Override
      public int compare(FeatureSample a, FeatureSample b) {
        return Double.compare(a.getAttributeByName(attributeName).getFloatValue(),
            b.getAttributeByName(attributeName).getFloatValue());
      }
    }.immutableSortedCopy(unSortedRecords);
  }

  /**
   * Gain is class entropy minus entropy conditioned on the attribute; both use natural logarithms
   * and take the class set from classCounts' keys.
   */
  static double calculateInformationGain(Map<String, Short> classCounts,
                                         AttributeCounter attributeCounter,
                                         int numSamples) {
    double entropy =
        calcClassEntropy(classCounts.values(), numSamples);
    entropy -= attributeCounter.calcEntropyConditionedOnAttribute(classCounts.keySet(), numSamples);
    return entropy;
  }

  static double calcY(Map<String, Short> classCounts,
                      double attCount,
                      Set<String> uniqueClasses) {
    // An empty subset contributes nothing; -0d adds as zero.
    if (attCount <= 0d) {
      return -0d;
    }

    double entropy = 0d;
    // Only classes in uniqueClasses are counted, and absent or zero counts add nothing.
    for (String docClass : uniqueClasses) {
      double proportion = 0d;
      if (classCounts.containsKey(docClass)) {
        proportion = classCounts.get(docClass).doubleValue() / attCount;
        if (proportion > 0d) {
          entropy += (proportion * Math.log(proportion));
        }
      }
    }
    return entropy * -1;
  }

  /**
   * Example: counts {2,2} over 4 samples give -(2 * 0.5 * ln 0.5) = ln 2, about 0.693.
   */
  private static double calcClassEntropy(Collection<Short> classCounts, double numSamples) {
    double ent = 0;
    double i;

    for (Short j : classCounts) {
      i = j.doubleValue() / numSamples;
      ent += (i > 0) ? (i * Math.log(i)) : 0d;
    }
    return ent * -1;
  }

  /**
   * The narrowing cast keeps the low 16 bits, so values outside -32768 to 32767 wrap around.
   */
  static Short asShort(long value) {
    return (short)value;
  }

  /**
   * GainRatio overrides this to divide the gain by the split's own entropy.
   */
  protected double calculateGain(Map<String, Short> classCounts,
                                 AttributeCounter attributeCounter,
                                 int numSamples) {
    return calculateInformationGain(classCounts, attributeCounter, numSamples);
  }

}
