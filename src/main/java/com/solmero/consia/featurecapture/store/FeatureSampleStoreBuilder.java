/*
 * Collects samples into a mutable TreeRangeMap keyed by each sample's own range and a multimap
 * builder keyed by class label, then freezes both into a FeatureSampleStore. Add samples before
 * calling build; the static build does all three steps for one iterable.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

public class FeatureSampleStoreBuilder {

  private final ImmutableMultimap.Builder<String, FeatureSample> recordsByClassifierBuilder;

  private final RangeMap<Long, FeatureSample> featureSampleTimeline;

  public FeatureSampleStoreBuilder() {
    this.recordsByClassifierBuilder = ImmutableMultimap.builder();
    this.featureSampleTimeline = TreeRangeMap.create();
  }

  /**
   * Each sample goes into both views. A range that overlaps an earlier one overwrites that part of
   * the timeline, but the multimap keeps both samples, so the counts of the two views can differ.
   */
  void add(FeatureSample featureSample, String resultClass) {
    recordsByClassifierBuilder.put(resultClass, featureSample);
    featureSampleTimeline.put(featureSample.asRange(), featureSample);
  }

  public void addAll(Iterable<FeatureSample> featureRecords) {
    for (FeatureSample featureSample : featureRecords) {
      // The class label is taken from the sample itself.
      add(featureSample, featureSample.getResultClass());
    }
  }

  public FeatureSampleStore build() {
    ImmutableMultimap<String, FeatureSample> recordsByClassifier = recordsByClassifierBuilder.build();
    // copyOf takes a snapshot, so adding samples after build does not change a store that was
    // already built.
    return FeatureSampleStore.create(ImmutableRangeMap.copyOf(featureSampleTimeline), recordsByClassifier);
  }

  public static FeatureSampleStore build(Iterable<FeatureSample> allFeatures) {
    FeatureSampleStoreBuilder builder = new FeatureSampleStoreBuilder();
    builder.addAll(allFeatures);
    FeatureSampleStore store = builder.build();
    return store;
  }

}
