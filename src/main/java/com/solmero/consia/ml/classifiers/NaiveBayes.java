/*
 * Naive Bayes classifier over mixed discrete and continuous attributes. buildClassifier counts
 * class labels and counts each discrete attribute value per class. It also collects continuous
 * values per class, from which it derives a per-class mean and variance and a pooled sampling
 * interval. classify multiplies a Laplace-smoothed class prior by per-attribute likelihoods:
 * smoothed counts for discrete values, and normal probability mass over an interval around the
 * value for continuous ones. For two-class models the result is re-weighted with class weights
 * that loadProperties reads when the constructor calls it.
 */
package com.solmero.consia.ml.classifiers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.Attribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NaiveBayes extends Classifier {

	/**
	 * Counts of training records per class label; its key set drives both the statistics pass and
	 * classify.
	 */
	private Map<String, Integer> classCounts;
	/**
	 * Nested counts keyed by attribute name, then discrete value, then class label, giving the
	 * number of training records.
	 */
	private Map<String, Map<String, Map<String, Integer>>> dataModel;
	private int numberTrainingRecords = 0;

	// Continuous attribute values, means and variances per attribute name and
	// class label, and sampling interval per attribute name, for this model
	private Map<String, Map<String, List<Double>>> ctsValuesPerClass;
	private Map<String, Map<String, Double>> ctsMeansPerClass;
	private Map<String, Map<String, Double>> ctsVariancesPerClass;
	private Map<String, Double> ctsSampleIntervals;

	/**
	 * classify applies these weights to the yes and no probabilities respectively; they stay 1.0
	 * for prediction types loadProperties does not handle.
	 */
	private double class1Weight = 1.0;
	private double class2Weight = 1.0;

	public NaiveBayes(final PropertyManager pMan, final PredictionType predictionType, final String classifierType) {
		super(classifierType, predictionType.getClassCount());
		loadProperties(predictionType, pMan);
	}

	@Override
	public void loadProperties(final PredictionType predictionType, final PropertyManager pMan) {
		if (predictionType == PredictionType.APP) {

			// Double.parseDouble throws if a property value is not numeric, so construction fails
			// for these types without valid weight pairs.
			this.class1Weight = Double.parseDouble(pMan.getStringProperty("RF_CLASS1_WEIGHT_APP"));
			this.class2Weight = Double.parseDouble(pMan.getStringProperty("RF_CLASS2_WEIGHT_APP"));

		} else if (predictionType == PredictionType.PHONEON) {

			this.class1Weight = Double.parseDouble(pMan.getStringProperty("RF_CLASS1_WEIGHT_PHONEON"));
			this.class2Weight = Double.parseDouble(pMan.getStringProperty("RF_CLASS2_WEIGHT_PHONEON"));

		} else if (predictionType == PredictionType.PLACEMOVE) {

			this.class1Weight = Double.parseDouble(pMan.getStringProperty("RF_CLASS1_WEIGHT_PLACEMOVE"));
			this.class2Weight = Double.parseDouble(pMan.getStringProperty("RF_CLASS2_WEIGHT_PLACEMOVE"));

		}
	}

	@Override
	public void buildClassifier(final DataRecords trainingData, final AttributeSelection attributeSelection) {

		// All model maps are replaced, so calling this again discards the previous model.
		this.classCounts = Maps.newHashMapWithExpectedSize(25);

		this.numberTrainingRecords = trainingData.getNumRecords();

		this.dataModel = Maps.newHashMapWithExpectedSize(1000);

		this.ctsValuesPerClass = Maps.newHashMap();
		this.ctsMeansPerClass = Maps.newHashMap();
		this.ctsVariancesPerClass = Maps.newHashMap();
		this.ctsSampleIntervals = Maps.newHashMap();

		// Pre-populate the classCounts with the binary class labels
		this.classCounts.put("yes", 0);
		// Seeding yes and no gives both labels a prior even when they are absent from the training
		// data, and keeps the two-class re-weighting in classify applicable.
		this.classCounts.put("no", 0);

		for (int i = 0; i < trainingData.getNumRecords(); i++) {

			final DataRecord trainingInstance = trainingData.getDataRecords().get(i);

			final String classLabel = trainingInstance.getClassLabel();

			Integer classCount = this.classCounts.get(classLabel);
			if (classCount == null) {
				classCount = 0;
			}
			this.classCounts.put(classLabel, classCount + 1);

			Integer j = 0;
			/*
			 * Populate the numbers needed for calculating the frequency
			 * probabilities
			 */
			final List<String> allAttributeValues = trainingInstance.getAttributeValues();
			// Values are matched to attributes by position, so each record's value list must
			// follow the order of trainingData.getAttributes().
			for (j = 0; j < trainingData.getNumAttributes(); j++) {

				final String tempAttributeValue = allAttributeValues.get(j);

				if (!trainingData.getAttributes().get(j).isDiscrete) {

					// We collect all of the values of a continuous attribute
					// per class label in order to calculate its mean, variance
					// and sampling interval at the next stage
					final String ctsAttrName = trainingData.getAttributes().get(j).getName();
					Map<String, List<Double>> valuesPerClass = this.ctsValuesPerClass.get(ctsAttrName);
					if (valuesPerClass == null) {
						valuesPerClass = Maps.newHashMap();
						this.ctsValuesPerClass.put(ctsAttrName, valuesPerClass);
					}
					List<Double> tempList = valuesPerClass.get(classLabel);
					if (tempList == null) {
						tempList = Lists.newArrayList();
						// Continuous values must parse as doubles, or Double.parseDouble throws
						// and training stops.
						tempList.add(Double.parseDouble(tempAttributeValue));
						valuesPerClass.put(classLabel, tempList);
					} else {
						tempList.add(Double.parseDouble(tempAttributeValue));
					}

				} else {

					// The following data structure maintains a count of the
					// number of attribute values occuring with each class label
					// based on the attribute name
					// Map<attribute_name, Map<attribute_value,
					// Map<class_label,
					// Integer>>>

					if (this.dataModel.get(trainingData.getAttributes().get(j).getName()) == null) {
						final HashMap<String, Map<String, Integer>> tempMap = new HashMap<String, Map<String, Integer>>();
						this.dataModel.put(trainingData.getAttributes().get(j).getName(), tempMap);
					}

					if (this.dataModel.get(trainingData.getAttributes().get(j).getName())
							.get(tempAttributeValue) == null) {
						final HashMap<String, Integer> tempClassMap = new HashMap<String, Integer>();
						this.dataModel.get(trainingData.getAttributes().get(j).getName()).put(tempAttributeValue,
								tempClassMap);
					}

					Integer theCount = this.dataModel.get(trainingData.getAttributes().get(j).getName())
							.get(tempAttributeValue).get(classLabel);

					if (theCount == null) {
						theCount = 0;
					}

					this.dataModel.get(trainingData.getAttributes().get(j).getName()).get(tempAttributeValue)
							.put(classLabel, theCount + 1);
				}

			}

			this.numberTrainingRecords++;
		}

		// We next calculate the variance, sample mean and sampling interval for
		// continuous attributes on each class
		getSampleStatisticsForCtsAttributes(trainingData.getAttributes());
	}

	/**
	 * Stores the per-class sample mean and variance, and the sampling interval,
	 * of each continuous attribute.
	 */
	private void getSampleStatisticsForCtsAttributes(final List<Attribute> attributes) {
		// Variance divides by n, not n-1: values 2 and 4 give mean 3 and variance 1. Values of
		// every class are pooled into allValuesList to compute the sampling interval.
		for (int i = 0; i < attributes.size(); i++) {
			final Attribute instanceAttribute = attributes.get(i);
			if (!instanceAttribute.isDiscrete) {

				List<Double> allValuesList = Lists.newArrayList();
				final Map<String, List<Double>> valuesPerClass = this.ctsValuesPerClass.get(instanceAttribute.getName());
				final Map<String, Double> meansPerClass = Maps.newHashMap();
				final Map<String, Double> variancesPerClass = Maps.newHashMap();
				this.ctsMeansPerClass.put(instanceAttribute.getName(), meansPerClass);
				this.ctsVariancesPerClass.put(instanceAttribute.getName(), variancesPerClass);

				// Only labels in classCounts are visited, which covers every training label plus
				// the seeded yes and no.
				final Iterator<String> iter2 = this.classCounts.keySet().iterator();
				while (iter2.hasNext()) {
					final String tempClassLabel = iter2.next();
					if (valuesPerClass != null && valuesPerClass.get(tempClassLabel) != null) {
						final List<Double> tempList = valuesPerClass.get(tempClassLabel);
						allValuesList.addAll(tempList);
						double theSum = 0.0;
						for (int j = 0; j < tempList.size(); j++) {
							theSum += tempList.get(j);
						}
						double sampleMean = theSum / (double) tempList.size();

						theSum = 0.0;
						for (int j = 0; j < tempList.size(); j++) {
							theSum += Math.pow((double) tempList.get(j) - sampleMean, 2.0);
						}

						double sampleVariance = theSum / (double) tempList.size();

						meansPerClass.put(tempClassLabel, sampleMean);
						variancesPerClass.put(tempClassLabel, sampleVariance);

					}
				}

				if (allValuesList.size() > 0) {
					final double sampleInterval = estimateInterval(allValuesList);
					this.ctsSampleIntervals.put(instanceAttribute.getName(), sampleInterval);
				} // else degenerate case
			}
		}
	}

	@Override
	public ProbResults classify(final DataRecord dataRecord) {
		double maxClassProb = 0.0;
		String maxClass = "-1";

		Map<String, Double> sortedClassProbs = Maps.newHashMapWithExpectedSize(50);
		sortedClassProbs.put("no", 0.0);
		sortedClassProbs.put("yes", 0.0);
		double totalSum = 0.0;

		final Iterator<String> classIter = this.classCounts.keySet().iterator();

		while (classIter.hasNext()) {
			final String classLabel = classIter.next();

			// A label with 30 records gets (30+1) over numberTrainingRecords plus the number of
			// labels, so a label with no records still gets a non-zero prior.
			double currentClassProb = 1.0 * this.classCounts.get(classLabel) + 1.0;

			/* Laplace-smoothed class prior */
			currentClassProb /= (1.0 * (this.numberTrainingRecords + this.classCounts.size()));

			for (int i = 0; i < dataRecord.getAttributes().size(); i++) {

				final String classificationInstanceValue = dataRecord.getAttributeValues().get(i);

				if (dataRecord.getAttributes().get(i).isDiscrete) {
					// Values "null" and "NA", in any letter case, are skipped and contribute a
					// factor of 1.
					if (!classificationInstanceValue.equalsIgnoreCase("null")
							&& !classificationInstanceValue.equalsIgnoreCase("NA")) {

						// Likelihood is (count+1)/(allowed values + class count). Example: a value
						// seen 4 times, in a class of 20 records with 3 allowed values, gives
						// 5/23; an unseen value gives 1/23.
						double attrClassFreq = 1.0
								* (this.dataModel.get(dataRecord.getAttributes().get(i).getName())
										.get(classificationInstanceValue) != null
										&& this.dataModel.get(dataRecord.getAttributes().get(i).getName())
												.get(classificationInstanceValue).get(classLabel) != null ? this.dataModel
										.get(dataRecord.getAttributes().get(i).getName()).get(classificationInstanceValue)
										.get(classLabel) : 0) + 1.0;

						final Integer numClassOccurances = this.classCounts.get(classLabel);
						currentClassProb *= (attrClassFreq / (dataRecord.getAttributes().get(i).getAllowedDiscreteValues()
								.size() + numClassOccurances));
					}
				} else {
					// Continuous attributes use the interval probability from getGaussianProb,
					// which is never zero.
					currentClassProb *= getGaussianProb(dataRecord.getAttributes().get(i),
							Double.parseDouble(classificationInstanceValue), classLabel);
				}
			}

			sortedClassProbs.put(classLabel, currentClassProb);
			totalSum += currentClassProb;

			if (currentClassProb > maxClassProb) {
				maxClassProb = currentClassProb;
				maxClass = classLabel;
			}
		}

		// If every product is zero, maxClass stays "-1" and the probability is 0/0, which is NaN.
		ProbResults pr = new ProbResults(maxClass, maxClassProb / totalSum);

		// In the case of a binary class problem, re-weight the result with the
		// configured class weights
		if (this.classCounts.size() <= 2) {

			// Only the no score is read, and yes is taken as its complement. Example: no 0.6 with
			// class2Weight 1 and class1Weight 2 gives 0.6 against 0.8, so yes wins with 0.8/1.4 ≈
			// 0.571; ties go to yes.
			double no = sortedClassProbs.get("no") != null ? sortedClassProbs.get("no") : 0;

			double marginalProbNoClass = no / totalSum;
			double weightedProbNo = marginalProbNoClass * this.class2Weight;
			double weightedProbYes = (1.0 - marginalProbNoClass) * this.class1Weight;

			double finalTotal = weightedProbYes + weightedProbNo;
			double finalNo = weightedProbNo / finalTotal;
			double finalYes = weightedProbYes / finalTotal;

			if (finalNo > finalYes) {
				pr = new ProbResults("no", finalNo);
			} else {
				pr = new ProbResults("yes", finalYes);
			}
		}

		return pr;
	}

	/**
	 * Returns half the mean gap between distinct neighbouring sorted values: 1, 2, 2, 5 give
	 * non-zero gaps 1 and 3, so 4/(2*2) = 1.0. The list is sorted in place, and if all values are
	 * equal the result is 0/0, which is NaN.
	 */
	private static double estimateInterval(final List<Double> values) {

		Collections.sort(values);

		int numNotEqual = 0;
		double theSum = 0.0;
		for (int k = 0; k < values.size() - 1; k++) {

			final double tempValue = Math.abs(values.get(k + 1) - values.get(k));
			if (tempValue > 0.0) {
				theSum += tempValue;
				numNotEqual++;
			}
		}

		final double sampleInterval = theSum / (2.0 * numNotEqual);

		return sampleInterval;
	}

	private double getGaussianProb(final Attribute attr, final double testAttributeValue, final String classLabel) {

		double attributeProbGivenClass = 0.0;

		final Map<String, Double> meansPerClass = this.ctsMeansPerClass.get(attr.getName());
		if (meansPerClass != null && meansPerClass.get(classLabel) != null) {
			final double sampleMean = meansPerClass.get(classLabel);

			// sampleVariance holds the square root of the stored variance, which is the standard
			// deviation.
			final double sampleVariance = Math.sqrt(this.ctsVariancesPerClass.get(attr.getName()).get(classLabel));

			final double sampleInterval = this.ctsSampleIntervals.get(attr.getName());

			final double shiftedValue = ((testAttributeValue - sampleInterval) - sampleMean) / sampleVariance;

			final double topValue = (testAttributeValue + sampleInterval - sampleMean) / sampleVariance;
			// This is the probability mass of a normal with this class's mean and deviation over
			// value ± interval. Example: mean 0, deviation 1, interval 0.5 and value 0 give about
			// 0.383.
			attributeProbGivenClass += (standardNormalApproximation(topValue) - standardNormalApproximation(shiftedValue));
		}

		// The negated test also catches NaN, so missing statistics, zero mass or NaN all become
		// the 1.0e-75 floor and never zero out the product in classify.
		if (!(attributeProbGivenClass > 0.0)) {
			attributeProbGivenClass = 1.0e-75;
		}

		return attributeProbGivenClass;
	}

	/**
	 * Approximates the standard normal CDF. A negative input returns 1 minus the result for its
	 * positive value. A non-negative input returns 1 minus the density times a fifth-degree
	 * polynomial in t = 1/(1 + p x).
	 */
	public double standardNormalApproximation(final double theValue) {

		double finalVal;

		if (theValue < 0.0) {
			finalVal = 1.0 - standardNormalApproximation(-1.0 * theValue);
		} else {

			final double p = 0.2316419;
			final double b[] = { 0.319381530, -0.356563782, 1.781477937, -1.821255978, 1.330274429 };
			final double t = 1.0 / (1.0 + p * theValue);
			final double pDF = (1.0 / (Math.sqrt(2.0 * (Math.PI)))) * Math.exp(-1.0 * theValue * theValue / 2.0);

			final double temp = pDF * t * (b[0] + t * (b[1] + t * (b[2] + t * (b[3] + t * b[4]))));
			finalVal = 1.0 - temp;
		}

		return finalVal;
	}

}
