/*
 * Tracks a two-way split of value-sorted records for continuous-attribute gain: records already
 * passed sit under key one, the rest under key zero, each side with its own per-class counts.
 * create resets a per-thread instance. For each record, updateValueCounts and
 * updateAttributeCountsPerClassMaps then move it from side zero to side one, and the entropy is
 * read between moves.
 */
package com.solmero.consia.ml.attributeselection;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

class ContinuousAttributeCounter implements AttributeCounter {

  private static final Integer ONE = 1;
  /**
   * Each thread gets one reusable counter, and every create call wipes its state, so a thread must
   * finish with one counter before asking for the next.
   */
  private final static ThreadLocal<ContinuousAttributeCounter> attributeCounterThreadLocal =
      new ThreadLocal<ContinuousAttributeCounter>() {
        @Override
        protected ContinuousAttributeCounter initialValue() {
          return new ContinuousAttributeCounter();
        }
      };
  private int valCountKeyZero, valCountKeyOne;
  private final Map<String, Short> classCountsKeyZero = Maps.newHashMap();
  private final Map<String, Short> classCountsKeyOne = Maps.newHashMap();

  static ContinuousAttributeCounter create(int remainingRecordsCount,
      Map<String, Short> allClassCounts) {
    ContinuousAttributeCounter attributeCounter = attributeCounterThreadLocal.get();
    attributeCounter.valCountKeyZero = remainingRecordsCount;
    attributeCounter.valCountKeyOne = 0;
    attributeCounter.classCountsKeyZero.clear();
    attributeCounter.classCountsKeyZero.putAll(allClassCounts);
    attributeCounter.classCountsKeyOne.clear();
    return attributeCounter;
  }

  @Override
  public Iterable<Integer> getAttributeValCounts() {
    return Lists.newArrayList(valCountKeyZero, valCountKeyOne);
  }

  @Override
  public double calcEntropyConditionedOnAttribute(Set<String> allClassLabels, int dataSize) {
    // Weighted sum of both sides' class entropy; with sides of 1 and 2 records out of 3, the
    // weights are 1/3 and 2/3.
    return InformationGain.calcY(classCountsKeyZero, valCountKeyZero, allClassLabels) * valCountKeyZero
        / dataSize + InformationGain.calcY(classCountsKeyOne, valCountKeyOne, allClassLabels) * valCountKeyOne
        / dataSize;
  }

  protected void updateValueCounts(int remainingRecordsCount, int valCountEqualToDoubleAttributeValue) {
    // Writes to this thread's instance, which is the one create returned on the same thread.
    ContinuousAttributeCounter tmpAttributeCounter = attributeCounterThreadLocal.get();
    tmpAttributeCounter.valCountKeyZero = remainingRecordsCount - valCountEqualToDoubleAttributeValue;
    tmpAttributeCounter.valCountKeyOne = valCountEqualToDoubleAttributeValue;
  }

  protected void updateAttributeCountsPerClassMaps(String classLabel) {
    getCountAndIncrementIfPresent(classCountsKeyZero, classLabel, -1);
    getCountAndIncrementIfPresent(classCountsKeyOne, classLabel, 1);
  }

  private static void getCountAndIncrementIfPresent(Map<String, Short> attributeCountsPerClassMap,
      String classLabel, int i) {
    Short countsPerClass = attributeCountsPerClassMap.get(classLabel);
    // An absent label starts at 1 whatever the step; create prefills side zero, so a decrement
    // only lands here for a label missing from the class counts.
    if (countsPerClass != null) {
      attributeCountsPerClassMap.put(classLabel, InformationGain.asShort(countsPerClass + i));
    } else {
      attributeCountsPerClassMap.put(classLabel, ONE.shortValue());
    }
  }

}
