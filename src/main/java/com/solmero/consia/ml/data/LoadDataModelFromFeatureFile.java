/*
 * Command-line tool that merges an app feature file with an all-cases file, trains an app
 * classifier on the result and prints its statistics. The three arguments are a directory and the
 * names of two files inside it.
 */
package com.solmero.consia.ml.data;

import com.google.common.base.Suppliers;
import com.solmero.consia.algs.predict.property.MockPropertyManagerImpl;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.classifiers.RandomForest;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * loads data from a feature file and trains a model with it.
 *
 */

public class LoadDataModelFromFeatureFile {
	 
	public static void main(String args[]) {

		MockPropertyManagerImpl pp = new MockPropertyManagerImpl();
		ByteBuffer buffer = ByteBuffer.allocate(1024000);
		MLFeatureUtils mlfu = new MLFeatureUtils(pp, Suppliers.ofInstance(buffer));

		// single file for all cases
		File featureFileAllCases = new File(args[0], args[1]);
		// args[1] names the all-cases file, which is loaded once and passed to the merge as
		// pruning data.
		DataRecords prunedData = mlfu.loadFeaturesFile(featureFileAllCases);

		File featureFile = new File(args[0], args[2]);		
		// args[2] serves both as the feature file to merge and as the model name given to
		// buildClassifier. Both merge flags are passed as true.
		DataRecords dataRecords = mlfu.getDataViaMerge(featureFile, prunedData, true, true);

		ClassifierConstants.PredictionType ptype = ClassifierConstants.PredictionType.APP;

		// build classifiers for individual apps
		RandomForest c = (RandomForest) mlfu.buildClassifier(new File(args[0]),
							dataRecords, 
							args[2], 
							ptype,
							null);

		
		System.out.println(c.printStats());
		
	}
}
