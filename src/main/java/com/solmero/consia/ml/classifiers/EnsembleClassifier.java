/*
 * Combines classifiers by majority vote. Each member classifies the record, votes are tallied per
 * most likely label, and the label with the most votes is returned.
 */
package com.solmero.consia.ml.classifiers;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EnsembleClassifier {

	private List<Classifier> forest = new ArrayList<Classifier>();

	public void addClassifier(Classifier classifier) {
		this.forest.add(classifier);
	}

	/**
	 * Example: votes yes, no, yes give yes with 2. A tie goes to whichever label the HashMap
	 * yields first, and an empty forest returns the empty string.
	 */
	public String classify(DataRecord dataRecord) {

		Map<String, Integer> labelScores = new HashMap<String, Integer>();

		Iterator<Classifier> classifierIter = this.forest.iterator();
		while (classifierIter.hasNext()) {

			Classifier dt = classifierIter.next();
			ProbResults predictedClass = dt.classify(dataRecord);

			if (labelScores.get(predictedClass.getMostLikelyClass()) == null) {
				labelScores.put(predictedClass.getMostLikelyClass(), 1);
			} else {
				labelScores.put(predictedClass.getMostLikelyClass(), labelScores.get(predictedClass
						.getMostLikelyClass()) + 1);
			}
		}

		String classLabel = "";
		int maxScore = -1;
		Iterator<Entry<String, Integer>> scoreIter = labelScores.entrySet().iterator();
		while (scoreIter.hasNext()) {
			Entry<String, Integer> entry = scoreIter.next();
			if (entry.getValue() > maxScore) {
				maxScore = entry.getValue();
				classLabel = entry.getKey();
			}
		}

		return classLabel;
	}

	public List<Classifier> getClassifiers() {
		return this.forest;
	}

	public void setClassifiers(List<Classifier> classifiers) {
		// Replaces the list by reference, so later addClassifier calls modify the caller's list.
		this.forest = classifiers;
	}
}
