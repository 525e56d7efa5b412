package com.solmero.consia.ml_new.tree.builder;

import com.google.common.base.Preconditions;
import com.solmero.consia.ml_new.tree.SplitInfo;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

/**
 * This is the base implementation of an internal tree node
 * which represents a split decision.
 */
abstract class Branch extends Tree {

	private final String bestAttributeName;
	private final Map<String, Short> classCounts;

	protected Branch(String bestAttributeName, Map<String, Short> classCounts) {
		// classCounts may be empty, since TreeBuilder passes an empty map for continuous splits,
		// but it may not be null. bestAttributeName is not checked here.
		Preconditions.checkNotNull(classCounts);
		this.bestAttributeName = bestAttributeName;
		this.classCounts = classCounts;
	}

	/**
	 * builds the branch node matching the given split.
	 * 
	 * @param children		- the sub-trees keyed by branch-name
	 * @param info			- the split information
	 * @param classCounts	- the class counts at this node
	 * @return				- the branch node
	 */
	static Tree of(final Map<String, Tree> children, final SplitInfo info,
			final Map<String, Short> classCounts) {
		Preconditions.checkNotNull(children);
		Preconditions.checkNotNull(classCounts);
		// NodeBuilder decides the concrete node type from info: a two-entry discrete node, an
		// n-ary discrete node, or a continuous node.
		return NodeBuilder.buildBranch(children, info, classCounts);
	}

	/**
	 * no leaf here.
	 */
	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * return the name of the attribute on which the split
	 * has been decided
	 */
	@Override
	public String getSplitAttributeName() {
		return bestAttributeName;
	}

	/**
	 * return the class counts at this node
	 */
	@Override
	public Map<String, Short> getClassCounts() {
		return classCounts;
	}
}
