/*
 * Builds, queries, prints and serialises a multiway decision tree in which each node holds the
 * class counts of the records that reached it. buildTree grows a node recursively: it counts
 * classes, asks the AttributeSelection for the best split, partitions the records with splitData
 * and builds one child per partition. Growth stops when a node is pure, cannot be split or reaches
 * the configured depth. passRecordDownTree follows the same split rules to reach a node and
 * returns its counts. getErrorRate, getChildrenErrorRate and setLeaf give a pruner what it needs
 * to collapse subtrees, and serialise and deserialise use one pre-order byte layout.
 */
package com.solmero.consia.ml.utils;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.attributeselection.SplitInfo;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A decision tree node.
 */
public class Tree {

    /**
     * Stays null when buildTree stops before searching (fewer than two classes), but is set on
     * nodes stopped by the depth limit or zero gain, so a non-null split does not imply children.
     */
    private SplitInfo splitInfo;

    // Reference to the children, and if its a leaf node or
    // not
    private Map<String, Tree> Children = Collections.emptyMap();

    // Class counts of the records reaching this node
    private Map<String, Integer> classCounts = Collections.emptyMap();

    /**
     * Static, so one value is shared by every Tree: getTreeDepth() and printTreeStats set it to 0
     * before walking, and getTreeDepth(int) only ever raises it.
     */
    private static int maxDepth = 0;

    /**
     * Empty constructor
     */
    public Tree() {
    }

    /**
     * Hook for loading dynamic properties; currently none are used.
     */
    public void loadProperties(PropertyManager propertyManager, ClassifierConstants.PredictionType predictionType) {
    }

    /**
     * loadProperties does nothing, so this builds the same empty node as Tree(); buildTree reads
     * the depth limit from the PropertyManager itself on each call.
     */
    public Tree(PropertyManager propertyManager, ClassifierConstants.PredictionType predictionType) {
        loadProperties(propertyManager, predictionType);
    }

    // get max depth based on prediction type
    private static long getMaxTreeDepth(PropertyManager propertyManager, ClassifierConstants.PredictionType predictionType) {
        // A result of 0 (property missing, set to 0, or a prediction type not listed) disables the
        // depth limit, because buildTree applies the limit only when it is above 0.
        long maxTreeDepth = 0;
        switch(predictionType) {
            case APP:
                maxTreeDepth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_APP", 0l);
                break;
            case PHONEON:
                maxTreeDepth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_PHONEON", 0l);
                break;
            case PLACE:
                maxTreeDepth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_PLACE", 0l);
                break;
            case PLACEMOVE:
                maxTreeDepth = propertyManager.getLongProperty("RF_MAX_TREE_DEPTH_PLACEMOVE", 0l);
                break;
            default:
                break;
        }
        return maxTreeDepth;
    }

    public Tree buildTree(final DataRecords subSet, PropertyManager propertyManager, ClassifierConstants.PredictionType predictionType, AttributeSelection attributeSelection) {
        // The root starts at depth 0; the node returned is this same object, now filled in.
        return buildTree(subSet, propertyManager, predictionType, attributeSelection, 0);

    }

    /**
     * Fills this node in place. Example: with RF_MAX_TREE_DEPTH_PLACE = 2, the root (depth 0) and
     * its children (depth 1) may split, while nodes at depth 2 keep their counts and split but get
     * no children.
     */
    private Tree buildTree(final DataRecords subSet, PropertyManager propertyManager, ClassifierConstants.PredictionType predictionType, AttributeSelection attributeSelection, int depth) {
        classCounts = calculateDataClassCounts(subSet);
        // An empty subset yields an empty count map, so size < 2 already covers it; a node with
        // one class, e.g. {yes=5}, is pure and becomes a leaf.
        if (classCounts.size() < 2 || subSet.getNumRecords() == 0) {
            return this;
        }

        // The split is searched before the depth check, so depth-capped nodes still carry a
        // splitInfo.
        splitInfo = attributeSelection.findOptimumSplit(subSet, classCounts);

        long maxTreeDepth = getMaxTreeDepth(propertyManager, predictionType);

        if (maxTreeDepth > 0 && depth >= maxTreeDepth) {
            return this;
        }

        // the data could not be split - gain was 0
        if (splitInfo.getBestAttributeIndex() < 0 || !splitInfo.isMaxGainPositive()) {
            return this;
        }

        // split the data based on the provided split - distribute the data
        Map<String, DataRecords> dataSplitIntoArrays = splitData(subSet);

        // Children keeps the empty map unless at least one partition exists, which keeps isLeaf()
        // tied to whether children were added.
        if (dataSplitIntoArrays.size() > 0) {
            Children = Maps.newHashMap();
        }

        // recursively build subtree
        for (Entry<String, DataRecords> dataSet : dataSplitIntoArrays.entrySet()) {
            // The child is stored before it is built; its buildTree mutates it in place, so the
            // returned reference is not needed.
            Tree child = new Tree(propertyManager, predictionType);
            Children.put(dataSet.getKey(), child);
            child.buildTree(dataSet.getValue(), propertyManager, predictionType, attributeSelection, depth+1);
        }

        return this;
    }

