package com.solmero.consia.ml_new.tree.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

/**
 * non-discrete branches always have 2 children - partitioned based on
 * a split-point.
 *
 */
public class NonDiscreteBranch extends Branch {

    // left and right children
    private final Tree leftChild;
    private final Tree rightChild;
    private final double splitPoint;

    /**
     * non-discrete attributed node. ordained to have two sub-nodes.
     */
    NonDiscreteBranch(Tree leftChild, Tree rightChild, String bestAttributeName,
                      double splitPoint, final Map<String, Short> classcounts) {
        super(bestAttributeName, classcounts);
        // Both sides must exist, so a continuous split can only be built when samples fall on each
        // side of the split point.
        Preconditions.checkNotNull(leftChild);
        Preconditions.checkNotNull(rightChild);
        this.leftChild = leftChild;
        this.rightChild = rightChild;
        this.splitPoint = splitPoint;
    }

    @Override
    public Map<String, Tree> getChildren() {
        // The keys "0" and "1" match DataSplitter's branch names and are written by the
        // serialiser. The map is rebuilt on every call.
        return ImmutableMap.of("0", leftChild, "1", rightChild);
    }

    /**
     * sub-tree on the left of the node
     **/
    public Tree leftChild() {
        return leftChild;
    }

    /**
     * sub-tree on the right of the node
     */
    public Tree rightChild() {
        return rightChild;
    }

    @Override
    public boolean isSplitAttributeDiscrete() {
        return false;
    }

    /**
     * the split-point of the node must be returned
     */
    @Override
    public double getSplitPoint() {
        return splitPoint;
    }

    @Override
    public String getNodeName() {
        return "Cts Node";
    }

    /**
     * test it with the data sample and return what you get
     */
    @Override
    public Tree getChildNodeToIterate(FeatureSample data) {
        // This must stay the same strict < that DataSplitter uses. A value equal to the split
        // point goes right.
        return data.getAttributeByName(getSplitAttributeName()).getFloatValue() < getSplitPoint() ? this.leftChild() : this.rightChild();
    }
}
