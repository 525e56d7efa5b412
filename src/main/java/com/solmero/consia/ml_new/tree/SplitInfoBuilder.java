/*
 * Pairs a SplitInfo, chosen as discrete or continuous by SplitInfo.createSplitInfo, with a flag
 * telling whether the best gain found for it was positive.
 */
package com.solmero.consia.ml_new.tree;

/**
 * Builds split information for discrete and non-discrete attributes.
 *
 */
public class SplitInfoBuilder {
    private final boolean maxGainIsPositive;
    private final SplitInfo splitInfo;

    private SplitInfoBuilder(SplitInfo splitInfo,
            boolean maxGainIsPositive) {
        this.maxGainIsPositive = maxGainIsPositive;
        this.splitInfo = splitInfo;
    }

    /**
     * The split point is kept only when isDiscreteSplitAttribute is false.
     */
    public static SplitInfoBuilder build(String bestAttributeName, double bestSplitPoint,
            boolean isDiscreteSplitAttribute, boolean maxGainIsPositive) {
        return new SplitInfoBuilder(SplitInfo.createSplitInfo(bestAttributeName, bestSplitPoint,
                isDiscreteSplitAttribute), maxGainIsPositive);
    }

    public boolean isMaxGainPositive() {
        return maxGainIsPositive;
    }

    public SplitInfo getSplitInfo() {
        return splitInfo;
    }


}