    /**
     * Discrete splits get one group per distinct value, e.g. red, blue, red gives red (2 records)
     * and blue (1). Numeric splits send a value below the split point to "0" and the rest to "1":
     * with split point 5.0, value 3 goes to "0" while 5 and 7 go to "1".
     */
    private HashMap<String, DataRecords> splitData(DataRecords data) {

        // Map used to return the sets
        HashMap<String, DataRecords> splitResults = new HashMap<String, DataRecords>();

        // Separate lists of records per split value
        Map<String, ArrayList<DataRecord>> allDataMap = new HashMap<String, ArrayList<DataRecord>>();

        // if the data has a discrete split point, we can just split by the value
        // otherwise we have to split by a point
        boolean splitAttIsDiscrete = splitInfo.isSplitAttributeIsDiscrete();

        if (!splitAttIsDiscrete) {
            // Both numeric sides exist even if one stays empty, so passRecordDownTree always finds
            // children "0" and "1"; an empty side becomes a leaf child with no counts.
            allDataMap.put("0", new ArrayList<DataRecord>());
            allDataMap.put("1", new ArrayList<DataRecord>());
        }

        for (DataRecord dataRecord : data.getDataRecords()) {
            String attributeValue = dataRecord.getAttributeValues().get(splitInfo.getBestAttributeIndex());

            // if the attribute is discrete do lookup and insert if doesnt exist
            if (splitAttIsDiscrete) {
                ArrayList<DataRecord> attributeRecords  = allDataMap.get(attributeValue);
                if (attributeRecords == null) {
                    ArrayList<DataRecord> dataRecords = new ArrayList<DataRecord>();
                    dataRecords.add(dataRecord);
                    allDataMap.put(attributeValue, dataRecords); 
                } else {
                    attributeRecords.add(dataRecord);
                }            
            } else {
                //for numeric, we insert to either left (0) or right (1)
                double valueToDouble = Double.parseDouble(attributeValue);
                // This strict < must match passRecordDownTree so training and prediction send a
                // value equal to the split point to the same side, "1". A non-numeric value makes
                // Double.parseDouble throw NumberFormatException.
                if (valueToDouble < splitInfo.getSplitPoint()) {
                    (allDataMap.get("0")).add(dataRecord); ///left        
                } else {
                    (allDataMap.get("1")).add(dataRecord); ///right
                }
            }
        }

        for (Map.Entry<String, ArrayList<DataRecord>> entry : allDataMap.entrySet())
        {
            // Each partition keeps the parent's attribute definitions and class attribute, so
            // children index the same columns.
            DataRecords dataRecords = new DataRecords(entry.getValue(), data.getAttributes(), data.getClassAttribute());
            splitResults.put(entry.getKey(), dataRecords);
        }

        // Return
        return splitResults;
    }

    /**
     * Counts records per class label, e.g. yes, no, yes gives {yes=2, no=1}; with no records it
     * returns the immutable empty map.
     */
    private static Map<String, Integer> calculateDataClassCounts(final DataRecords records) {
        if (records.getNumRecords() == 0) {
            return Collections.emptyMap();
        }

        Map<String, Integer> classCounts = Maps.newHashMap();

        for (DataRecord record : records.getDataRecords()) {
            String curClass = record.getClassLabel();
            Integer value = classCounts.get(curClass);
            if (value != null) {
                classCounts.put(curClass, value + 1);
            } else {
                classCounts.put(curClass, 1);
            }
        }

        return classCounts;
    }

