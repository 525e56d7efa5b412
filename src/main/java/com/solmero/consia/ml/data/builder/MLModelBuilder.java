/*
 * Contract for building prediction models, either by prediction type or for one app package at a
 * timestamp, and for purging caches.
 */
package com.solmero.consia.ml.data.builder;

import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.util.Set;

public interface MLModelBuilder {

  /**
   * This purges all caches
   */
  void purgeCache();

  boolean buildModels(Set<ClassifierConstants.PredictionType> predictTypes, long timestamp);

  Boolean buildAppModel(String appPackageName, long timestamp);

}
