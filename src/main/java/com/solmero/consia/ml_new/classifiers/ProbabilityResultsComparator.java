/*
 * Orders ProbResults by prediction probability from highest to lowest, reporting equal
 * probabilities as ties.
 */
package com.solmero.consia.ml_new.classifiers;

import com.solmero.consia.ml_new.data.ProbResults;

import java.util.Comparator;

public class ProbabilityResultsComparator implements Comparator<ProbResults> {

    @Override
    public int compare(ProbResults o1, ProbResults o2) {
        double o1Prediction = o1.getPredictionProbability();
        double o2Prediction = o2.getPredictionProbability();
        return o1Prediction == o2Prediction ? 0 : (o1Prediction > o2Prediction ? -1 : 1) ;
    }
}
