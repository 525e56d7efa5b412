/*
 * Renders a tree's statistics and an indented text view of its nodes, using Tree's counting
 * methods and its static maxDepth, which printTreeStats resets and reads back after walking the
 * tree.
 */
package com.solmero.consia.ml_new.tree;

public class TreePrinter {

    public static String printTreeStats(Tree tree) {
        String statsString;
        // A null children map is taken to mean no model exists yet.
        if (tree.getChildren() == null) {
            statsString = "Tree: no model has been built yet.";
        } else {
            Tree.maxDepth = 0;
            // The reported node count excludes the root and depth is maxDepth minus one; a root
            // with two leaf children shows 2 nodes, 2 leaves and depth 0.
            final int numNodes = tree.nodeCount() - 1;
            tree.getTreeDepth(0);
            final int depth = Tree.maxDepth - 1;
            statsString = "\nTree" + "\n====" + "\nNum Nodes = "
                    + numNodes + "\nNum Leaves = " + tree.leafCount()
                    + "\nDepth = " + depth + "\n" + toString(tree, 0) + "\n";
        }
        return statsString;
    }

    private static String toString(Tree node, int level) {
        String strRepresentation = "NA";
        try {
            final StringBuilder strBuilder = new StringBuilder();

            if (node.isLeaf()) {
                strRepresentation = printLeaf(node);
            } else {
                if (node.isSplitAttributeDiscrete()) {
                    // Discrete splits print one line per child, in the map's key order, indented
                    // by one "|   " per level.
                    for (final String keyValue : node.getChildren().keySet()) {
                        strBuilder.append("\n");
                        for (int i = 0; i < level; i++) {
                            strBuilder.append("|   ");
                        }
                        strBuilder.append(TreePrinter.toString(
                                node.getChildren().get(keyValue), level + 1));
                    }
                } else {
                    strBuilder.append("\n");
                    for (int i = 0; i < level; i++) {
                        strBuilder.append("|   ");
                    }
                    // Continuous splits print only the children keyed "0" and "1", in that order.
                    strBuilder.append(TreePrinter.toString(
                            node.getChildren().get("0"), level + 1));

                    strBuilder.append("\n");
                    for (int i = 0; i < level; i++) {
                        strBuilder.append("|   ");
                    }
                    strBuilder.append(TreePrinter.toString(node.getChildren().get("1"),
                            level + 1));
                }
                strRepresentation = strBuilder.toString();
            }
        } catch (Exception e) {
            // TODO exception should be handled properly
            e.printStackTrace();
            // An exception while printing this subtree replaces all of its text with an error
            // message, and the parent goes on printing its other children.
            strRepresentation = "Tree: tree can't be printed";
        }
        return strRepresentation;
    }

    private static String printLeaf(Tree node) throws Exception {
        String printStr;
        if (node.getClassCounts() != null) {
            // Only the yes and no class labels are shown, and each defaults to 0 when missing from
            // the counts.
            final Integer numyes = node.getClassCounts().get("yes") != null ? (int) (node.getClassCounts()
                                           .get("yes"))
                                   : (new Integer(0));
            final Integer numno = node.getClassCounts().get("no") != null ? (int) (node.getClassCounts()
                                          .get("no"))
                                  : (new Integer(0));
            printStr = " LEAF: yes = " + numyes + ", no = "
                       + numno;
        } else {
            printStr = "NA";
        }
        return printStr;
    }

}
