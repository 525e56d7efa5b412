/*
 * Abstract node of a decision tree. Subclasses supply children keyed by branch label, class counts
 * and split details. The base walks getChildren recursively to count leaves and nodes and to
 * measure depth. Depth goes through the static maxDepth, which every tree shares, so it must be
 * reset to 0 before each walk, as getTreeDepth() and TreePrinter do.
 */
package com.solmero.consia.ml.tree;

import com.solmero.consia.ml.data.attribute.AttributeValues;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class Tree {

  /**
   * Running maximum written by getTreeDepth(int); it is shared by all trees and keeps its value
   * between walks.
   */
  static int maxDepth = 0;

  /**
   * A leaf counts 1 and a branch sums its children, so only terminal nodes are counted.
   */
  public int leafCount() {
    if (isLeaf()) {
      return 1;
    }
    int result = 0;
    for (Map.Entry<String, Tree> child : getChildren().entrySet()) {
      result += child.getValue().leafCount();
    }
    return result;
  }

  /**
   * Counts this node plus all descendants; a root with two leaf children gives 3.
   */
  public int nodeCount() {
    int result = 0;
    if (!isLeaf()) {
      result++;
      for (Map.Entry<String, Tree> child : getChildren().entrySet()) {
        result += child.getValue().nodeCount();
      }
    } else {
      result++;
    }
    return result;
  }

  int getTreeDepth() {
    maxDepth = 0;
    int depth = getTreeDepth(0);
    // Trace: a root with only leaf children records maxDepth 1 and returns 0, and a lone leaf
    // returns -1.
    return depth - 1;
  }

  /**
   * Visits the children at currentDepth + 1 before recording this level; the value returned is the
   * running maximum over the whole walk so far, not this subtree's own depth.
   */
  public int getTreeDepth(int currentDepth) {
    if (!isLeaf()) {
      for (Map.Entry<String, Tree> child : getChildren().entrySet()) {
        child.getValue().getTreeDepth(currentDepth + 1);
      }
    }
    if (currentDepth > maxDepth) {
      maxDepth = currentDepth;
    }
    return maxDepth;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Tree [getChildren()=").append(getChildren()).append(", getClassCounts()=")
           .append(getClassCounts()).append(", isLeaf()=").append(isLeaf())
           .append(", isSplitAttributeDiscrete()=").append(isSplitAttributeDiscrete())
           .append(", getSplitAttributeIndex()=").append(getSplitAttributeIndex())
           .append(", leafCount()=").append(leafCount()).append(", nodeCount()=")
           .append(nodeCount()).append(", getTreeDepth()=").append(getTreeDepth()).append("]");
    return builder.toString();
  }

  @Nullable
  public abstract Tree getChildNodeToIterate(AttributeValues attributeValues);

  public abstract Map<String, Tree> getChildren();

  public abstract boolean isLeaf();

  public abstract Map<String, Short> getClassCounts();

  public abstract boolean isSplitAttributeDiscrete();

  public abstract byte getSplitAttributeIndex();

  public abstract double getSplitPoint();

  public abstract String getNodeName();

}
