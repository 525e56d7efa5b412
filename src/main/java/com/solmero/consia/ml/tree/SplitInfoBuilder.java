/*
 * Pairs a SplitInfo made by SplitInfo.createSplitInfo with a flag saying whether the best gain
 * found was positive; both are fixed at creation.
 */
package com.solmero.consia.ml.tree;

public class SplitInfoBuilder {

  private final boolean maxGainIsPositive;
  private final SplitInfo splitInfo;

  private SplitInfoBuilder(SplitInfo splitInfo, boolean maxGainIsPositive) {
    this.maxGainIsPositive = maxGainIsPositive;
    this.splitInfo = splitInfo;
  }

  /**
   * Despite its name, this is a one-shot static factory: it creates the split and wraps it in one
   * step, with no chained setters.
   */
  public static SplitInfoBuilder build(int bestAttributeIndex, double splitPoint,
                                       boolean splitAttributeIsDiscrete,
                                       boolean maxGainIsPositive) {
    SplitInfo splitInfo = SplitInfo.createSplitInfo(bestAttributeIndex, splitPoint,
                                                    splitAttributeIsDiscrete);
    return new SplitInfoBuilder(splitInfo, maxGainIsPositive);
  }

  public boolean isMaxGainPositive() {
    return maxGainIsPositive;
  }

  public SplitInfo getSplitInfo() {
    return splitInfo;
  }

}
