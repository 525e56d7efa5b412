package com.solmero.consia.ml_new.attributeselection;

import com.google.common.annotations.VisibleForTesting;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.ml_new.tree.SplitInfoBuilder;

import java.util.Map;
import java.util.Random;

/**
 * Represents a way of choosing the best attribute
 * out of a set of attributes (i.e. the attribute which results in the best
 * predictive accuracy using some evaluation method and training set)
 * Therefore, it is used as the mechanism for choosing the split attribute
 * in the learning algorithm
 */
public abstract class AttributeSelection {

  /**
   * Shared by every selector and seeded with a fixed seed, so randomised attribute picks repeat
   * from run to run.
   */
  static Random random = null;
  private static long randomSeed = 0L;

  private boolean doRandomisation = false;

  /**
   * Read only when doRandomisation is true; the default of -1 would mean no attribute is
   * evaluated.
   */
  private int numRandomAttsForSplitCriteria = -1;

  static {
    resetRandom();
  }

  AttributeSelection(boolean doRandomisation,
                     int numRandomAttsForSplitCriteria) {
    this.doRandomisation = doRandomisation;
    this.numRandomAttsForSplitCriteria = numRandomAttsForSplitCriteria;
  }

  /**
   * Restarts the shared sequence from the fixed seed so that later picks repeat an earlier run
   * exactly.
   */
  @VisibleForTesting
  public static void resetRandom() {
    random = new Random(randomSeed);
  }

  /**
   * Given a feature sample store of records, attributes
   * and class info, calculate the best split - i.e. this
   * will calculate the best point(s) at which to split the feature space 
   * to classify the records
   * BUT DON'T DO IT,
   * JUST RETURN AN OBJECT THAT DESCRIBES HOW TO DO IT....
   *
   * @param featureSampleStore the records of classified data
   * @param classCounts        class counts mapping for the records
   * @return something describing what to do with the feature
   *         space!
   */
  public abstract SplitInfoBuilder findOptimumSplit(
      FeatureSampleStore featureSampleStore, Map<String, Short> classCounts);

  boolean isDoRandomisation() {
    return doRandomisation;
  }

  int getNumRandomAttsForSplitCriteria() {
    return numRandomAttsForSplitCriteria;
  }

}
