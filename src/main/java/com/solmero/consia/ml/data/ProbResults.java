/*
 * Immutable pair of the most likely class and its probability, checked once at construction.
 */
package com.solmero.consia.ml.data;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

public class ProbResults {
	// keep track of the probability of the most likely class.
	private final double predictionProbability;
	// keep track of the most likely class.
	private final String mostLikelyClass;

	public ProbResults(String mostLikelyClass_, double predictionProbability_){
		// Rejects NaN and infinities with IllegalArgumentException; the range is not checked, so
		// 1.5 or -0.2 are accepted, and the class label may be null.
		Preconditions.checkArgument(Doubles.isFinite(predictionProbability_), "predictionProbability is invalid: %s", predictionProbability_);
		this.predictionProbability = predictionProbability_;
		this.mostLikelyClass = mostLikelyClass_;
	}

    public String getMostLikelyClass() {
		return this.mostLikelyClass;
	}

	public double getPredictionProbability() {
		return this.predictionProbability;
	}

	@Override
	public String toString() {
		return "ProbResults [mostLikelyClass=" + this.mostLikelyClass + ", predictionProbability=" + this.predictionProbability + "]";
	}

}
