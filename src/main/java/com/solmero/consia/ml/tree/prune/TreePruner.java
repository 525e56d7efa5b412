/*
 * Prunes a tree bottom-up. prune first prunes each child subtree through the shared function. It
 * then compares the node's own error estimate with the summed estimate of its remaining leaves,
 * and removes all children when the node alone estimates fewer errors. Leaves are left untouched.
 */
package com.solmero.consia.ml.tree.prune;

import com.google.common.base.Function;
import com.solmero.consia.ml.tree.Tree;

import javax.annotation.Nullable;

public class TreePruner {

    private static final PruningFunction PRUNING_FUNCTION = new PruningFunction();
    private final Tree tree;

    public TreePruner(Tree tree) {
        this.tree = tree;
    }

    public void prune() {
        if (!tree.isLeaf()) {
            // Children are pruned before the comparison so the leaf sum reflects the already
            // pruned subtrees.
            iterate(tree, PRUNING_FUNCTION);
            double treeError = TreeErrorRate.getErrorRate(tree);
            double childError = TreeErrorRate.getChildrenErrorRate(tree);

            if (treeError < childError) {
                tree.getChildren().clear();
            }
        }
    }

    private static void iterate(Tree tree, Function<Tree, Boolean> function) {
        for (Tree treeNode : tree.getChildren().values()) {
            function.apply(treeNode);
        }
    }

    private static final class PruningFunction implements Function<Tree, Boolean> {

        @Override
        public Boolean apply(final @Nullable Tree tree) {
            TreePruner treePruner = new TreePruner(tree);
            treePruner.prune();

            return true;
        }
    }

}
