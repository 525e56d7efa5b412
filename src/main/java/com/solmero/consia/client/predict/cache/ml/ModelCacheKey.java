/*
 * Immutable key that pairs a prediction type with an object name and is used to look up
 * classifiers in the model cache. Equality and hash code both use the two fields and accept null
 * in either one, so two keys built from the same pair find the same entry.
 */
package com.solmero.consia.client.predict.cache.ml;

import com.solmero.consia.ml.classifiers.ClassifierConstants;

/**
 * ModelCacheKey represents the cache key object for predictive modeling cache
 *
 */
public class ModelCacheKey {
  /**
   * These fields are package-private, and ModelCacheLoader in this package reads them directly.
   */
  final ClassifierConstants.PredictionType predictType;
  final String objectName;


  private ModelCacheKey(ClassifierConstants.PredictionType predictType, String objectName) {
    this.predictType = predictType;
    this.objectName = objectName;
  }

  public static ModelCacheKey of(ClassifierConstants.PredictionType predictType, String objectName) {
    return new ModelCacheKey(predictType, objectName);
  }

  public ClassifierConstants.PredictionType getPredictType() {
    return predictType;
  }

  public String getObjectName() {
    return objectName;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Worked hash: with both fields null the result is 31*(31*1+0)+0 = 961.
    result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
    result = prime * result + ((predictType == null) ? 0 : predictType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Because runtime classes are compared, an instance of a subclass never equals a plain
    // ModelCacheKey.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ModelCacheKey other = (ModelCacheKey) obj;
    if (objectName == null) {
      if (other.objectName != null) {
        return false;
      }
    } else if (!objectName.equals(other.objectName)) {
      return false;
    }
    if (predictType != other.predictType) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ModelCacheKey [predictType=").append(predictType).append(", objectName=")
    .append(objectName).append("]");
    return builder.toString();
  }
}
