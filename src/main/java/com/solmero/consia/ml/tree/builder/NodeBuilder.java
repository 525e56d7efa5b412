/*
 * Factory that turns split info, children and class counts into the concrete node types,
 * compacting class counts through SmallMap.
 */
package com.solmero.consia.ml.tree.builder;

import com.solmero.consia.ml.tree.SplitInfo;
import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

class NodeBuilder {

  static Tree buildBranch(Map<String, Tree> children, SplitInfo splitInfo,
                          Map<String, Short> classCounts) {
    // A continuous branch takes the "0" and "1" partitions that DataSplitter produces; a missing
    // key gives null, which NonDiscreteBranch rejects.
    return splitInfo.isSplitAttributeIsDiscrete() ?
        DiscreteBranch.build(children, classCounts, splitInfo.getBestAttributeIndex()) :
        (Tree)new NonDiscreteBranch(children.get("0"), children.get("1"),
            splitInfo.getBestAttributeIndex(), splitInfo.getSplitPoint(),
            SmallMap.build(classCounts));
  }

  static Tree buildLeaf(Map<String, Short> classCounts) {
    return new Leaf(SmallMap.build(classCounts));
  }
}
