package com.solmero.consia.ml_new.tree.builder;

import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

/**
 * a discrete tree-node which has N-children. it simply holds the
 * map of children.
 *
 */
class DiscreteNaryBranch extends DiscreteBranch {

	private final Map<String, Tree> children;

	DiscreteNaryBranch(String bestAttributeName, Map<String, Tree> children, Map<String, Short> classCounts) {
		super(classCounts, bestAttributeName);
		// Stored as given. DiscreteBranch.build passes a SmallMap, which rejects put and remove.
		this.children = children;
	}

	/**
	 * return the children as a map
	 */
	@Override
	public Map<String, Tree> getChildren() {
		return children;
	}
}
