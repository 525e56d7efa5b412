package com.solmero.consia.ml_new.tree.builder;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.featurecapture.store.FeatureSampleStoreBuilder;
import com.solmero.consia.ml_new.tree.SplitInfo;

import java.util.Map;

/**
 * (Stateless Utility) This is a simple utility which splits
 * a given sample-space into multiple sub-spaces based on the
 * value of an attribute which is under consideration for split.
 *
 */
class DataSplitter {

	/**
	 * return a map of sub-sets of the data sample that are partitioned
	 * based on the given split-criteria. the map would contain the sub-sets
	 * properly assigned against a branch taken based on the split
	 * 
	 * @param data						- the data we need to split
	 * @param splitInfo					- the best-attribute and split-point information
	 * @return							- map of branch-name with corresponding subset of data
	 */
	static Map<String, FeatureSampleStore> splitData(FeatureSampleStore data, SplitInfo splitInfo) {
		// Multimaps.index only creates a key for a value some sample actually has. Every returned
		// store therefore holds at least one sample, and a branch that no sample takes gets no
		// entry at all.
		final ImmutableListMultimap<String, FeatureSample> subsets = getSubPartitions(data, splitInfo);

		// create data-sets out of the sub-partitions
		final Map<String, FeatureSampleStore> splits = Maps.newHashMap();
		// Iterates in the multimap's first-seen key order. The HashMap below does not keep that
		// order.
		for (String key : subsets.keySet()) {
			splits.put(key, FeatureSampleStoreBuilder.build(subsets.get(key)));
		}
		return splits;
	}

	/**
	 * build the data-structure that has the individual sub-sets partitioned based on
	 * the best-attribute split.
	 */
	private static ImmutableListMultimap<String, FeatureSample> getSubPartitions(
			final FeatureSampleStore data, final SplitInfo splitInfo) {
		final String splitAttributeName = splitInfo.getBestAttributeName();
		// The result depends only on the discrete flag, the attribute name and, for continuous
		// splits, the split point.
		final ImmutableListMultimap<String, FeatureSample> subsets = splitInfo.isSplitAttributeIsDiscrete() ?
				                     splitDataDiscrete(data, splitAttributeName) :
				                     splitDataNonDiscrete(data, splitAttributeName, splitInfo.getSplitPoint());
		return subsets;
	}

	/**
	 * continuous-attributes (non-discrete) get this treatment - they are split
	 * based on the split-point but in any case would have a binary sub-split.
	 * 
	 * @param data 						- the dataset
	 * @param splitAttributeName		- the best-attribute name
	 * @param splitPoint				- the split-point
	 * @return							- samples indexed by "0" (below split-point) or "1"
	 */
	private static ImmutableListMultimap<String, FeatureSample> splitDataNonDiscrete(
			final FeatureSampleStore data, final String splitAttributeName,
			final double splitPoint) {
		final Function<FeatureSample, String> sampleToBranch = new Function<FeatureSample, String>() {

			@Override
			public String apply(FeatureSample sample) {
				// A value equal to the split point goes to "1". With split point 2.5, a value of
				// 2.4 maps to "0" and 2.5 maps to "1". NonDiscreteBranch.getChildNodeToIterate
				// uses the same strict comparison, so training and prediction route samples alike.
				return sample.getAttributeByName(splitAttributeName).getFloatValue() < splitPoint ?
						              "0" : "1";
			}
		};
		// ImmutableListMultimap rejects null keys, so the key function must never return null.
		return Multimaps.index(data.getFeatureRecords(), sampleToBranch);
	}

	/**
	 * discrete attributes get split based on the various different
	 * values of the attributes itself so the result is not necessarily
	 * going to be binary.
	 * 
	 * @param data						- the dataset
	 * @param splitAttributeName		- the best-attribute name
	 * @return							- samples indexed by their attribute value
	 */
	private static ImmutableListMultimap<String, FeatureSample> splitDataDiscrete(
			final FeatureSampleStore data, final String splitAttributeName) {
		final Function<FeatureSample, String> sampleToBranch = new Function<FeatureSample, String>() {
			@Override
			public String apply(FeatureSample sample) {
				// The raw attribute value becomes the branch key. DiscreteBranch later looks up
				// the child with this same string.
				return sample.getAttributeByName(splitAttributeName).getValue();
			}
		};
		return Multimaps.index(data.getFeatureRecords(), sampleToBranch);
	}
}
