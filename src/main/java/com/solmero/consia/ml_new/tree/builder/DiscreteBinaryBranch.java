package com.solmero.consia.ml_new.tree.builder;

import com.google.common.collect.ImmutableMap;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;
import java.util.Set;

/**
 * discrete tree-nodes which have only 2 values are binary splits - so we put them
 * into this type of a node instead of an N-ary node with just 2 children.
 *
 */
class DiscreteBinaryBranch extends DiscreteBranch {

	// entries holding the left and right children
	private final Map.Entry<String, Tree> leftChild;
	private final Map.Entry<String, Tree> rightChild;

	protected DiscreteBinaryBranch(String bestAttributeName, Set<Map.Entry<String, Tree>> children,
			Map<String, Short> classCounts) {
		super(classCounts, bestAttributeName);
		// Precondition: exactly two entries, which DiscreteBranch.build guarantees. Left and right
		// simply follow the set's iteration order.
		final SmallMap.SmallEntry<String, Tree>[] childrenOfIntractable =
                                                            SmallMap.shrinkEntries(children);
		leftChild = childrenOfIntractable[0];  // first is left
		rightChild = childrenOfIntractable[1]; // second is right
	}

	/**
	 * return the children of this node as a map
	 */
	@Override
	public Map<String, Tree> getChildren() {
		// Builds a new map on every call. The two keys are distinct because they came from one
		// map.
		return ImmutableMap.of(leftChild.getKey(), leftChild.getValue(),
                                   rightChild.getKey(), rightChild.getValue());
	}

}
