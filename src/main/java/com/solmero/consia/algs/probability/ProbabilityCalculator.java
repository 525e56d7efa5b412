/*
 * Combines probabilities as (1 − Π(1−positive)) × Π(1−negative), e.g. positives 0.5, 0.5 and
 * negative 0.2 give 0.75 × 0.8 = 0.6; with no positives added the result is 0.
 */
package com.solmero.consia.algs.probability;

public class ProbabilityCalculator
{
    public static final double ZERO_PROBABILITY = 0;
    
    private double positive = 1.0D;
    private double negative = 1.0D;
    
    public void addPositiveProbability(double probability)
    {
        this.positive *= 1D - probability;
    }
    
    public void addNegativeProbability(double probability)
    {
        this.negative *= 1D - probability;
    }
    
    public double getProbability()
    {
        return (1D - this.positive) * this.negative;
    }
}
