package com.solmero.consia.ml_new.tree.builder;

import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

/**
 * children of a discrete-attribute split are keyed by the
 * split-attribute's values. if the number of these values
 * is just 2, then we hold the children of this node in two
 * entries. if not, then we hold the children in a map.
 *
 */
abstract class DiscreteBranch extends Branch {

	protected DiscreteBranch(Map<String, Short> classCounts, String bestAttributeName) {
		super(bestAttributeName, classCounts);
	}

	/**
	 * Okay so building a discrete node can be a little involved
	 * - we need to observe the number of children. if the map
	 * has a size of just 2, build a binary-node.
	 * 
	 * @param children
	 * @param classCounts
	 * @param bestAttributeName
	 * @return
	 */
	static DiscreteBranch build(final Map<String, Tree> children,
			final Map<String, Short> classCounts, final String bestAttributeName) {
		// Exactly two children get the two-entry node. Any other count, including 0 or 1, gets the
		// n-ary node. Both the children and the class counts are compacted into SmallMap.
		return children.size() == 2 ? new DiscreteBinaryBranch(bestAttributeName, children.entrySet(),
				                                                           SmallMap.build(classCounts)) :
				                  new DiscreteNaryBranch(bestAttributeName,
				                                         SmallMap.build(children), SmallMap.build(classCounts));
	}

	/**
	 * name of this node type.
	 */
	@Override
	public String getNodeName() {
		return "Discrete Node";
	}

	/**
	 * discrete attribute splits always happen on discrete
	 * attributes.
	 */
	@Override
	public boolean isSplitAttributeDiscrete() {
		return true;
	}

	/**
	 * no split point for discrete splits.
	 */
	@Override
	public double getSplitPoint() {
		// Callers must check isSplitAttributeDiscrete() before asking for a split point.
		throw new UnsupportedOperationException();
	}

	/**
	 * return the child that needs to be iterated in order to reach
	 * the leaf for the given data-sample passed
	 */
	@Override
	public Tree getChildNodeToIterate(FeatureSample data) {
		// Returns null when the sample has a value that no child was built for. A value unseen in
		// this node's training subset has no branch.
		return this.getChildren().get(data.getAttributeByName(getSplitAttributeName()).getValue());
	}
}
