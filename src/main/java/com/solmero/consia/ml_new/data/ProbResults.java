/*
 * Pairs a class label with its probability; once constructed, neither field can change.
 */
package com.solmero.consia.ml_new.data;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

public class ProbResults {

  private final double predictionProbability;
  private final String mostLikelyClass;

  public ProbResults(String mostLikelyClass, double predictionProbability) {
    // Doubles.isFinite rejects NaN and both infinities with IllegalArgumentException; the range is
    // not checked, so 1.5 passes, and the label may be null.
    Preconditions.checkArgument(Doubles.isFinite(predictionProbability),
        "predictionProbability is invalid: %s", predictionProbability);
    this.predictionProbability = predictionProbability;
    this.mostLikelyClass = mostLikelyClass;
  }

  public String getMostLikelyClass() {
    return mostLikelyClass;
  }

  public double getPredictionProbability() {
    return predictionProbability;
  }

  @Override
  public String toString() {
    return "ProbResults [mostLikelyClass=" + mostLikelyClass
        + ", predictionProbability=" + predictionProbability + "]";
  }
}
