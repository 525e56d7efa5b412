/*
 * Prunes a tree in place, bottom-up. Every child subtree is pruned first. A node then loses all
 * its children when its own error estimate is strictly below the summed estimate of the leaves
 * under it.
 */
package com.solmero.consia.ml_new.tree.prune;

import com.google.common.base.Function;
import com.solmero.consia.ml_new.tree.Tree;

import javax.annotation.Nullable;

public class TreePruner {

    private static final PruningFunction PRUNING_FUNCTION = new PruningFunction();

    private final Tree tree;

    public TreePruner(Tree tree) {
        this.tree = tree;
    }

    public void prune() {
        if (!tree.isLeaf()) {
            // Children go first so that the leaf sum below is taken over subtrees that are already
            // pruned.
            iterate(tree, PRUNING_FUNCTION);
            if (TreeErrorRate.getErrorRate(tree) < TreeErrorRate.getChildrenErrorRate(tree)) {
                tree.getChildren().clear();
            }
        }
    }

    private static void iterate(Tree tree, Function<Tree, Boolean> function) {
        for (Tree child: tree.getChildren().values()) {
            function.apply(child);
        }
    }

    private static final class PruningFunction implements Function<Tree, Boolean> {
        @Override
        public Boolean apply(@Nullable Tree tree) {
            new TreePruner(tree).prune();
            return Boolean.TRUE;
        }
    }
}
