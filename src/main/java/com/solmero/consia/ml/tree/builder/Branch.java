/*
 * Shared base for inner nodes: it holds the split attribute index and the class counts, and
 * reports itself as not a leaf. Subclasses supply the children and the routing. The static of
 * method checks its inputs and lets NodeBuilder pick the concrete subclass.
 */
package com.solmero.consia.ml.tree.builder;

import com.google.common.base.Preconditions;
import com.solmero.consia.ml.tree.SplitInfo;
import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

abstract class Branch extends Tree {
  private final byte bestAttributeIndex;
  private final Map<String, Short> classCounts;

  protected Branch(byte bestAttributeIndex, Map<String, Short> classCounts) {
    // Every branch must carry class counts, even though routing never reads them.
    Preconditions.checkNotNull(classCounts);
    this.bestAttributeIndex = bestAttributeIndex;
    this.classCounts = classCounts;
  }

  static Tree of(Map<String, Tree> children, SplitInfo splitInfo, Map<String, Short> classCounts) {
    Preconditions.checkNotNull(children);
    Preconditions.checkNotNull(classCounts);

    // NodeBuilder picks discrete or continuous from the split info and compacts the class counts.
    return NodeBuilder.buildBranch(children, splitInfo, classCounts);
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  @Override
  public byte getSplitAttributeIndex() {
    return bestAttributeIndex;
  }

  @Override
  public Map<String, Short> getClassCounts() {
    return classCounts;
  }
}
