/*
 * Base for split criteria that choose a tree split from records and their class counts. It holds
 * whether candidate attributes are drawn at random and how many, plus one generator that all
 * instances share.
 */
package com.solmero.consia.ml.attributeselection;

import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.tree.SplitInfoBuilder;

import java.util.Map;
import java.util.Random;

public abstract class AttributeSelection {
  private static long randomSeed;
  static Random random = new Random(randomSeed);

  private boolean doRandomisation = false;
  /**
   * Stays -1 unless the constructor sets it, and is read only when randomisation is on.
   */
  private int numRandomAttsForSplitCriteria = -1;

  AttributeSelection(boolean doRandomisation, int numRandomAttsForSplitCriteria) {
    this.doRandomisation = doRandomisation;
    this.numRandomAttsForSplitCriteria = numRandomAttsForSplitCriteria;
  }

  boolean isDoRandomisation() {
    return doRandomisation;
  }

  int getNumRandomAttsForSplitCriteria() {
    return numRandomAttsForSplitCriteria;
  }

  public abstract SplitInfoBuilder findOptimumSplit(DataRecords dataRecords,
      Map<String, Short> classCount);
}
