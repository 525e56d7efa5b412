/*
 * Prepares records for k-fold cross-validation and computes fold boundaries. setup shuffles the
 * list in place with a seeded generator and, for binary classifiers, reorders it so each fold
 * draws from across the class groups. The start and end methods then split the list into
 * numberFolds contiguous ranges whose sizes differ by at most one. Per-fold accuracies are
 * supplied through the setters and averaged over the first numberFolds entries.
 */
package com.solmero.consia.ml.utils;

import com.solmero.consia.ml.data.DataRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class KFoldCrossValidator {

    /**
     * Static, so each new instance replaces the generator that all instances use.
     */
    private static Random random = null;
    private boolean classifierIsBinary = false;

    private List<Double> positiveAccuracies = new ArrayList<>(20);
    private List<Double> negativeAccuracies = new ArrayList<>(20);

    private int numberFolds = 0;


    public KFoldCrossValidator(int numberFolds, long randomSeed, boolean classifierIsBinary) {
        random = new Random(randomSeed);
        this.numberFolds = numberFolds;
        this.classifierIsBinary = classifierIsBinary;
    }

    public void setup(List<DataRecord> dataRecords) {
        randomiseData(dataRecords);
        if (classifierIsBinary) {
            // Now stratify the data maintaining the randomness but keeping classes grouped together
            stratifyData(dataRecords);
        }
    }

    private void randomiseData(List<DataRecord> dataRecords) {
        int numRecords = dataRecords.size();
        for (int i = 0; i < numRecords; ++i) {
            // Fisher-Yates shuffle: each position swaps with a random index between itself and the
            // end of the list.
            int randomIndex = i + random.nextInt(numRecords - i);
            DataRecord temp = dataRecords.get(i);
            dataRecords.set(i, dataRecords.get(randomIndex));
            dataRecords.set(randomIndex, temp);
        }
    }

    private void stratifyData(List<DataRecord> dataRecords) {
        // The first pass moves records whose label matches, ignoring case, the record just before
        // currentPosition into a run starting there; the next group starts one past that run.
        int currentPosition = 1;
        while (currentPosition < dataRecords.size()) {
            DataRecord thisRecord = dataRecords.get(currentPosition-1);
            int swapPosition = currentPosition;
            for (int i = currentPosition; i < dataRecords.size(); ++i) {
                DataRecord thatRecord = dataRecords.get(i);
                if (thisRecord.getClassLabel().equalsIgnoreCase(thatRecord.getClassLabel())) {
                    // Swap
                    DataRecord tempRecord = dataRecords.get(swapPosition);
                    dataRecords.set(swapPosition, dataRecords.get(i));
                    dataRecords.set(i, tempRecord);
                    ++swapPosition;
                }
            }
            // Continue after the group just collected
            currentPosition = swapPosition + 1;
        }
        // Now separate out into individual folds
        List<DataRecord> tempDataRecords = new ArrayList<>(dataRecords.size());
        int currentFold = 0;
        // The second pass deals the grouped list round-robin: fold f takes indices f, f+k, f+2k
        // and so on, so 6 records and 3 folds give the order 0,3,1,4,2,5.
        while (tempDataRecords.size() < dataRecords.size()) {
            int count = currentFold;
            while (count < dataRecords.size()) {
                tempDataRecords.add(dataRecords.get(count));
                count += numberFolds;
            }
            ++currentFold;
        }

        // Clear original list
        dataRecords.clear();
        dataRecords.addAll(tempDataRecords);
    }

    /**
     * Start is f*q + min(f, r), where q = numRecords / numberFolds and r is the remainder, so the
     * first r folds are one record longer; 10 records and 3 folds give starts 0, 4 and 7.
     */
    public int getStartIndexForFold(int thisFold, int numRecords) {
        int result = thisFold * (numRecords / numberFolds);
        if (thisFold > 0 && numRecords % numberFolds > 0) {
            if (thisFold < numRecords % numberFolds) {
                result = result + thisFold;
            } else {
                result = result + numRecords % numberFolds;
            }
        }
        return result;
    }

    /**
     * Returns an inclusive end, one before the next fold's start; 10 records and 3 folds give ends
     * 3, 6 and 9.
     */
    public int getEndIndexForFold(int thisFold, int numRecords) {
        int result = (thisFold + 1) * (numRecords / numberFolds);
        if (numRecords % numberFolds > 0) {
            if (thisFold < numRecords % numberFolds) {
                result = result + thisFold;
            } else {
                result = result + (numRecords % numberFolds) - 1;
            }
        } else {
            --result;
        }
        return result;
    }

    public double getTestAvgPosAccuracy() {
        double avgAccuracy = 0;
        // The list must hold at least numberFolds accuracies or get throws; any extra entries are
        // ignored.
        for (int i = 0; i < numberFolds; ++i) {
            avgAccuracy += positiveAccuracies.get(i);
        }
        avgAccuracy = avgAccuracy / numberFolds;
        return avgAccuracy;
    }

    public double getTestAvgNegAccuracy() {
        double avgAccuracy = 0;
        for (int i = 0; i < numberFolds; ++i) {
            avgAccuracy += negativeAccuracies.get(i);
        }
        avgAccuracy = avgAccuracy / numberFolds;
        return avgAccuracy;
    }

    public List<Double> getPositiveAccuracies() {
        return positiveAccuracies;
    }

    public void setPositiveAccuracies(List<Double> positiveAccuracies) {
        this.positiveAccuracies = positiveAccuracies;
    }

    public List<Double> getNegativeAccuracies() {
        return negativeAccuracies;
    }

    public void setNegativeAccuracies(List<Double> negativeAccuracies) {
        this.negativeAccuracies = negativeAccuracies;
    }

}
