/*
 * Orders prediction results by descending probability, treating equal probabilities as equal, so
 * sorting puts the most likely result first.
 */
package com.solmero.consia.ml.utils;

import com.solmero.consia.ml.data.ProbResults;

import java.util.Comparator;

public class ProbabilityResultsComparator implements Comparator<ProbResults>{

    @Override
    public int compare(ProbResults thisResult, ProbResults thatResult) {
        final double thisProb = thisResult.getPredictionProbability();
        final double thatProb = thatResult.getPredictionProbability();
        return thisProb == thatProb ? 0 : (thisProb > thatProb ? -1 : 1);
    }

}
