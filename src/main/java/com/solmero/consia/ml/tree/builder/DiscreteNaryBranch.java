/*
 * Discrete branch with any number of children; it keeps the children map it is given, compacted by
 * DiscreteBranch.build, and returns that map directly.
 */
package com.solmero.consia.ml.tree.builder;

import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

class DiscreteNaryBranch extends DiscreteBranch {

  private final Map<String, Tree> children;

  DiscreteNaryBranch(byte bestAttribute, Map<String, Tree> children,
      Map<String, Short> classCounts) {
    super(classCounts, bestAttribute);
    this.children = children;
  }

  @Override
  public Map<String, Tree> getChildren() {
    return children;
  }
}
