/*
 * Trains, queries and persists a bagged ensemble of RandomForestTree instances whose settings come
 * from per-prediction-type properties. loadProperties fills the fields that buildClassifier, the
 * voting methods and serialise later read. One seeded Random is shared by every bag, so a fixed
 * seed reproduces the same sequence of bags. Binary prediction types are classified by a weighted
 * vote over soft per-tree votes, and other types by one vote per tree or by summed probabilities,
 * while regress averages raw tree outputs. serialise writes one zip entry per tree, and
 * deserialise rebuilds the list on a thread pool through the synchronized addTreeToForest, the
 * point where trees and node and leaf counts are added.
 */
package com.solmero.consia.ml.classifiers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.builder.ModelThreadPool;
import com.solmero.consia.ml.tree.builder.TreeBuilder;
import com.solmero.consia.ml.utils.ProbabilityResultsComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class RandomForest extends Classifier {

    /**
     * Orders ranked results for classifyRanked using the ProbabilityResultsComparator from the
     * imported package; a Guava Ordering is immutable, so one static instance serves every call.
     */
    private static final Ordering<ProbResults> PROB_RESULTS_ORDERING = Ordering.from(new ProbabilityResultsComparator());
    private static final Integer ONE = Integer.valueOf(1);
    /**
     * Starting floor for weightedVote, below any weighted vote while votes and weights are not
     * negative, so the first label compared is always taken.
     */
    private static final BigDecimal MINUS_ONE = BigDecimal.valueOf(-1.0);
    private String class1Label;
    private String class2Label;
    /**
     * Configured tree count: buildClassifier and serialise loop to it and the ranked vote divides
     * by it, while deserialise leaves it unchanged and getNumTrees reports the list size instead.
     */
    private long numTrees;
    private long bagPercentSize;
    /**
     * loadProperties sets these per-class limits only for APP, PHONEON, PLACEMOVE, BATTERYCHARGE
     * and BATTERYCHARGEDURATION, so other types keep the previous values, which are zero on a new
     * forest.
     */
    private long minNumRecordsPerClass;
    private long maxNumRecordsPerClass;
    /**
     * The weights scale the summed soft votes in weightedVote and are passed to every tree's
     * classify; they start at zero and only some prediction types load them.
     */
    private BigDecimal class1Weight;
    private BigDecimal class2Weight;
    private long randomSeed;
    /**
     * Reseeded in loadProperties and loadPropertiesFromAnotherForest and consumed by each bag in
     * turn, so the tree order and the bag contents are tied together.
     */
    private Random randomGenerator;
    private boolean traceTreeIteration = false;
    /**
     * Filled only through addTreeToForest, which keeps nodeCount and leafCount in step with it.
     */
    private final List<RandomForestTree> trees = Lists.newArrayList();
    private final PredictionType predictionType;
    /**
     * Upper bound on how long deserialise waits for all tree-loading tasks before failing with an
     * IOException.
     */
    private final long modelLoadTimeoutMins;

    private final long maxTreeDepth;
    private int numDeserialisationThreads;
    public static final String PREDICT_ML_DATA_MODEL_TREE_DESERIALIZATION_THREADS = "PREDICT_ML_DATA_MODEL_TREE_DESERIALIZATION_THREADS";
    private int nodeCount;
    private int leafCount;
    private boolean useRandomSplitting = true;


    /**
     * Defaults of five trees and zero weights apply before loadProperties, so a prediction type
     * that it does not handle keeps five trees, and types that load no weights keep zero weights.
     */
    public RandomForest(PropertyManager properties, PredictionType predictionType_, String ClassifierType_) {
        super(ClassifierType_, predictionType_.getClassCount());
        numTrees = 5L;
        class1Weight = BigDecimal.ZERO;
        class2Weight = BigDecimal.ZERO;
        predictionType = predictionType_;
        // These three final values are read once here, so a later loadProperties call does not
        // change the depth, the pool size or the timeout.
        this.maxTreeDepth = TreeBuilder.getMaxTreeDepth(properties, predictionType_);
        this.numDeserialisationThreads = ModelThreadPool.getThreadsByCoreProperty(PREDICT_ML_DATA_MODEL_TREE_DESERIALIZATION_THREADS, properties);
        this.modelLoadTimeoutMins = properties.getLongProperty("MODEL_LOAD_TIMEOUT_MINS");
        loadProperties(predictionType_,properties);
    }

    @Override
    public void loadProperties(PredictionType predictionType_, PropertyManager properties) {
        class1Label = properties.getStringProperty("ML_CLASS1_LABEL");
        class2Label = properties.getStringProperty("ML_CLASS2_LABEL");

        if (predictionType_ == PredictionType.APP) {
            class1Weight = asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_APP"));
            class2Weight = asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_APP"));
            numTrees = properties.getLongProperty("RF_NUM_TREES_APP");
            minNumRecordsPerClass = properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_APP");
            maxNumRecordsPerClass = properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_APP");
        } else if (predictionType_ == PredictionType.PHONEON) {
            class1Weight = asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_PHONEON"));
            class2Weight = asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_PHONEON"));
            numTrees = properties.getLongProperty("RF_NUM_TREES_PHONEON");
            minNumRecordsPerClass = properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_PHONEON");
            maxNumRecordsPerClass = properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_PHONEON");
        } else if (predictionType_ == PredictionType.PLACE) {
            numTrees = properties.getLongProperty("RF_NUM_TREES_PLACE");
        } else if (predictionType_ == PredictionType.MOST_LIKELY_APPS) {
            numTrees = properties.getLongProperty("PREDICT_RF_NUM_TREES_MOST_LIKELY_APPS");
        } else if (predictionType_ == PredictionType.CONTACTS) {
            numTrees = properties.getLongProperty("PREDICT_RF_NUM_TREES_CONTACTS");
        } else if (predictionType_ == PredictionType.PLACEMOVE) {
            class1Weight = asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_PLACEMOVE"));
            class2Weight = asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_PLACEMOVE"));
            numTrees = properties.getLongProperty("RF_NUM_TREES_PLACEMOVE");
            minNumRecordsPerClass = properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_PLACEMOVE");
            maxNumRecordsPerClass = properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_PLACEMOVE");
        } else if (predictionType_ == PredictionType.BATTERYCHARGE) {
            class1Weight = asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_BATTERYCHARGE"));
            class2Weight = asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_BATTERYCHARGE"));
            numTrees = properties.getLongProperty("RF_NUM_TREES_BATTERYCHARGE");
            minNumRecordsPerClass = properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_BATTERYCHARGE");
            maxNumRecordsPerClass = properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_BATTERYCHARGE");
        } else if (predictionType_ == PredictionType.BATTERYDRAIN) {
            numTrees = properties.getLongProperty("RF_NUM_TREES_BATTERYDRAIN");
        } else if (predictionType_ == PredictionType.BATTERYCHARGEDURATION) {
            class1Weight = asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_BATTERYCHARGEDURATION"));
            class2Weight = asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_BATTERYCHARGEDURATION"));
            numTrees = properties.getLongProperty("RF_NUM_TREES_BATTERYCHARGEDURATION");
            minNumRecordsPerClass = properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_BATTERYCHARGEDURATION");
            maxNumRecordsPerClass = properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_BATTERYCHARGEDURATION");
        } 
        // These settings are read for every type; creating a new Random restarts the seeded
        // sequence, so calling this again before buildClassifier reproduces the same bags.
        randomSeed = properties.getLongProperty("ML_RANDOM_SEED");
        randomGenerator = new Random(randomSeed);
        bagPercentSize = properties.getLongProperty("RF_BAG_PERCENT_SIZE");
        // Only the string true, in any letter case, turns random attribute splitting on; any other
        // value turns it off.
        useRandomSplitting = properties.getStringProperty("ML_RANDOM_ATTRIBUE_SPLITTER").equalsIgnoreCase("true");
        this.traceTreeIteration = properties.getBooleanProperty("ML_OUTPUT_CLASSIFICATION_DEBUG");
    }

    /**
     * Copies labels, weights, seed and bagging settings but not the trees, splitting flag, trace
     * flag, depth or thread count; the generator is rebuilt from the copied seed, so this forest
     * starts the seeded sequence from its beginning, whatever the source has already drawn.
     */
    public void loadPropertiesFromAnotherForest(RandomForest from) {
        class1Label = from.class1Label;
        class2Label = from.class2Label;
        class1Weight = from.class1Weight;
        class2Weight = from.class2Weight;
        randomSeed = from.randomSeed;
        randomGenerator = new Random(randomSeed);
        numTrees = from.numTrees;
        bagPercentSize = from.bagPercentSize;
        minNumRecordsPerClass = from.minNumRecordsPerClass;
        maxNumRecordsPerClass = from.maxNumRecordsPerClass;
    }

    @Override
    public void buildClassifier(DataRecords trainingData, AttributeSelection attributeSelection) {
        trees.clear();
        for (int iterator = 0; iterator < numTrees; iterator++) {
            RandomForestTree tree = RandomForestTree.create(predictionType, iterator, traceTreeIteration);
            DataRecords currentBag = getCurrentBag(trainingData);
            tree.buildClassifier(currentBag, predictionType, attributeSelection, maxTreeDepth, useRandomSplitting);
            addTreeToForest(tree);
        }
    }

    // Called concurrently from the deserialisation pool
    private synchronized void addTreeToForest(RandomForestTree tree) {
        // The lock covers the list and both counters together, since the list is a plain ArrayList
        // and deserialise adds to it from several threads at once.
        trees.add(tree);
        this.nodeCount += tree.getTree().nodeCount();
        this.leafCount += tree.getTree().leafCount();
    }

    private DataRecords getCurrentBag(DataRecords trainingData) {
        // Binary prediction types get a dynamic bag bounded by the per-class limits, and every
        // other type gets a plain bag of bagPercentSize percent; both draw from the shared
        // generator.
        return predictionType.isBinaryClassification() ? Bagger.createDynamicBag(trainingData, bagPercentSize,
                minNumRecordsPerClass, maxNumRecordsPerClass, randomGenerator) : Bagger.createBag(trainingData,
                bagPercentSize, randomGenerator);
    }

    /**
     * Make predictions either using a weighted vote or simple majority
     */
    @Override
    public ProbResults classify(DataRecord record) {
        // The choice follows the prediction type: binary types use the weighted soft vote, and all
        // others use one vote per tree.
        return predictionType.isBinaryClassification() ? weightedVote(record) : majorityVote(record);
    }

    /**
     * The majority vote for classes will generate a ranked list of the classes.
     *
     * @param record record to classify.
     * @return a list of results.
     */
    @Override
    public List<ProbResults> classifyRanked(DataRecord record) {
        // Unlike classify, this path ignores the binary flag and always sums per-class
        // probabilities over every tree's ranked list.
        return majorityVoteAllClassesRanked(record);
    }

    /**
     * Counts one vote per tree for the class at the head of its ranked list; e.g. with 5 trees
     * voting A, A, B, A, B the result is A with 3 / 5 = 0.6.
     */
    private ProbResults majorityVote(DataRecord record) {
        Map<String, Integer> predictions = Maps.newHashMap();
        double class1WeightDbl = this.class1Weight.doubleValue();
        double class2WeightDbl = this.class2Weight.doubleValue();
        for (RandomForestTree currentTree : this.trees) {
            List<ProbResults> probResultsList = currentTree.classify(record,numberOfClasses,class1WeightDbl,class2WeightDbl);
            ProbResults r = probResultsList.get(0);
            String predictedClass = r.getMostLikelyClass();
            if (predictions.get(predictedClass) != null) {
                predictions.put(predictedClass, predictions.get(predictedClass) + 1);
            } else {
                predictions.put(predictedClass, ONE);
            }
        }
        // Strict greater-than keeps the first class reached in HashMap iteration order when counts
        // tie, so label order does not decide ties.
        int maxVotes = 0;
        String maxVotesClass = "";
        for (Map.Entry<String, Integer> entry : predictions.entrySet()) {
            if (entry.getValue() > maxVotes) {
                maxVotes = entry.getValue();
                maxVotesClass = entry.getKey();
            }
        }
        // Divides by the list size, so with no trees the result is an empty class name with 0 / 0,
        // which is NaN.
        double percentage = maxVotes / (double) this.trees.size();
        return new ProbResults(maxVotesClass, percentage);
    }

    /**
     * A class absent from one tree's ranked list gets nothing from that tree, so only classes some
     * tree lists appear in the result.
     */
    private List<ProbResults> majorityVoteAllClassesRanked(DataRecord record) {
        Map<String, Double> predictions = Maps.newHashMap();
        double class1WeightDbl = this.class1Weight.doubleValue();
        double class2WeightDbl = this.class2Weight.doubleValue();
        for (RandomForestTree currentTree : this.trees) {
            for (ProbResults probResults : currentTree.classify(record,numberOfClasses,class1WeightDbl,class2WeightDbl)) {
                String predictedClass = probResults.getMostLikelyClass();
                double probability = probResults.getPredictionProbability();
                if (predictions.get(predictedClass) != null) {
                    predictions.put(predictedClass, probability + predictions.get(predictedClass));
                } else {
                    predictions.put(predictedClass, probability);
                }
            }
        }
        List<ProbResults> classifications = Lists.newArrayList();
        for (Map.Entry<String, Double> entry : predictions.entrySet()) {
            // Divides by configured numTrees rather than the list size; e.g. with 4 trees giving
            // class A 0.5, 0.7, 1.0 and nothing, A scores 2.2 / 4 = 0.55.
            double score = entry.getValue() / numTrees;
            classifications.add(new ProbResults(entry.getKey(), score));
        }
        return PROB_RESULTS_ORDERING.immutableSortedCopy(classifications);
    }

    private ProbResults weightedVote(DataRecord record) {
        Map<String, BigDecimal> classVotes = calculateClassVotes(record);
        BigDecimal votes = MINUS_ONE;
        String predictedClass = "";
        // Class1 wins a tie in either iteration order: visited second it needs only
        // greater-or-equal, while class2 visited second needs strictly greater; e.g. 10 trees with
        // raw votes 4 and 6 and weights 2 and 1 give 8 against 6, so class1 is chosen.
        for (Map.Entry<String, BigDecimal> entry : classVotes.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(class1Label)) {
                BigDecimal weightedVotes = entry.getValue().multiply(class1Weight);
                if (weightedVotes.compareTo(votes) >= 0) {
                    predictedClass = entry.getKey();
                } else {
                    // Resetting to the previous best keeps the running maximum when class1 loses.
                    weightedVotes = votes;
                }
                votes = weightedVotes;
            } else if (entry.getKey().equalsIgnoreCase(class2Label)) {
                BigDecimal weightedVotes = entry.getValue().multiply(class2Weight);
                if (weightedVotes.compareTo(votes) > 0) {
                    predictedClass = entry.getKey();
                    votes = weightedVotes;
                }
            }
        }
        // With the example above this gives 8 / 10 = 0.8; weights above one can push the result
        // past 1.
        double percentage = votes.doubleValue() / trees.size();
        return new ProbResults(predictedClass, percentage);
    }

     /**
      * Pools every value from every tree into one list before averaging, so a tree that returns
      * more values carries more weight; the mean goes out as the class string with probability 1.
      */
     public ProbResults regress(DataRecord record) {
        List<Double> values = new ArrayList<>();
        for (RandomForestTree currentTree : this.trees) {
            values.addAll(currentTree.regressValues(record));
        }
        double regressionValue = calcMean(values);
        return new ProbResults(Double.toString(regressionValue),1);
    }

    private static double calcMean(List<Double> regressionValues) {
        double sum = 0;
        for (double value : regressionValues) {
            sum = sum + value;
        }
        // An empty list gives 0 / 0, which is NaN.
        return sum / regressionValues.size();
    }        

    /**
     * Tallies votes for each class using the class votes produced from each tree
     *
     * @param record instance to get predictions for
     * @return map of classes and votes for them
     */
    private Map<String, BigDecimal> calculateClassVotes(DataRecord record) {
        // Seeding both labels with zero means the map holds both keys even when there are no
        // trees.
        Map<String, BigDecimal> predictions = Maps.newHashMap();
        predictions.put(class1Label, BigDecimal.ZERO);
        predictions.put(class2Label, BigDecimal.ZERO);
        double class1WeightDbl = this.class1Weight.doubleValue();
        double class2WeightDbl = this.class2Weight.doubleValue();
        for (RandomForestTree currentTree : this.trees) {
            List<ProbResults> rankedResults = currentTree.classify(record,numberOfClasses,class1WeightDbl,class2WeightDbl);
            final ProbResults probResults = rankedResults.get(0);
            // Each tree spends one whole vote: its top probability goes to the class it predicted
            // and the rest goes to the other label, so the totals add up to the tree count; e.g. a
            // tree predicting class2 at 0.7 adds 0.7 to class2 and 0.3 to class1.
            BigDecimal class1Votes = BigDecimal.valueOf(probResults.getPredictionProbability());
            BigDecimal class2Votes = BigDecimal.ONE.subtract(class1Votes);

            // Any predicted class other than class1Label, ignoring case, is credited as class2.
            if (probResults.getMostLikelyClass().equalsIgnoreCase(class1Label)) {
                predictions.put(class1Label, predictions.get(class1Label).add(class1Votes));
                predictions.put(class2Label, predictions.get(class2Label).add(class2Votes));
            } else {
                predictions.put(class2Label, predictions.get(class2Label).add(class1Votes));
                predictions.put(class1Label, predictions.get(class1Label).add(class2Votes));
            }
        }
        return predictions;
    }

    @Override
    public void serialise(OutputStream output) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream treeByteOutputStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(byteArrayOutputStream));
        try {
            // Entries are named RandomForestTree followed by the index and cover the first
            // numTrees trees, so the list must hold at least that many.
            for (int currentTree = 0; currentTree < numTrees; currentTree++) {
                RandomForestTree tree = trees.get(currentTree);
                ZipEntry entry = new ZipEntry("RandomForestTree"+currentTree);
                zipOutputStream.putNextEntry(entry);
                // One scratch buffer is reset for each tree so that each entry holds only that
                // tree's bytes.
                treeByteOutputStream.reset();
                DataOutputStream treeOutputStream = new DataOutputStream(treeByteOutputStream);
                tree.serialise(treeOutputStream);
                zipOutputStream.write(treeByteOutputStream.toByteArray());
                zipOutputStream.closeEntry();
            }
        } finally {
            zipOutputStream.close();
        }
        output.write(byteArrayOutputStream.toByteArray());
    }

    @Override
    public void deserialise(final ZipFile zipFile, final PredictionType predictionType) throws IOException {
        final long startMs = System.currentTimeMillis();

        // Start by clearing any old trees and organising the threads to handle new tree creation
        trees.clear();
        ExecutorService pool = ModelThreadPool.createThreadPool(numDeserialisationThreads);
        List<Future<Void>> futures = Lists.newArrayList();

        for(Object entryObj : Collections.list(zipFile.entries())) {
            final ZipEntry entry = (ZipEntry)entryObj;
            futures.add(pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    RandomForestTree tree = RandomForestTree.create(predictionType, -1, traceTreeIteration);
                    InputStream treeInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                    tree.deserialise(new DataInputStream(treeInputStream));
                    addTreeToForest(tree);
                    return null;
                }
            }));
        }

        // shutdown refuses new tasks but lets the submitted ones finish, which awaitTermination
        // needs in order to return before the timeout.
        pool.shutdown();

        try {
            // On timeout the running tasks are interrupted and the load fails, while trees already
            // added stay in the list.
            if(!pool.awaitTermination(modelLoadTimeoutMins, TimeUnit.MINUTES)) {
                logger.w("RandomForest.deserialise(): deserialising model timed out before completion");
                pool.shutdownNow();
                throw new IOException("RandomForest.deserialise(): deserialising model timed out before completion");
            }
            else { 
                // Task failures surface here; the first one met in submission order is rethrown as
                // an IOException carrying its cause.
                for (Future<Void> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        throw new IOException("RandomForest.deserialise(): failed to deserialise tree", e.getCause());
                    }
                }
                long loadTimeMs = System.currentTimeMillis() - startMs;
                logger.d("RandomForest.deserialise(): Time to deserialise models: %d ms", loadTimeMs);
            } 
        }
        catch (InterruptedException e) {
            // An interrupt while waiting is only logged, and the method returns normally with
            // whatever trees were added so far.
            logger.w("RandomForest.deserialise(): Interrupted while deserialising model.", e);
        }
    }

    @Override
    public String printStats() {
        String classifierInfo = "";
        // Puts a space before each tree's stats, so no trees gives an empty string.
        for (int currentTree = 0; currentTree < trees.size(); currentTree++) {
            classifierInfo = classifierInfo + " " + this.trees.get(currentTree).printStats();
        }
        return classifierInfo;
    }

    public long getNumTrees() {
        // Counts the trees actually built or loaded, which can differ from the configured numTrees
        // after deserialise.
        return trees.size();
    }

    public List<RandomForestTree> getTrees() {
        // Returns the forest's own list, not a copy, so adding through it bypasses addTreeToForest
        // and its node and leaf counts.
        return trees;
    }


    private static BigDecimal asBigDecimal(String propValue) {
        // Goes through double, so the result is the decimal form that Double.toString gives; a
        // non-numeric string throws NumberFormatException.
        return BigDecimal.valueOf(Double.parseDouble(propValue));
    }
}
