/*
 * Estimates error counts for pruning. getErrorRate treats every sample outside a node's majority
 * class as an error. It turns that into an adjusted rate with getErrorUpperBound and multiplies it
 * by the node's size. getChildrenErrorRate adds that figure up over every leaf below a node.
 */
package com.solmero.consia.ml_new.tree.prune;

import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

class TreeErrorRate {
    
    static double getChildrenErrorRate(Tree tree) {
        double result;
        
        if (tree.isLeaf()) {
            result = getErrorRate(tree);
        } else {
            result = 0;
            for (Map.Entry<String, Tree> entry : tree.getChildren().entrySet()) {
                result += getChildrenErrorRate(entry.getValue());
            }
        }
        
        return result;
    }
    
    static double getErrorRate(Tree tree) {
        String majorityClassLabel = getMajorityClass(tree);
        int treeSize = getSize(tree);
        int notMajorityClassCount = treeSize - tree.getClassCounts().get(majorityClassLabel);
        return getErrorUpperBound(treeSize, notMajorityClassCount) * treeSize;
    }
    
    private static int getSize(Tree tree) {
        int result = 0;
        
        for (Map.Entry<String, Short> entry : tree.getClassCounts().entrySet()) {
            result += entry.getValue();
        }
        
        return result;
    }
    
    private static String getMajorityClass(Tree tree) {
        String result = "";
        int maxCount = Integer.MIN_VALUE;
        
        for (Map.Entry<String, Short> entry: tree.getClassCounts().entrySet()) {
            // The strict greater-than keeps the first label met in map order when counts tie.
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                result = entry.getKey();
            }
        }
        
        return result;
    }
    
    private static double getErrorUpperBound(double N, double E) {
        final double result;
        
        // Covers the case where all counts are zero, including N of 0, where the formula below
        // would divide by zero.
        if (E == N) {
            result = 0.0;
        } else {
            final double p = E / N;
            final double CF = 0.6744897501960816;
            final double ucf_sqrt = CF * CF;
            
            // For N = 10 and E = 0, p is 0 and CF squared is about 0.4549. The result is then
            // (0.0227 + 0.0227) / 1.0455, about 0.0435, so getErrorRate reports about 0.435
            // errors.
            result = (p + ucf_sqrt / (2.0 * N) + CF * Math.sqrt(p / N - p * p / N + ucf_sqrt / (4.0 * N * N))) / (1.0 + ucf_sqrt / N);
        }
        
        // for some reason there is sometimes a negative error rate!
        return result < 0.0 ? 0.0 : result;
    }
    
}