    /**
     * Applies the operation to each direct child.
     */
    public void iterate(Function<Tree, Boolean> operation) {
        // Visits direct children only and ignores the Boolean result; deeper traversal is left to
        // the operation, as the pruning function does by building a pruner per child.
        for (Tree tree : Children.values()) {
            operation.apply(tree);
        }
    }

    /**
     * Passes the record down the tree and returns the class counts of the node it reaches.
     */
    public Map<String, Integer> passRecordDownTree(DataRecord dataRecord) {
        // Leaves answer with their own counts, including nodes stopped by depth or gain, whose
        // counts can hold several classes.
        if (this.isLeaf()) {
            return this.classCounts;
        }

        int splitAttributeValue = splitInfo.getBestAttributeIndex();

        // discrete splits, have their split values in children array
        if (splitInfo.isSplitAttributeIsDiscrete()) {
            // A value never seen during training has no child, so the record stops here and gets
            // this internal node's counts, e.g. {yes=4, no=6}.
            return Children.get(dataRecord.getAttributeValues().get(splitAttributeValue)) == null ? classCounts :
                    Children.get(dataRecord.getAttributeValues().get(splitAttributeValue)).passRecordDownTree(dataRecord);

        } else {
            // Same < comparison as splitData; a non-numeric value throws NumberFormatException.
            double attributeValueAsDouble = Double.parseDouble(dataRecord.getAttributeValues().get(splitAttributeValue));

            if (attributeValueAsDouble < splitInfo.getSplitPoint()) {
                return Children.get("0").passRecordDownTree(dataRecord);
            } else {
                return Children.get("1").passRecordDownTree(dataRecord);
            }
        }
    }

    /**
     * true drops every subtree but keeps splitInfo and classCounts, so the node then answers with
     * its own counts; false changes nothing.
     */
    void setLeaf(boolean isLeaf) {
        if (isLeaf) {
            Children.clear();
        }
    }

    /**
     * Return major class value for current node
     * @return major class value
     */
    private String getMajorityClass() {
        // Strict > keeps the first maximum in HashMap iteration order, so ties depend on that
        // order; an empty map leaves the initial value.
        String majorityClass = "";
        Integer maxValue = Integer.MIN_VALUE;
        for (final Entry<String, Integer> entry : classCounts.entrySet()) {
            if (entry.getValue() > maxValue) {
                maxValue = entry.getValue();
                majorityClass = entry.getKey();
            }
        }
        return majorityClass;
    }

    /**
     * The number of elements remaining at this point in the Tree.
     */
    private int getSize() {
        int totalSize = 0;
        for (final Entry<String, Integer> dist : classCounts.entrySet()) {
            totalSize += dist.getValue();
        }
        return totalSize;
    }

    /**
     * The pessimistic error estimate for the data remaining at that node.
     */
    double getErrorRate() {
        // Treats this node as a leaf: after the next two lines rightCount holds the records
        // outside the majority class. Example: {yes=6, no=2} gives population 8 and 2 errors. The
        // bound is then scaled by 8 into an estimated error count comparable with
        // getChildrenErrorRate.
        String majorClass = getMajorityClass();
        int population = getSize();

        double rightCount = classCounts.get(majorClass);
        rightCount = population - rightCount;
        double error = getErrorUpperBound(population, rightCount);

        // Render as maximum error estimate
        return error * population;
    }

    /**
     * Gets the error rate accumulated by the children and current node.
     */
    double getChildrenErrorRate() {

        // Sums the leaf estimates of the whole subtree, for comparison with getErrorRate() of the
        // same node.
        if (this.isLeaf()) {
            return getErrorRate();
        }

        // Otherwise we return the sum of the children's error rate
        double summation = 0;
        for (Entry<String, Tree> dist : Children.entrySet()) {
            summation += dist.getValue().getChildrenErrorRate();
        }
        return summation;
    }

