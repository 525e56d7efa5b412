/*
 * Holds one decision tree of a forest together with the iterator that passes records down it.
 * create picks either a plain iterator or a tracing iterator plus a subclass that logs every
 * classify result. The tree is then filled once, by buildClassifier or by deserialise. classify
 * turns leaf votes into class probabilities, and regressValues turns them into repeated numeric
 * values. The tree field is the shared state that classify, regressValues, serialise and
 * printStats all read, so building or deserialising comes before them.
 */
package com.solmero.consia.ml.classifiers;

import com.google.common.collect.Lists;
import com.solmero.consia.logging.impl.SysOutLogger;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.attributeselection.GainRatio;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.tree.Tree;
import com.solmero.consia.ml.tree.TreePrinter;
import com.solmero.consia.ml.tree.builder.TreeBuilder;
import com.solmero.consia.ml.tree.builder.TreeSerialiser;
import com.solmero.consia.ml.tree.iteration.TreeIterator;
import com.solmero.consia.ml.utils.ProbabilityResultsComparator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RandomForestTree {

  /**
   * Null until buildClassifier or deserialise assigns it.
   */
  private Tree tree = null;

  private final TreeIterator treeIterator;

  private RandomForestTree(TreeIterator treeIterator) {
    this.treeIterator = treeIterator;
  }

  public static RandomForestTree create(PredictionType predictionType,
      int treeIndex, boolean createTraceableTrees) {
    RandomForestTree rft;
    if (createTraceableTrees) {
      // A traceable tree logs each classify result to standard output, tagged with treeIndex so
      // output from different trees can be told apart.
      rft = buildTracableTree(predictionType, treeIndex);
    } else {
      final TreeIterator treeIterator = TreeIterator.Factory.create();
      rft = new RandomForestTree(treeIterator);
    }
    return rft;
  }

  private static RandomForestTree buildTracableTree(
      final PredictionType predictionType, final int treeIndex) {
    final SysOutLogger logger = new SysOutLogger();
    // The same logger instance is captured by the subclass below, so iterator tracing and result
    // logging go to one sink.
    final TreeIterator treeIterator = TreeIterator.Factory
        .createTracingIterator(logger, Collections.<String>emptyList());
    // The override only logs; it returns the list from the normal computation unchanged.
    return new RandomForestTree(treeIterator) {
      @Override
      List<ProbResults> classify(DataRecord instance, int numClasses,
          double yesRatio, double noRatio) {
        List<ProbResults> results = super.classify(instance, numClasses, yesRatio,
            noRatio);
        logger.d("Results from tree %d:%s\n", treeIndex, results);
        return results;
      }

    };
  }

  void buildClassifier(DataRecords dataRecords, PredictionType predictionType,
      AttributeSelection attributeSelection, long randomSeed,
      boolean shouldRebuildTreeForPos) {
    // Building happens at most once; a call made after a tree exists, including one loaded by
    // deserialise, does nothing.
    if (tree == null) {
      if (attributeSelection == null) {
        // With no selection supplied, the flag picks GainRatio(true, floor(log2(n) + 1)) or
        // GainRatio(false, n) for n attributes; for example, 20 attributes gives log2(20) ≈ 4.32,
        // plus 1 is 5.32, cast to 5.
        if (shouldRebuildTreeForPos) {
          attributeSelection = new GainRatio(true,
              (int) (Math.log(dataRecords.getNumAttributes()) / Math.log(2.0) + 1.0));
        } else {
          attributeSelection = new GainRatio(false, //
              dataRecords.getNumAttributes());
        }
      }
      tree = TreeBuilder.buildTree(dataRecords, predictionType,
          attributeSelection, randomSeed);
    }
  }

  List<ProbResults> classify(DataRecord instance, int numClasses,
      double yesRatio, double noRatio) {
    // get probability estimates for this classifier
    Map<String, Short> votes = treeIterator.passRecordDownTree(tree, instance);


    // Exactly two classes take the weighted yes/no path; any other count, including 1, takes the
    // n-ary path.
    if (numClasses == 2) {
      // binary classification
      return binaryClassification(numClasses, yesRatio, noRatio, votes);
    } else {
      // n-ary classification
      return naryClassification(numClasses, votes);
    }
  }

  /**
   * Each probability is the label's count over the total of all counts, with no Laplace term
   * added; votes {a:3, b:1} give a 0.75 and b 0.25, and the comparator then orders the list. An
   * empty vote map yields an empty list.
   */
  private static List<ProbResults> naryClassification(int numClasses,
      Map<String, Short> votes) {
    List<ProbResults> results = Lists.newArrayList();
    // estimate probabilities from counts
    double totalWithLaplacian = 0;
    for (Map.Entry<String, Short> entry : votes.entrySet()) {
      totalWithLaplacian += entry.getValue();
    }
    for (Map.Entry<String, Short> entry : votes.entrySet()) {
      results.add(new ProbResults(entry.getKey(), entry.getValue()
          / (totalWithLaplacian)));
    }
    Collections.sort(results, new ProbabilityResultsComparator());
    return results;
  }

  /**
   * probNo is Laplace-smoothed as (no + 1) / (total + numClasses), and yes takes the complement;
   * each is scaled by its ratio and renormalised. Only the winning label is returned. Example:
   * no=3, yes=1 gives probNo 4/6 ≈ 0.667 and probYes 0.333; with noRatio 1 and yesRatio 2 both
   * weight to 0.667, renormalise to 0.5, and the tie returns yes 0.5.
   */
  private static List<ProbResults> binaryClassification(int numClasses,
      double yesRatio, double noRatio, Map<String, Short> votes) {
    double totalWithLaplacian = 0;
    for (Short s : votes.values()) {
      totalWithLaplacian += s;
    }
    // A missing "no" key counts as zero; the yes count is never read directly.
    int noCount = votes.get("no") != null ? votes.get("no") : 0;
    double probNo = (noCount + 1.0) / (totalWithLaplacian + numClasses);

    // adjust the probabilities for the binary classification based on the
    // ratio between yes and no
    double weightedProbNo = noRatio * probNo;
    double probYes = (1.0 - probNo) * yesRatio;
    double weightedProbYes = probYes;
    // Dividing by the sum makes the two weights add to 1; if both ratios are zero the sum is zero
    // and both become NaN.
    double combinedProbs = weightedProbYes + weightedProbNo;
    weightedProbNo = weightedProbNo / combinedProbs;
    weightedProbYes = weightedProbYes / combinedProbs;

    List<ProbResults> results = Lists.newArrayList();

    // A tie goes to "yes".
    if (weightedProbNo > weightedProbYes) {
      results.add(new ProbResults("no", weightedProbNo));
    } else {
      results.add(new ProbResults("yes", weightedProbYes));
    }
    return results;
  }

  /**
   * Each leaf key is parsed as a double and added once per vote, so {"2.5":3} yields three 2.5
   * entries in map iteration order; a non-numeric key throws NumberFormatException.
   */
  List<Double> regressValues(DataRecord instance) {
    // get the leaf votes for this instance
    Map<String,  Short> votes = treeIterator.passRecordDownTree(tree, instance);


    // each value is repeated as many times as it was voted for
    List<Double> results = Lists.newArrayList();
    for (Map.Entry<String, Short> entry : votes.entrySet()) {
      Double key = Double.valueOf(entry.getKey());
      int weight = entry.getValue();
      for (int i = 0; i < weight; i++) {
        results.add(key);
      }
    }
    return results;
  }

  public Tree getTree() {
    return tree;
  }

  /**
   * Writes the current tree; deserialise replaces the field wholesale, after which buildClassifier
   * skips building.
   */
  void serialise(final DataOutput dout) throws IOException {
    TreeSerialiser.serialise(tree, dout);
  }

  void deserialise(final DataInput din) throws IOException {
    tree = TreeSerialiser.deserialise(din);
  }

  String printStats() {
    return TreePrinter.printTreeStats(tree);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // super.toString() adds Object's class name and identity hash, which distinguishes tree
    // instances in logs.
    builder.append("RandomForestTree [tree=").append(tree)
        .append(", toString()=").append(super.toString()).append("]");
    return builder.toString();
  }

}
