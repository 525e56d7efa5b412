/*
 * Abstract decision-tree node whose subclasses supply children, class counts and split details,
 * while this type computes leaf count, node count and depth by recursing over getChildren. Depth
 * uses the static maxDepth shared by every Tree, so each depth query overwrites it.
 */
package com.solmero.consia.ml_new.tree;

import com.solmero.consia.featurecapture.store.FeatureSample;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class Tree {
    static int maxDepth;

    static {
        Tree.maxDepth = 0;
    }

    public abstract Map<String, Tree> getChildren();

    public abstract Map<String, Short> getClassCounts();

    public abstract @Nullable
    Tree getChildNodeToIterate(FeatureSample fs);

    public abstract boolean isLeaf();

    public abstract boolean isSplitAttributeDiscrete();

    public abstract String getSplitAttributeName();

    public abstract double getSplitPoint();

    public abstract String getNodeName();

    public int leafCount() {
        int count = 0;
        if (isLeaf()) {
            count = 1;
        } else {
            for (Map.Entry<String, Tree> entry : getChildren().entrySet()) {
                count += entry.getValue().leafCount();
            }
        }
        return count;
    }

    /**
     * Every node, leaf or internal, counts once; a root with two leaf children gives 3, while
     * leafCount gives 2.
     */
    public int nodeCount() {
        int count = 0;
        if (!isLeaf()) {
            count = 1;
            for (Map.Entry<String, Tree> entry : getChildren().entrySet()) {
                count += entry.getValue().nodeCount();
            }
        } else {
            count = 1;
        }
        return count;
    }

    int getTreeDepth() {
        // maxDepth is reset first because it keeps the largest value from any earlier walk; the
        // result is one less than the deepest level, so a root with two leaf children gives 0 and
        // a lone leaf gives -1.
        Tree.maxDepth = 0;
        getTreeDepth(0);
        return Tree.maxDepth - 1;
    }

    public int getTreeDepth(int currentDepth) {
        if (!isLeaf()) {
            for (Map.Entry<String, Tree> entry : getChildren().entrySet()) {
                entry.getValue().getTreeDepth(currentDepth + 1);
            }
        }
        // Each node records its level into the shared static after visiting its children, so the
        // deepest level reached anywhere in the walk survives.
        if (currentDepth > Tree.maxDepth) {
            Tree.maxDepth = currentDepth;
        }
        return Tree.maxDepth;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Tree [");
        builder.append("getChildren()=").append(getChildren());
        builder.append(", getClassCounts()=").append(getClassCounts());
        builder.append(", isLeaf()=").append(isLeaf());
        builder.append(", isSplitAttributeDiscrete()=").append(isSplitAttributeDiscrete());
        builder.append(", getSplitAttributeIndex()=").append(getSplitAttributeName());
        builder.append(", leafCount()=").append(leafCount());
        builder.append(", nodeCount()=").append(nodeCount());
        builder.append(", getTreeDepth()=").append(getTreeDepth());
        builder.append("]");
        return builder.toString();
    }

}
