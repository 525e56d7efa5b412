/*
 * Assembles training bags of FeatureSample records for tree building, using a Random supplied by
 * the caller. createDynamicBag chooses between a plain bag sized as a percentage of the records
 * and a rebalanced bag, the latter when the smaller class is below 0.8 times the larger. The
 * rebalancing path first sizes the majority draw from the fill limits, then handleNonEmptyMinority
 * and addAllMinoritySamples fill a list, drawing with replacement through nextInt.
 */
package com.solmero.consia.ml_new.classifiers;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.featurecapture.store.FeatureSampleStoreBuilder;

import java.util.List;
import java.util.Random;

public class Bagger {

    /**
     * Calls the supplier exactly bagSize times, so any duplicates come from the supplier; zero or
     * a negative size gives an empty store.
     */
    public static FeatureSampleStore createBag(Supplier<FeatureSample> featureSampleSupplier, long bagSize) {
        List<FeatureSample> bag = Lists.newArrayList();
        for (int i = 1; i <= bagSize; i++) {
            bag.add(featureSampleSupplier.get());
        }
        return FeatureSampleStoreBuilder.build(bag);
    }

    public static FeatureSampleStore createDynamicBag(FeatureSampleStore trainData, long bagPercentSize,
                                                      long minClassFillPercent,
                                                      long maxClassFillPercent, Random randomGenerator) {
        FeatureSampleStore bag;
        if (trainData.getDistinctClasses().asList().size() == 1) { //only 1 class label available
            // Truncates toward zero; e.g. 30 percent of 95 records is 28.5, so 28 samples.
            int dynamicBagSize = (int) ((bagPercentSize / 100.00d) * trainData.getNumRecords());
            bag = createBag(trainData.getRandomRecordSupplier(randomGenerator), dynamicBagSize);
        } else {
            ImmutableCollection<FeatureSample> minority = trainData.getMinority();
            ImmutableCollection<FeatureSample> majority = trainData.getMajority();
            // Minority size over majority size; e.g. 20 against 80 gives 0.25, below 0.8, so the
            // rebalanced bag is built.
            double majorityMinorityRatio = minority.size() / (double) majority.size();
            if ((majorityMinorityRatio < .80d) && (minority.size() > 0)) {
                bag = createAsymmetricBag(trainData, minClassFillPercent, maxClassFillPercent, randomGenerator);
            } else {
                //create random bag as before
                int dynamicBagSize = (int) ((bagPercentSize / 100.00d) * trainData.getNumRecords());
                bag = createBag(trainData.getRandomRecordSupplier(randomGenerator), dynamicBagSize);
            }
        }
        return bag;
    }

    /*  If minority size < maximum class size, choose all (or minumum class size if majority size < minumum class size))
     *  of the minority records and randomly select a % of majority records
     *  to try and get as close as possible to the majorityFill
     *  else if minority size > maximumMinoritySize only include maximumMinoritySize minority class records, and equal
     *  number of randomly selected from majority class.*/
    private static FeatureSampleStore createAsymmetricBag(FeatureSampleStore trainData, long minClassFillPercent,
                                                          long maxClassFillPercent, Random randomGenerator) {
        FeatureSampleStore bag;
        ImmutableList<FeatureSample> minority = ImmutableList.copyOf(trainData.getMinority());
        ImmutableList<FeatureSample> majority = ImmutableList.copyOf(trainData.getMajority());
        // The fill values are used here as sample counts, not as percentages.
        long maxClassSize = maxClassFillPercent;
        long distinctMajorityClassSize = majority.size();
        long minorityClassSize = minClassFillPercent;
        long majorityClassSize = maxClassSize;
        // The majority draw is capped at the max fill and, when the majority is smaller, is at
        // least the min fill; e.g. min 50 and max 200 give 200 for a majority of 500, 120 for 120
        // and 50 for 30.
        if (distinctMajorityClassSize < maxClassSize) {
            if (distinctMajorityClassSize < minorityClassSize) {
                majorityClassSize = minorityClassSize;
            } else {
                majorityClassSize = distinctMajorityClassSize;
            }
        }
        if (minority.size() > 0) {
            bag = FeatureSampleStoreBuilder
                    .build(handleNonEmptyMinority(minorityClassSize, majorityClassSize, randomGenerator, minority, majority));
        } else {
            // With no minority samples, this falls back to a random bag of half the records.
            int dynamicBagSize = (int) ((50 / 100.00d) * trainData.getNumRecords());
            bag = createBag(trainData.getRandomRecordSupplier(randomGenerator), dynamicBagSize);
        }
        return bag;
    }

    private static List<FeatureSample> handleNonEmptyMinority(long minClassSize, long maxClassSize,
                                                              Random randomGenerator, ImmutableList<FeatureSample> minority,
                                                              ImmutableList<FeatureSample> majority) {
        List<FeatureSample> subBag = Lists.newArrayList();
        // A minority larger than the cap is subsampled: cap draws from each class give equal
        // counts, 2 * cap samples in all.
        if (minority.size() > maxClassSize) {
            for (int i = 1; i <= maxClassSize; i++) { //select only maximum allowed
                subBag.add(minority.get(randomGenerator.nextInt(minority.size())));
            }
            for (int i = 1; i <= maxClassSize; i++) { //select only maximum allowed
                subBag.add(majority.get(randomGenerator.nextInt(majority.size())));
            }
        } else {
            addAllMinoritySamples(minClassSize, maxClassSize, randomGenerator, minority, majority, subBag);
        }
        return subBag;
    }

    private static void addAllMinoritySamples(long minClassSize, long maxClassSize, Random randomGenerator,
                                              ImmutableList<FeatureSample> minority, ImmutableList<FeatureSample> majority,
                                              List<FeatureSample> subBag) {
        subBag.addAll(minority);  //include all minority
        // Example: min 50, cap 200 and 40 minority samples give ratio 0.75, majorityNumber
        // (int)(30 + 50) = 80 and 40 extra minority draws, so the bag holds 80 minority and 80
        // majority, 160 in total.
        double ratioOfMajority = ((double) (maxClassSize - minClassSize) / (double) maxClassSize);
        long majorityNumber = (int) ((ratioOfMajority * minority.size()) + minClassSize);
        // When majorityNumber is below the minority size this is negative, and the extra minority
        // loop adds nothing.
        long minorityNumber = majorityNumber - minority.size();
        for (int i = 1; i <= minorityNumber; i++) { //select number minority
            subBag.add(minority.get(randomGenerator.nextInt(minority.size())));
        }
        for (int i = 1; i <= majorityNumber; i++) { //select % majority
            subBag.add(majority.get(randomGenerator.nextInt(majority.size())));
        }
    }
}
