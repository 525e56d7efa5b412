/*
 * Binary branch on a numeric attribute with a threshold. Children are exposed under "0" (below the
 * threshold) and "1" (at or above it). Routing uses the same strict less-than test as
 * DataSplitter, so a record being classified follows the same path its training partition took.
 */
package com.solmero.consia.ml.tree.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

public class NonDiscreteBranch extends Branch {

  private final Tree leftChild;
  private final Tree rightChild;
  private final double splitPoint;

  NonDiscreteBranch(Tree leftChild, Tree rightChild, byte bestAttributeIndex,
                    double splitPoint, Map<String, Short> classCounts) {
    super(bestAttributeIndex, classCounts);
    // These checks run after the super call, so null class counts are reported before a null
    // child.
    Preconditions.checkNotNull(leftChild);
    Preconditions.checkNotNull(rightChild);
    this.leftChild = leftChild;
    this.rightChild = rightChild;
    this.splitPoint = splitPoint;
  }

  @Override
  public Map<String, Tree> getChildren() {
    // Builds a new map on each call, with the same keys DataSplitter used to partition the data.
    return ImmutableMap.of("0", leftChild, "1", rightChild);
  }

  public Tree leftChild() {
    return leftChild;
  }

  public Tree rightChild() {
    return rightChild;
  }

  @Override
  public boolean isSplitAttributeDiscrete() {
    return false;
  }

  @Override
  public double getSplitPoint() {
    return splitPoint;
  }

  @Override
  public String getNodeName() {
    return "Cts Node";
  }

  @Override
  public Tree getChildNodeToIterate(AttributeValues attributeValues) {
    // With split point 3.0, the value 3.0 goes to the right child.
    return attributeValues.getDoubleAttributeValue(getSplitAttributeIndex()) < getSplitPoint() ?
                                                                               leftChild() : rightChild();
  }
}
