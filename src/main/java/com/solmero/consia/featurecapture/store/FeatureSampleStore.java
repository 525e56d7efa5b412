/*
 * Holds a fixed set of feature samples in three views that are built once: a flat list, a range
 * map from each sample's Long range to the sample, and a multimap from class label to samples.
 * Instances come from create, usually through FeatureSampleStoreBuilder, or from
 * FeatureSampleFileReader through the load methods. The flat list is derived from the range map,
 * so it follows timeline order and has one entry per range entry. The majority and minority
 * lookups compare only the first two distinct labels, so they need at least two classes. A random
 * supplier draws samples uniformly from the flat list.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import javax.annotation.concurrent.Immutable;

@Immutable
public class FeatureSampleStore implements BinaryFeatureSampleStore {

  /**
   * Indexed by the random supplier and counted by getNumRecords, so index i follows range order,
   * not the order samples were added.
   */
  private final ImmutableList<FeatureSample> featureRecords;

  private final ImmutableRangeMap<Long, FeatureSample> featureSampleTimeline;

  /**
   * Keyed by class label; every added sample is kept here even if its range was overwritten in the
   * timeline.
   */
  private final ImmutableMultimap<String, FeatureSample> recordsByClassifier;

  private FeatureSampleStore(ImmutableList<FeatureSample> featureRecords,
      ImmutableRangeMap<Long, FeatureSample> featureSampleTimeline,
      ImmutableMultimap<String, FeatureSample> recordsByClassifier) {
    this.featureRecords = featureRecords;
    this.recordsByClassifier = recordsByClassifier;
    this.featureSampleTimeline = featureSampleTimeline;
  }

  public static FeatureSampleStore create(
      ImmutableRangeMap<Long, FeatureSample> timelineFeatureRecords,
      ImmutableMultimap<String, FeatureSample> recordsByClassifier) {
    // asMapOfRanges iterates in ascending range order, so the list is sorted by time; a sample
    // whose range was split by another appears once per remaining piece.
    ImmutableList<FeatureSample> allFeatures = ImmutableList.copyOf(timelineFeatureRecords.asMapOfRanges().values());
    return new FeatureSampleStore(allFeatures, timelineFeatureRecords, recordsByClassifier);
  }

  public static FeatureSampleStore loadFeatureRecordStore(CharSource fileDefinition, long startTimestamp)
      throws IOException {
    // An empty exclusion list keeps every attribute column.
    Iterable<String> emptyExclusionList = Collections.emptyList();
    return loadFeatureRecordStore(fileDefinition, emptyExclusionList, startTimestamp);
  }

  public static FeatureSampleStore loadFeatureRecordStore(CharSource fileDefinition,
      Iterable<String> attributesToExclude, long startTimestamp) throws IOException {
    return FeatureSampleFileReader.createFromFileDefinition(fileDefinition, attributesToExclude, startTimestamp);
  }

  public Iterable<FeatureSample> getFeatureRecords() {
    return featureRecords;
  }

  /**
   * An unknown label gives an empty collection, not null, because ImmutableMultimap.get never
   * returns null.
   */
  public ImmutableCollection<FeatureSample> getRecordsByClassifier(String classifier) {
    return recordsByClassifier.get(classifier);
  }

  public int getNumRecords() {
    return featureRecords.size();
  }

  public ImmutableRangeMap<Long, FeatureSample> asRangeMap() {
    return featureSampleTimeline;
  }

  /**
   * Labels come back in the order they were first added, which decides which two labels the
   * majority and minority lookups compare.
   */
  public ImmutableSet<String> getDistinctClasses() {
    return recordsByClassifier.keySet();
  }

  @Override
  public ImmutableCollection<FeatureSample> getMajority() {
    return getRecordsByClassifier(getMajorityClassName());
  }

  @Override
  public ImmutableCollection<FeatureSample> getMinority() {
    return getRecordsByClassifier(getMinorityClassName());
  }

  /**
   * Reads only label 0 and label 1, and get(1) throws IndexOutOfBoundsException when there are
   * fewer than two labels. On a tie it picks label 0; for example {a:3, b:3} gives a.
   */
  private String getMinorityClassName() {
    ImmutableList<String> classNamesList = getDistinctClasses().asList();
    ImmutableCollection<FeatureSample> firstClassFeatures = getRecordsByClassifier(classNamesList.get(0));
    ImmutableCollection<FeatureSample> secondClassFeatures = getRecordsByClassifier(classNamesList.get(1));
    return (firstClassFeatures.size() > secondClassFeatures.size()) ? classNamesList.get(1) : classNamesList.get(0);
  }

  /**
   * On a tie this picks label 1, the opposite of the minority lookup; for example {a:3, b:3} gives
   * b, so the two lookups never return the same class.
   */
  private String getMajorityClassName() {
    ImmutableList<String> classNamesList = getDistinctClasses().asList();
    ImmutableCollection<FeatureSample> firstClassFeatures = getRecordsByClassifier(classNamesList.get(0));
    ImmutableCollection<FeatureSample> secondClassFeatures = getRecordsByClassifier(classNamesList.get(1));
    return (firstClassFeatures.size() > secondClassFeatures.size()) ? classNamesList.get(0) : classNamesList.get(1);
  }

  /**
   * Each count is narrowed to a short, so a class with 40000 samples is reported as -25536.
   */
  public ImmutableMap<String, Short> getClassCounts() {
    ImmutableMap<String, Short> out;
    if (getNumRecords() == 0) {
      out = ImmutableMap.of();
    } else {
      ImmutableMap.Builder<String, Short> builder = ImmutableMap.builder();
      for (String classifier : getDistinctClasses()) {
        builder.put(classifier, Integer.valueOf(getRecordsByClassifier(classifier).size()).shortValue());
      }
      out = builder.build();
    }
    return out;
  }

  /**
   * Every get calls nextInt on the shared generator, so the draws depend on its seed; on an empty
   * store nextInt(0) throws IllegalArgumentException.
   */
  public Supplier<FeatureSample> getRandomRecordSupplier(final Random randomGenerator) {
    return new Supplier<FeatureSample>() {
      @Override
      public FeatureSample get() {
        int recordIndex = randomGenerator.nextInt(getNumRecords());
        FeatureSample featureSample = featureRecords.get(recordIndex);
        return featureSample;
      }
    };
  }

}