    /**
     * Computes a pessimistic upper bound on the error rate.
     */
    private static double getErrorUpperBound(double population, double errorCount) {
        // Computes (f + z²/2N + z·sqrt(f/N − f²/N + z²/4N²)) / (1 + z²/N) with f = errorCount/N
        // and N = population, clamped at 0.
        double errorRate;
        double z = 0.6744897501960816D;
        double zSquared = z * z;
        double estimate;

        // When errors equal population, including 0 of 0, the estimate is 0, which also avoids
        // dividing by a zero population.
        if (errorCount != population) {
            errorRate = errorCount / population;
            double lhsSquareRoot = errorRate / population - errorRate * errorRate / population + zSquared / (4.0 * population * population);
            double numerator = errorRate + zSquared / (2.0 * population) + z * Math.sqrt(lhsSquareRoot);
            double denominator = 1 + zSquared / population;
            estimate = numerator / denominator;

            // Fix the estimates
            estimate = (estimate < 0) ? 0 : estimate;

        } else {
            estimate = 0;
        }

        return estimate;
    }

    /**
     * @return the Tree printed from the given indentation level.
     */
    private String toString(int level) {
        // Only leaves print text; an internal node adds a newline and one "|   " per level before
        // each child, so depth shows as indentation. Any exception is printed and replaced by the
        // fallback message.
        try {
            StringBuffer buffer = new StringBuffer();

            if (this.isLeaf()) {
                return printLeaf();
            }  else if (this.splitInfo.isSplitAttributeIsDiscrete()) {

                // Discrete children print in HashMap key order, which is unsorted.
                for (String key : Children.keySet()) {
                    buffer.append("\n");
                    for (int j = 0; j < level; j++) {
                        buffer.append("|   ");
                    }
                    buffer.append(Children.get(key).toString(level + 1));
                }

            } else {
            	// Numeric nodes print the "0" side (below the split point) before the "1" side.
            	buffer.append("\n");
            	for (int j = 0; j < level; j++) {
            		buffer.append("|   ");
            	}
            	buffer.append(Children.get("0").toString(level + 1));
            	
            	buffer.append("\n");
            	for (int j = 0; j < level; j++) {
            		buffer.append("|   ");
            	}
            	buffer.append(Children.get("1").toString(level + 1));
            }

            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Tree: tree can't be printed";
    }

    /**
     * Shows only the "yes" and "no" counts, a missing one as 0; any other class label is not
     * shown.
     */
    private String printLeaf() throws Exception {

        if (classCounts != null) {

            Integer yesCount = classCounts.get("yes") != null ? classCounts.get("yes") : 0;
            Integer noCount = classCounts.get("no") != null ? classCounts.get("no") : 0;

            return " LEAF: yes = " + yesCount + ", no = " + noCount;
        }
        return "NA";
    }

    boolean isLeaf() {
        return Children.isEmpty();
    }

    /**
     * Pre-order layout: class-count size, then per class the label's byte length, bytes and count;
     * then 1 for a leaf or 0; then, for internal nodes, splitInfo, child count and, per child, key
     * length, key bytes and the child's subtree. ByteBuffer throws BufferOverflowException if the
     * buffer is too small.
     */
    public void serialise(ByteBuffer buffer) {
        buffer.putInt(classCounts.size());
        for(Entry<String, Integer> entry : classCounts.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();

            // Lengths are in bytes of the platform default charset, which deserialise also uses
            // through new String(byte[]), so both ends need the same default.
            buffer.putInt(key.getBytes().length);
            buffer.put(key.getBytes());
            buffer.putInt(value);
        }

        if (isLeaf()) {
            buffer.putInt(1);
        } else {
            buffer.putInt(0);
        }

        // Leaves write no splitInfo, so a depth-capped node's split is not saved and reads back as
        // null.
        if (!isLeaf()) {
            splitInfo.serialise(buffer);

            // write how many children if not leaf
            buffer.putInt(Children.size());

            // for each child
            for(Entry<String, Tree> entry : Children.entrySet()) {
                Tree value = entry.getValue();
                String key = entry.getKey();
                // write the string as a byte array
                buffer.putInt(key.getBytes().length);
                buffer.put(key.getBytes());

                value.serialise(buffer);
            }
        }
    }

    /**
     * Reads the layout serialise writes, in the same order. On a new Tree, anything absent from
     * the stream keeps its default: zero classes leave the empty map and a leaf keeps splitInfo
     * null.
     */
    public void deserialise(ByteBuffer buffer) {
        int classCountSize = buffer.getInt();
        if (classCountSize > 0) {
            classCounts = Maps.newHashMap();
            for (int i = 0; i < classCountSize; ++i) {
                byte[] dest = Classifier.allocateByteArray(buffer.getInt());
                buffer.get(dest);
                // intern() lets repeated labels and child keys share one String instance across
                // the tree.
                String key = new String(dest).intern();
                Integer value = buffer.getInt();

                classCounts.put(key, value);
            }
        }

        int isLeaf = buffer.getInt();

        if (isLeaf == 0) {
            splitInfo = new SplitInfo();
            splitInfo.deserialise(buffer);

            int childrenSize = buffer.getInt();
            // serialise writes 0 only for nodes with children, so this count is normally above 0;
            // a zero count would leave Children empty and the node would act as a leaf.
            if (childrenSize > 0) {
                Children = Maps.newHashMap();
            }
            for (int i = 0; i < childrenSize; ++i) {
                Tree value = new Tree();

                byte[] dest = Classifier.allocateByteArray(buffer.getInt());
                buffer.get(dest);
                String key = new String(dest).intern();

                value.deserialise(buffer);

                Children.put(key, value);
            }
        }
    }

    /**
     * Resets the shared maxDepth before walking. Both nodes and depth are reported one below the
     * raw values: for a root with two leaf children, nodeCount() is 3 and maxDepth becomes 1,
     * giving Num Nodes = 2, Num Leaves = 2, Depth = 0.
     */
    public String printTreeStats() {
        if (Children == null) {
            return "Tree: no model has been built yet.";
        } else {
            maxDepth = 0;
            int globalNumNodes = nodeCount() - 1;
            getTreeDepth(0);
            int globalDepth = maxDepth - 1;
            return "\n" + "Tree" + "\n====\n" + "Num Nodes = " + globalNumNodes +
            		"\n" + "Num Leaves = " + leafCount() +
                    "\n" + "Depth = " + globalDepth + "\n" + this.toString(0) + "\n";
        }
    }

    /**
     * Counts childless nodes, including nodes stopped by depth or gain; a lone node returns 1.
     */
    public int leafCount() {
        if (this.isLeaf()) {
            return 1;
        } else {
            int size = 0;
            for (Entry<String, Tree> dist : Children.entrySet()) {
                size += dist.getValue().leafCount();
            }
            return size;
        }
    }

    /**
     * Get the count of such nodes in the Tree
     */
    public int nodeCount() {
        // Counts this node and every descendant; a root with two leaf children gives 3.
        if (!this.isLeaf()) {
            int size = 1;
            for (Entry<String, Tree> dist : Children.entrySet()) {
                size += dist.getValue().nodeCount();
            }
            return size;
        }
        return 1;
    }

    /**
     * Traverse through the tree, finding the maximum depth.
     */
    int getTreeDepth() {
        // Gives the deepest level index minus one, e.g. 0 for a root with only leaf children and
        // -1 for a lone leaf; the reset stops an earlier walk from leaking in.
        maxDepth = 0;
        getTreeDepth(0);
        return maxDepth - 1;
    }

    /**
     * Traverse through the tree, finding the maximum depth from this node. Indexing starts from 0. A
     * leaf node will return 0.
     */
    public int getTreeDepth(int treeDepth) {
        // Raises the static maxDepth to the largest treeDepth seen; the value returned is that
        // shared maximum, not necessarily this subtree's depth, so callers reset maxDepth first.
        if (this.isLeaf()) {
            // leaf
        } else {
            for (Entry<String, Tree> dist : Children.entrySet()) {
                dist.getValue().getTreeDepth(treeDepth + 1);
            }
        }
        if (treeDepth > maxDepth) {
            maxDepth = treeDepth;
        }
        return maxDepth;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Each child in Children prints through this same method, so the output covers the whole
        // subtree on one line.
        builder.append("Tree [classCounts=").append(classCounts).append(", isLeaf=").append(isLeaf())
                .append(", splitInfo=").append(splitInfo).append(", Children=").append(Children)
                .append("]");
        return builder.toString();
    }

}
