/*
 * Estimates pessimistic error counts for pruning. A node's estimate is its record count times an
 * upper confidence bound on the share of its records outside the majority class. A subtree's
 * estimate is the sum of its leaves' estimates.
 */
package com.solmero.consia.ml.tree.prune;

import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

class TreeErrorRate {

    /**
     * Recurses down to the leaves and adds up their estimates; the class counts of internal nodes
     * are not used.
     */
    static double getChildrenErrorRate(Tree tree) {
        double sumError = 0;
        if (tree.isLeaf()) {
            sumError += getErrorRate(tree);
        } else {
            for (Map.Entry<String, Tree> entry : tree.getChildren().entrySet()) {
                sumError += getChildrenErrorRate(entry.getValue());
            }
        }
        return sumError;
    }

    static double getErrorRate(Tree tree) {
        String majorityClass = getMajorityClass(tree);
        int size = getSize(tree);
        // Records outside the majority class; for example, counts {a=7, b=3} give size 10 and 3
        // misclassified.
        int misclassifiedClassified = size - tree.getClassCounts().get(majorityClass);

        double error = getErrorUpperBound(size, misclassifiedClassified);
        return size * error;
    }

    private static int getSize(Tree tree) {
        int size = 0;
        for (Map.Entry<String, Short> entry : tree.getClassCounts().entrySet()) {
            size += entry.getValue();
        }
        return size;
    }

    private static String getMajorityClass(Tree tree) {
        String majorityKey = "";
        // Starting at the minimum value lets the first entry win; on ties the earlier entry in
        // iteration order is kept, because only a strictly larger count replaces it.
        int count = Integer.MIN_VALUE;

        for (Map.Entry<String, Short> entry : tree.getClassCounts().entrySet()) {
            majorityKey = entry.getValue() > count ? entry.getKey() : majorityKey;
            count = Math.max(count, entry.getValue());
        }

        return majorityKey;
    }

    private static double getErrorUpperBound(double numRecords, double numErrors) {
        //25% Confidence
        double z = 0.6744897501960816;
        if (numErrors == numRecords) {
            return 0;
        }
        double error = numErrors / numRecords;
        // Upper end of the Wilson score interval for the error proportion, with z set for the
        // stated confidence.
        double errorUpperBound = (error + (z * z) / (2 * numRecords) + z * Math.sqrt(error / numRecords - error * error / numRecords + (z * z) / (4 * numRecords * numRecords))) / (1 + (z * z) / numRecords);
        if (errorUpperBound < 0) {
            errorUpperBound = 0;
        }
        return errorUpperBound;
    }
}
