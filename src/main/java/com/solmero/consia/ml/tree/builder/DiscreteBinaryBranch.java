/*
 * Discrete branch with exactly two children, held as two entries rather than a map. getChildren
 * builds a new immutable two-entry map on each call.
 */
package com.solmero.consia.ml.tree.builder;

import com.google.common.collect.ImmutableMap;
import com.solmero.consia.ml.tree.Tree;

import java.util.Map;
import java.util.Set;

class DiscreteBinaryBranch extends DiscreteBranch {

  private final Map.Entry<String, Tree> leftChild;
  private final Map.Entry<String, Tree> rightChild;

  protected DiscreteBinaryBranch(byte bestAttributeIndex, Set<Map.Entry<String, Tree>> children,
      Map<String, Short> classCounts) {
    super(classCounts, bestAttributeIndex);
    // Assumes exactly two entries, which DiscreteBranch.build guarantees before choosing this
    // class; the first entry becomes the left child and the second the right.
    SmallMap.SmallEntry[] entries = SmallMap.shrinkEntries(children);
    this.leftChild = entries[0];
    this.rightChild = entries[1];
  }

  @Override
  public Map<String, Tree> getChildren() {
    // ImmutableMap.of rejects duplicate keys and keeps left-then-right iteration order.
    return ImmutableMap.of(leftChild.getKey(), leftChild.getValue(), rightChild.getKey(), rightChild.getValue());
  }



}
