/*
 * Holds one parsed data row: its values with filtered columns removed, its result class, and the
 * shared attribute store that maps names to positions in that compacted list.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

@Immutable
class FeatureRecord {
  
  private final AttributeStore attributeStore;
  private final ImmutableList<AttributeValue> attributeValues;
  private final String resultClass;

  private FeatureRecord(AttributeStore attributeStore, ImmutableList<AttributeValue> attributeValues, String resultClass) {    
    this.attributeStore = attributeStore;
    this.attributeValues = attributeValues;
    this.resultClass = resultClass;
  }

  static FeatureRecord create(AttributeStore attributeStore, ImmutableList<AttributeValue> attributeValues, String resultClass) {    
    return new FeatureRecord(attributeStore, attributeValues, resultClass);

  }

  /**
   * Lookup is delegated to the store; a filtered or unknown name throws RuntimeException instead
   * of returning null.
   */
  public AttributeValue getAttributeByName(String attributeName) {
   return attributeStore.getAttributeValue(attributeValues, attributeName);
  }

  public String getResultClass() {
    return resultClass;
  }


}
