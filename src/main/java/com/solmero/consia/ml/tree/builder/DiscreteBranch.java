/*
 * Base for branches on a discrete attribute: a record is routed by looking up its value for the
 * split attribute among the child keys. build chooses a compact two-child form or a general map
 * form from the child count.
 */
package com.solmero.consia.ml.tree.builder;

import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

abstract class DiscreteBranch extends Branch {

  protected DiscreteBranch(Map<String, Short> classCounts, byte bestAttributeIndex) {
    super(bestAttributeIndex, classCounts);
  }

  static DiscreteBranch build(Map<String, Tree> children, Map<String, Short> classCounts,
                              byte bestAttributeIndex) {
    // Exactly two children take the binary form; any other count, including one, takes the n-ary
    // form.
    if (children.size() == 2) {
      return new DiscreteBinaryBranch(bestAttributeIndex, children.entrySet(),
                                      SmallMap.build(classCounts));
    } else {
      return new DiscreteNaryBranch(bestAttributeIndex, SmallMap.build(children),
                                    SmallMap.build(classCounts));
    }
  }

  @Override
  public String getNodeName() {
    return "Discrete Node";
  }

  @Override
  public boolean isSplitAttributeDiscrete() {
    return true;
  }

  @Override
  public double getSplitPoint() {
    // A discrete split has no threshold.
    throw new UnsupportedOperationException();
  }

  @Override
  public Tree getChildNodeToIterate(AttributeValues attributeValues) {
    String attributeValue = attributeValues.getAttributeValue(getSplitAttributeIndex());
    // A value not among the child keys finds no child, so the result can be null, as the @Nullable
    // on Tree allows.
    return getChildren().get(attributeValue);
  }

}
