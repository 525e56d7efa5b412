package com.solmero.consia.ml.utils;

import com.google.common.base.Function;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
* Prunes a decision tree.
*/
public class TreePruner implements Serializable {

	/**
	* Visitor class used by the TreePruner.
	*/
	private static final class PruningFunction implements Function<Tree, Boolean> {
		@Override
		public Boolean apply(@Nullable Tree tree) {
			// A new pruner per child makes the pruning recurse through the whole subtree.
			new TreePruner(tree).prune();
			return true;
		}
	}

	/**
	 * The function holds no state, so one instance serves every node.
	 */
	private static final PruningFunction PRUNING_FUNCTION = new PruningFunction();

	private final Tree tree;

	public TreePruner(final Tree tree) {
		this.tree = tree;
	}

	/**
	* Attempts to prune the decision tree after training.
	*/
	public void prune() {
		if (tree.isLeaf()) {
			return;
		}
		// Children are pruned first, bottom-up, so the comparison sees subtrees that are already
		// pruned.
		tree.iterate(PRUNING_FUNCTION);

		final double leafErrorRate = tree.getErrorRate();
		final double nodeErrorRate = tree.getChildrenErrorRate();


		// The subtree collapses only when the leaf estimate is strictly lower; on a tie the
		// subtree is kept.
		if (leafErrorRate < nodeErrorRate) {
			tree.setLeaf(true);
		}
	}
}
