/*
 * Renders a tree as text: a header with the node count excluding the root, the leaf count and the
 * depth, followed by one indented line per child. Each level adds one "|   " prefix. Leaves show
 * their "yes" and "no" class counts.
 */
package com.solmero.consia.ml.tree;

public class TreePrinter {

  public static String printTreeStats(Tree tree) {
    // Leaves return an empty map, not null, so only a node with no children map at all is reported
    // as unbuilt.
    if (tree.getChildren() == null) {
      return "Tree: no model has been built yet.";
    } else {
      // Resets the shared maximum before the depth walk below, the same way Tree.getTreeDepth()
      // does.
      Tree.maxDepth = 0;
      // Subtracting 1 leaves the root out of the count.
      int numNodes = tree.nodeCount() - 1;
      tree.getTreeDepth(0);
      // The same minus one as Tree.getTreeDepth(): a root with leaf children prints Depth = 0.
      int treeDepth = Tree.maxDepth - 1;

      return "\nTree\n====\n" + "Num Nodes = " + numNodes + "\n" + "Num Leaves = "
             + tree.leafCount() + "\n" + "Depth = " + treeDepth + "\n" + TreePrinter.toString(tree, 0)
             + "\n";
    }
  }

  private static String toString(Tree tree, int depth) {
    try {
      StringBuilder treeString = new StringBuilder();
      if (tree.isLeaf()) {
        return printLeaf(tree);
      } else {
        if (tree.isSplitAttributeDiscrete()) {
          // Discrete nodes print one line per child, in the key order of the children map.
          for (String branch : tree.getChildren().keySet()) {
            treeString.append("\n");
            for (int i = 0; i < depth; i++) {
              treeString.append("|   ");
            }
            treeString.append(toString(tree.getChildren().get(branch), depth + 1));
          }
        } else {
          // Continuous nodes print the "0" child (below the split point) before the "1" child.
          treeString.append("\n");
          for (int i = 0; i < depth; i++) {
            treeString.append("|   ");
          }
          treeString.append(toString(tree.getChildren().get("0"), depth + 1));
          treeString.append("\n");
          for (int i = 0; i < depth; i++) {
            treeString.append("|   ");
          }
          treeString.append(toString(tree.getChildren().get("1"), depth + 1));
        }
      }
      return treeString.toString();

    } catch (Exception e) {
      e.printStackTrace();
      return "Tree: tree can't be printed";
    }
  }

  private static String printLeaf(Tree tree) throws Exception {
    String result;
    if (tree.getClassCounts() != null) {
      // A missing "yes" or "no" entry shows as 0; the stored Short values are widened to int.
      Integer yesCount = tree.getClassCounts().get("yes") != null ? (int)tree.getClassCounts()
                                                                             .get("yes") : new Integer(0);
      Integer noCount = tree.getClassCounts().get("no") != null ? (int)tree.getClassCounts()
                                                                           .get("no") : new Integer(0);
      result = " LEAF: yes = " + yesCount + ", no = " + noCount;
    } else {
      result = "NA";
    }

    return result;
  }
}
