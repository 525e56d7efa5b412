/*
 * Wraps a decision tree as a Classifier. buildClassifier grows a tree with TreeBuilder unless one
 * was already set through setTree, then prunes it. classify passes a record down the tree and
 * turns the returned per-class scores into the top label with a smoothed probability.
 */
package com.solmero.consia.ml.classifiers;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.attributeselection.GainRatio;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.tree.Tree;
import com.solmero.consia.ml.tree.builder.TreeBuilder;
import com.solmero.consia.ml.tree.iteration.TreeIterator;
import com.solmero.consia.ml.tree.prune.TreePruner;

import java.util.Map;

public class C45 extends Classifier {

	private Tree tree = null;
	private TreePruner pruner;
	private final long maxTreeDepth;
	private final PredictionType predictionType;

	/* TreeIterator used for passing records down the tree */
	private static final TreeIterator treeIterator = TreeIterator.Factory.create();

	public C45(final PropertyManager pm, final PredictionType predictionType, final String classifierType) {
		super(classifierType, predictionType.getClassCount());
		// The depth limit is resolved once from the properties for this prediction type.
		this.maxTreeDepth = TreeBuilder.getMaxTreeDepth(pm, predictionType);
		this.predictionType = predictionType;
	}

	@Override
	public void buildClassifier(final DataRecords trainingData, final AttributeSelection attrSelection) {
		AttributeSelection attributeSelection = attrSelection;
		if (attributeSelection == null) {
			attributeSelection = new GainRatio(false, -1);
		}
		// A tree injected by setTree is kept rather than rebuilt, yet it is still pruned on every
		// call.
		if (this.tree == null) {
			this.tree = TreeBuilder.buildTree(trainingData, this.predictionType, attributeSelection, this.maxTreeDepth);
		}
		this.pruner = new TreePruner(this.tree);
		this.pruner.prune();
	}

	@Override
	public ProbResults classify(final DataRecord dataRecord) {
		final Map<String, Short> classificationScores = treeIterator.passRecordDownTree(this.tree, dataRecord);

		String classLabel = "NONE";
		int tempRuleProbability = Integer.MIN_VALUE;
		double totalProb = 0.0;
		for (final Map.Entry<String, Short> entry : classificationScores.entrySet()) {
			if (entry.getValue() > tempRuleProbability) {
				tempRuleProbability = entry.getValue();
				classLabel = entry.getKey();
			}
			totalProb += entry.getValue();
		}
		// The score is Laplace-smoothed: scores yes 8 and no 2 over two classes give (8+1)/(10+2)
		// = 0.75. On a tie, the first entry reached in the map's iteration order wins.
		final ProbResults pr = new ProbResults(classLabel, (tempRuleProbability + 1) / (totalProb + this.numberOfClasses));

		return pr;
	}

	public Tree getTree() {
		return this.tree;
	}

	public void setTree(final Tree tree) {
		this.tree = tree;
	}

}
