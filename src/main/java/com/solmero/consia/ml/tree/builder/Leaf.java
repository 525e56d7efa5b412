/*
 * Terminal node that holds only class counts. It has no children, so the recursive counts in Tree
 * stop here, and routing returns null to end the descent. Split queries throw, because a leaf has
 * no split.
 */
package com.solmero.consia.ml.tree.builder;

import com.google.common.base.Preconditions;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.Collections;
import java.util.Map;

class Leaf extends Tree {

  private final Map<String, Short> classCounts;

  @Override
  public Map<String, Tree> getChildren() {
    // Empty rather than null, so Tree counts a leaf as one node and TreePrinter does not report it
    // as an unbuilt model.
    return Collections.emptyMap();
  }

  public Leaf(Map<String, Short> classCounts) {
    Preconditions.checkNotNull(classCounts);
    // A leaf must hold at least one class count.
    Preconditions.checkArgument(!classCounts.isEmpty(), "Class counts cannot be empty for a leaf node");
    this.classCounts = classCounts;
  }

  @Override
  public Map<String, Short> getClassCounts() {
    return classCounts;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public Tree getChildNodeToIterate(AttributeValues attributeValues) {
    // Null tells the caller that the descent has reached its end.
    return null;
  }

  @Override
  public boolean isSplitAttributeDiscrete() {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte getSplitAttributeIndex() {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getSplitPoint() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getNodeName() {
    return "Leaf";
  }

  /**
   * Overridden because Tree.toString calls isSplitAttributeDiscrete and getSplitAttributeIndex,
   * which throw here; depth is printed as a fixed "0".
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Tree [getChildren()=").append(getChildren()).append(", getClassCounts()=")
           .append(getClassCounts()).append(", isLeaf()=").append(isLeaf())
           .append(", isSplitAttributeDiscrete()=").append("N/A")
           .append(", getSplitAttributeIndex()=").append("N/A").append(", leafCount()=")
           .append(leafCount()).append(", nodeCount()=").append(nodeCount())
           .append(", getTreeDepth()=").append("0").append("]");
    return builder.toString();
  }
}
