package com.solmero.consia.ml_new.tree.builder;

import com.google.common.base.Preconditions;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Collections;
import java.util.Map;

/**
 * Leaves have no children so they do not need to bother with
 * holding any branch-name children information.
 * 
 */
class Leaf extends Tree {

    @Override
    public Map<String, Tree> getChildren() {
        // An empty child map makes recursive walks stop at a leaf.
        return Collections.emptyMap();
    }

    // class counts of the leaf
    private final Map<String, Short> classCounts;

    /**
     * leaves just hold class-counts. class-counts cannot
     * be empty and cannot be null - they need to be non-empty
     * else that would mean that we got a leaf from a split
     * which has no data.
     */
    public Leaf(Map<String, Short> classCounts) {
        Preconditions.checkNotNull(classCounts);
        // NodeBuilder.buildLeaf hands over an empty map when its input is empty. An empty training
        // store, or a serialised leaf written with a size below 1, therefore fails here.
        Preconditions.checkArgument(!classCounts.isEmpty(), "Class counts cannot be empty for a leaf node");
        this.classCounts = classCounts;
    }

    /**
     * Returns the class counts on the training sample
     * since we have reached the leaf.
     * 
     * @return class counts
     */
    @Override
    public Map<String, Short> getClassCounts() {
        return classCounts;
    }


    /**
     * We dont need to bother to ask - this is leaf.
     */
    @Override
    public boolean isLeaf() {
        return true;
    }

    /**
     * name of this node type
     */
    @Override
    public String getNodeName() {
        return "Leaf";
    }

    /**
     * leaves are, naturally the terminal node of a tree-iterations. so for leaves,
     * we do not return a child node
     * @param data
     */
    @Override
    public Tree getChildNodeToIterate(FeatureSample data) {
        // A null result marks the end of the walk. Callers either test isLeaf() or stop on null.
        return null;
    }

    /**
     * unsupported op - a leaf has no split
     */
    @Override
    public boolean isSplitAttributeDiscrete() {
        // This and the other split getters throw, so callers must check isLeaf() first.
        throw new UnsupportedOperationException();
    }

    /**
     * unsupported op - a leaf has no split-attribute
     */
    @Override
    public String getSplitAttributeName() {
        throw new UnsupportedOperationException();
    }

    /**
     * unsupported op - a leaf has no split-point
     */
    @Override
    public double getSplitPoint() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The split fields are printed as "N/A" instead of calling the getters above, because
        // those getters throw. The depth is printed as a fixed 0.
        builder.append("Tree [getChildren()=").append(getChildren())
                .append(", getClassCounts()=").append(getClassCounts())
                .append(", isLeaf()=").append(isLeaf())
                .append(", isSplitAttributeDiscrete()=").append("N/A")
                .append(", getSplitAttributeIndex()=").append("N/A")
                .append(", leafCount()=").append(leafCount())
                .append(", nodeCount()=").append(nodeCount())
                .append(", getTreeDepth()=").append(0)
                .append("]");
        return builder.toString();
    }
}
