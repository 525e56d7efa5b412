/*
 * Tracks a two-way split of records sorted by a numeric attribute, where bucket zero holds the
 * records not yet passed and bucket one holds those already passed, each with per-class counts.
 * create puts every record and the full class counts into bucket zero. The caller then moves one
 * record at a time with updateValueCounts and updateAttributeCountsPerClassMaps, reading the
 * conditioned entropy between moves. One instance is reused per thread, so each create call
 * overwrites the state of any earlier counter on that thread.
 */
package com.solmero.consia.ml_new.attributeselection;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

class ContinuousAttributeCounter implements AttributeCounter {

  private int valCountKeyZero;
  private int valCountKeyOne;
  private final Map<String, Short> classCountsKeyZero = Maps.newHashMap();
  private final Map<String, Short> classCountsKeyOne = Maps.newHashMap();

  private static final Integer ONE = Integer.valueOf(1);

  /**
   * Each thread gets one lazily built instance, which create resets and returns instead of
   * allocating a new one.
   */
  private static final ThreadLocal<ContinuousAttributeCounter> attributeCounterThreadLocal =
      new ThreadLocal<ContinuousAttributeCounter>() {
        @Override
        protected ContinuousAttributeCounter initialValue() {
          return new ContinuousAttributeCounter();
        }
      };

  static ContinuousAttributeCounter create(
      int totalNumDocs, Map<String, Short> classCounts) {
    ContinuousAttributeCounter attributeCounter = attributeCounterThreadLocal.get();
    attributeCounter.valCountKeyZero = totalNumDocs;
    attributeCounter.valCountKeyOne = 0;

    attributeCounter.classCountsKeyZero.clear();
    attributeCounter.classCountsKeyZero.putAll(classCounts);
    attributeCounter.classCountsKeyOne.clear();

    return attributeCounter;
  }

  @Override
  public Iterable<Integer> getAttributeValCounts() {
    return Lists.newArrayList(valCountKeyZero, valCountKeyOne);
  }

  @Override
  public double calcEntropyConditionedOnAttribute(
      Set<String> uniqueClasses, int totalDocuments) {
    // Weights each bucket's class entropy by its share of totalDocuments; an empty bucket adds
    // nothing because calcY returns zero for a zero count.
    return valCountKeyZero * InformationGain.calcY(classCountsKeyZero, valCountKeyZero, uniqueClasses) / totalDocuments +
        valCountKeyOne * InformationGain.calcY(classCountsKeyOne, valCountKeyOne, uniqueClasses) / totalDocuments;
  }

  protected void updateValueCounts(int totalNumDocs, int beforeValCountKeyZero) {
    ContinuousAttributeCounter attributeCounter = attributeCounterThreadLocal.get();
    // beforeValCountKeyZero is the number of records moved so far, so 2 moved out of 5 gives
    // bucket zero 3 and bucket one 2.
    attributeCounter.valCountKeyZero = totalNumDocs - beforeValCountKeyZero;
    attributeCounter.valCountKeyOne = beforeValCountKeyZero;
  }

  protected void updateAttributeCountsPerClassMaps(String docClass) {
    getCountAndIncrementIfPresent(classCountsKeyZero, docClass, -1);
    getCountAndIncrementIfPresent(classCountsKeyOne, docClass, 1);
  }

  /**
   * Adds incrementAmount to the class's count; a class missing from the map is set to 1 whatever
   * the amount.
   */
  private static void getCountAndIncrementIfPresent(Map<String, Short> classCounts, String docClass, int incrementAmount) {
    Short count = classCounts.get(docClass);
    if (count != null) {
      classCounts.put(docClass, InformationGain.asShort(count + incrementAmount));
    } else {
      classCounts.put(docClass, ONE.shortValue());
    }
  }
}
