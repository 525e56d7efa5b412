package com.solmero.consia.ml.data.builder;

import com.google.inject.ImplementedBy;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml_new.data.builder.MLModelBuilderNewImpl;

import java.util.Set;

@ImplementedBy(MLModelBuilderNewImpl.class)
public interface MLModelBuilder {

  /**
   * This purges all caches
   */
  void purgeCache();

  boolean buildModels(Set<ClassifierConstants.PredictionType> predictTypes, long timestamp);

  Boolean buildAppModel(String appPackageName, long timestamp);

}
