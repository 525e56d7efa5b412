package com.solmero.consia.ml.data;

import com.google.common.base.Suppliers;
import com.solmero.consia.algs.predict.property.MockPropertyManagerImpl;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.io.File;
import java.nio.ByteBuffer;

public class LoadDataModel {
	
	public static void main(String args[]) {

		MockPropertyManagerImpl pp = new MockPropertyManagerImpl();
		ByteBuffer buffer = ByteBuffer.allocate(1024000);

		ClassifierConstants.PredictionType ptype = ClassifierConstants.PredictionType.APP;

		File modelDir = new File(args[0]);
		String classifierFileName = args[1];
		
		Classifier c = new FeatureFileLoader(pp).loadDataModelFast(modelDir, classifierFileName, ptype);
		
		System.out.println(c.printStats());
		
	}

}
