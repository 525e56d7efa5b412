/*
 * Loads a saved APP classifier from a directory and file name given on the command line, using a
 * mock property manager, and prints its statistics.
 */
package com.solmero.consia.ml.data;

import com.solmero.consia.algs.predict.property.MockPropertyManagerImpl;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.io.File;

public class LoadDataModel {
	
	public static void main(String args[]) {

		MockPropertyManagerImpl pp = new MockPropertyManagerImpl();

		ClassifierConstants.PredictionType ptype = ClassifierConstants.PredictionType.APP;

		// args[0] is the model directory and args[1] the classifier file name; fewer than two
		// arguments throws ArrayIndexOutOfBoundsException.
		File modelDir = new File(args[0]);
		String classifierFileName = args[1];
		
		Classifier c = new FeatureFileLoader(pp).loadDataModelFast(modelDir, classifierFileName, ptype);
		
		System.out.println(c.printStats());
		
	}

}
