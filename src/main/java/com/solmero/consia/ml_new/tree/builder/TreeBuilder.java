package com.solmero.consia.ml_new.tree.builder;

import com.google.common.collect.Maps;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml_new.attributeselection.AttributeSelection;
import com.solmero.consia.ml_new.tree.SplitInfo;
import com.solmero.consia.ml_new.tree.SplitInfoBuilder;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Collections;
import java.util.Map;

/**
 * a state-less tree builder: the logic of building the tree is captured in static
 * methods which recurse over the data, the current depth and the split found by
 * the attribute selection mechanism.
 *
 */
public class TreeBuilder {
 
	/**
	 * the actual entry point to build the decision tree using the given parameters.
	 * 
	 * @param trainingData		- the training data from which we want to build this tree
	 * @param predictionType	- the prediction type
	 * @param attributeSelection- the way we use to select the attributes for splitting
	 * @param maxTreeDepth		- the maximum depth of the tree (no limit if not positive)
	 * @return 					- a decision tree built out of the data
	 */
	public static Tree buildTree(final FeatureSampleStore trainingData, final PredictionType predictionType,
	                              final AttributeSelection attributeSelection, final long maxTreeDepth) {
		// The root starts at depth 0.
		return buildTree(trainingData, maxTreeDepth, predictionType, attributeSelection, 0);
	}

	/**
	 * builds a decision tree based on the data using the specified attribute selection mechanism. the ML-Data
	 * in this case is the training sample which contains the complete attribute-list and associated values.
	 *
	 * @param trainingData		- the training sample
	 * @param attributeSelection- the attribute selection mechanism to use
	 * @return 					- the decision tree
	 */
	private static Tree buildTree(final FeatureSampleStore trainingData, final long maxDepth,
			             final PredictionType predictionType, final AttributeSelection attributeSelection, final int currentDepth) {
		final Tree tree;
		final Map<String, Short> currentClassCounts = trainingData.getClassCounts();
		// With fewer than two classes the node is pure or empty, so no split search runs.
		if(currentClassCounts.size() < 2) {
			tree = NodeBuilder.buildLeaf(currentClassCounts);
		}else {
			final SplitInfoBuilder splitInfoBuilder = attributeSelection.findOptimumSplit(trainingData, currentClassCounts);
			tree = buildTree(trainingData, maxDepth, predictionType, attributeSelection,
					currentDepth, splitInfoBuilder.getSplitInfo(), currentClassCounts,
					splitInfoBuilder.isMaxGainPositive());
		}
		return tree;
	}

	/**
	 * the one single location where we call build tree recursively on
	 * each partition of the split.
	 * 
	 * @param trainingData
	 * @param maxDepth
	 * @param predictionType
	 * @param attributeSelection
	 * @param currentDepth
	 * @param splitInfo
	 * @param currentClassCounts
	 * @param isMaxGainPositive
	 * @return
	 */
	private static Tree buildTree(final FeatureSampleStore trainingData, final long maxDepth,
			final PredictionType predictionType, final AttributeSelection attributeSelection,
			final int currentDepth, final SplitInfo splitInfo,
			final Map<String, Short> currentClassCounts, final boolean isMaxGainPositive) {
		// maxDepth of 0 or less means no limit. With maxDepth 3, every node at depth 3 becomes a
		// leaf, so the deepest split sits at depth 2.
		final Tree tree;
		// max depth reached - stop here with a leaf
		if(maxDepth > 0 && currentDepth >= maxDepth) {
			tree = NodeBuilder.buildLeaf(currentClassCounts);
		}
		// we need to split the sample based on the best-attribute and then cause the
		// recursion to be called out of here on each of those partitions
		else if(splitInfo.getBestAttributeName().length() > 0 && isMaxGainPositive) {
			// An empty attribute name means no split was found. Gain must be strictly positive, so
			// a zero-gain split also ends in a leaf.
			final Map<String, FeatureSampleStore> dataSplitMap = DataSplitter.splitData(trainingData, splitInfo);
			final Map<String, Tree> subTrees = Maps.newHashMap();
			for(Map.Entry<String, FeatureSampleStore> entry : dataSplitMap.entrySet()) {
				// Each subset holds at least one sample, because DataSplitter only creates keys
				// for values that occur.
				final Tree subTree = buildTree(entry.getValue(), maxDepth, predictionType,
						attributeSelection, currentDepth+1);
				subTrees.put(entry.getKey(), subTree);
			}
			// For continuous splits the counts are replaced by an empty map, which is why Branch
			// allows empty but not null.
			tree = Branch.of(subTrees, splitInfo, getClassCounts(currentClassCounts, splitInfo));
		}
		// no usable split - this node is a leaf
		else {
			tree = NodeBuilder.buildLeaf(currentClassCounts);
		}
		return tree;
	}

	/**
	 * class-counts are kept only on discrete split nodes;
	 * non-discrete split nodes get an empty map.
	 */
	private static Map<String, Short> getClassCounts(
			Map<String, Short> currentClassCounts, SplitInfo splitInfo) {
		// The serialiser then writes size 0 for continuous branches, and this reads back as an
		// empty map.
		return !splitInfo.isSplitAttributeIsDiscrete() ? Collections.<String, Short>emptyMap() : currentClassCounts;
	}

	/**
	 * return the max-depth for the tree based on the model-type so user can tune this stuff
	 * separately.
	 */
	public static long getMaxTreeDepth(final PropertyManager propManager, final PredictionType modelType) {
		final long maxTreeDepth;
		// Each prediction type reads its own property. A configured value of 0 or less turns the
		// depth limit off.
		switch (modelType) {
			case APP:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_APP");
				break;
			case PHONEON:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_PHONEON");
				break;
			case PLACE:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_PLACE");
				break;
			case CONTACTS:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_CONTACTS");
				break;
			case MOST_LIKELY_APPS:
				maxTreeDepth = propManager.getLongProperty("PREDICT_RF_MAX_TREE_DEPTH_MOST_LIKELY_APPS");
				break;
			case PLACEMOVE:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_PLACEMOVE");
				break;
			case BATTERYCHARGE:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_BATTERYCHARGE");
				break;
			case BATTERYCHARGEDURATION:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_BATTERYCHARGEDURATION");
				break;
			case BATTERYDRAIN:
				maxTreeDepth = propManager.getLongProperty("RF_MAX_TREE_DEPTH_BATTERYDRAIN");
				break;
			default:
				// Types without their own property are capped at 25 levels.
				maxTreeDepth = 25;
				break;
		}
		return maxTreeDepth;
	}
	
}
