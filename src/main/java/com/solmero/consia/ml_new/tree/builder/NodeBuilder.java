package com.solmero.consia.ml_new.tree.builder;

import com.solmero.consia.ml_new.tree.SplitInfo;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

/**
 * static utility which builds the right kind of
 * tree node for a split or a leaf.
 *
 */
class NodeBuilder {

	/**
	 * for each branch we need to build a specific type of a node
	 * - this method knows which type of a tree-node.
	 * 
	 * @param subTrees
	 * @param splitInfo
	 * @param classCounts
	 * @return
	 */
	static Tree buildBranch(final Map<String, Tree> subTrees,
			final SplitInfo splitInfo, final Map<String, Short> classCounts) {
		// The continuous children are taken from the "0" and "1" keys that DataSplitter produces.
		// If one side got no samples, get returns null and the NonDiscreteBranch constructor
		// throws NullPointerException.
		return splitInfo.isSplitAttributeIsDiscrete() ?
	                   DiscreteBranch.build(subTrees, classCounts, splitInfo.getBestAttributeName()) :
				                       new NonDiscreteBranch(subTrees.get("0"), subTrees.get("1"),
                                                          splitInfo.getBestAttributeName(),
                                                          splitInfo.getSplitPoint(),
                                                          SmallMap.build(classCounts));
	}

	/**
	 * given the way we represent the class-counts in our tree
	 * nodes - please be ready to build your leaf out of a map
	 * of class-counts
	 */
	static Tree buildLeaf(final Map<String, Short> classCounts) {
		// Class counts are compacted into SmallMap. An empty input becomes the shared empty
		// instance, which Leaf then rejects.
		return new Leaf(SmallMap.build(classCounts));
	}
}
