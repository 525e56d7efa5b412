package com.solmero.consia.ml.tree.builder;

import com.google.common.collect.Maps;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.tree.SplitInfo;
import com.solmero.consia.ml.tree.SplitInfoBuilder;
import com.solmero.consia.ml.tree.Tree;

import java.util.Collections;
import java.util.Map;

/**
 * Recursively builds decision trees from data records, splitting on the attribute chosen by an
 * {@link AttributeSelection} until a leaf condition or the maximum depth is reached.
 */
public class TreeBuilder {


  /**
   * Boxed count stored for the first occurrence of a class.
   */
  private static Short ONE = (short) 1;

  /**
   * Public entry point. The root is built at depth 0.
   */
  public static Tree buildTree(DataRecords trainingData, PredictionType predictionType, AttributeSelection attributeSelection, long maxTreeDepth) {
    return buildTree(trainingData, maxTreeDepth, predictionType, attributeSelection, 0);
  }


  /**
   * @param trainingData the data to build the tree from
   * @return the tree built for the data
   */
  private static Tree buildTree(DataRecords trainingData, long maxTreeDepth, PredictionType predictionType,
                                AttributeSelection attributeSelection, int treeDepth) {
    Tree tree;
    Map<String, Short> classCounts = calculateDataClassCounts(trainingData);
    // Zero classes (no records) or a single class cannot be split further.
    if (classCounts.size() < 2) {
      // if there is at most one class in the classCounts, just return leaf
      tree = NodeBuilder.buildLeaf(classCounts);
    } else {
      SplitInfoBuilder splitInfoBuilder = attributeSelection.findOptimumSplit(trainingData, classCounts);
      tree = buildTree(trainingData, maxTreeDepth, predictionType, attributeSelection, treeDepth, splitInfoBuilder.getSplitInfo(), classCounts, splitInfoBuilder.isMaxGainPositive());
    }
    return tree;
  }

  /**
   * @param dataRecords       the records to be processed
   * @param splitInfo         holds data of the split to be applied
   * @param isMaxGainPositive if there is a positive gain in the split
   * @return a branch if the records were split, a leaf otherwise
   */
  private static Tree buildTree(DataRecords dataRecords, long maxTreeDepth, PredictionType predictionType,
                                AttributeSelection attributeSelection, int treeDepth, SplitInfo splitInfo, Map<String, Short> counts, boolean isMaxGainPositive) {
    // A maxTreeDepth of 0 or below means no limit. Example: with a maximum of 3, splits happen at
    // depths 0, 1 and 2, and every node at depth 3 becomes a leaf.
    Tree tree;

    // maximum depth reached
    if (maxTreeDepth > 0 && treeDepth >= maxTreeDepth) {
      // return leaf
      tree = NodeBuilder.buildLeaf(counts);
    } else if (splitInfo.getBestAttributeIndex() >= 0 && isMaxGainPositive) {
      // if the attribute and value provide positive gain, then split

      Map<String, DataRecords> splitRecords = DataSplitter.splitData(dataRecords, splitInfo);
      Map<String, Tree> subTrees = Maps.newHashMap();

      for (Map.Entry<String, DataRecords> entry : splitRecords.entrySet()) {
        // walk through the split map and recursively create new trees
        Tree subTree = buildTree(entry.getValue(), maxTreeDepth, predictionType, attributeSelection, treeDepth + 1);
        subTrees.put(entry.getKey(), subTree);
      }
      // Only branches on discrete attributes keep their class counts. Branches on continuous
      // attributes get an empty map.
      Map<String, Short> classCounts = getClassCounts(counts, splitInfo);
      tree = Branch.of(subTrees, splitInfo, classCounts);
    } else {
      tree = NodeBuilder.buildLeaf(counts);
    }
    return tree;
  }

  private static Map<String, Short> getClassCounts(Map<String, Short> counts, SplitInfo splitInfo) {
    return (!splitInfo.isSplitAttributeIsDiscrete()) ? Collections.<String, Short>emptyMap() : counts;
  }


  /**
   * Creates a map that contains names of classes and their occurrence in the present list of data.
   */
  private static Map<String, Short> calculateDataClassCounts(DataRecords dataRecords) {
    Map<String, Short> classCounts;
    // Zero records give an immutable empty map, which the caller turns into a leaf.
    if (dataRecords.getNumRecords() == 0) {
      classCounts = Collections.emptyMap();
    } else {
      classCounts = Maps.newHashMap();
      for (DataRecord dataRecord : dataRecords.getDataRecords()) {

        String classLabel = dataRecord.getClassLabel();

        Short counts = classCounts.get(classLabel);
        if (counts != null) {
          // Counts are shorts, so a class seen more than 32767 times wraps to a negative count.
          classCounts.put(classLabel, Integer.valueOf(counts + 1).shortValue());
        } else {
          classCounts.put(classLabel, ONE);
        }
      }

    }
    return classCounts;
  }

  public static long getMaxTreeDepth(PropertyManager propertyManager, PredictionType predictionType) {
    long depth;
    // Each prediction type reads its own depth property. MOST_LIKELY_APPS uses a key with a
    // different prefix.
    switch (predictionType) {

      case APP:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_APP");
        break;
      case PHONEON:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_PHONEON");
        break;
      case PLACE:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_PLACE");
        break;
      case CONTACTS:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_CONTACTS");
        break;
      case MOST_LIKELY_APPS:
        depth = propertyManager.getLongProperty("PREDICT_RF_MAX_TREE_DEPTH_MOST_LIKELY_APPS");
        break;
      case PLACEMOVE:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_PLACEMOVE");
        break;
      case BATTERYCHARGE:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_BATTERYCHARGE");
        break;
      case BATTERYCHARGEDURATION:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_BATTERYCHARGEDURATION");
        break;
      case BATTERYDRAIN:
        depth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_BATTERYDRAIN");
        break;
      // Any other type gets a fixed depth of 25.
      default:
        depth = 25;
    }
    return depth;
  }
}
