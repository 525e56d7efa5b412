/*
 * Defines how a raw row of string columns is turned into typed attribute values, how the class
 * label is read from a row, and how views that hide named attributes are made. Factory returns the
 * default implementation, and AttributeNameSerialiser converts between attribute names and column
 * indices.
 */
package com.solmero.consia.featurecapture.store.attributes;

import com.google.common.collect.ImmutableList;

public interface AttributeStore {

  AttributeValue getAttributeValue(ImmutableList<AttributeValue> featureAttributeValues, String attributeName);

  AttributeNameSerialiser getAttributeNameSerialiser();

  String getResultClass(String[] rawAttributeValues);

  ImmutableList<Attribute> getAttributes();

  /**
   * Attributes named in the excluded list are left out of the result, so later values move to
   * lower positions.
   */
  ImmutableList<AttributeValue> getAttributeValues(String[] attributeValues, Iterable<String> excludedAttributes);

  AttributeStore filteredView(Iterable<String> excludedAttributes);

  int getNumAttributes();

  public class Factory {

    public static AttributeStore buildAttributeStore(ImmutableList<Attribute> attributes) {
      return AttributeStoreImpl.buildAttributeStore(attributes);
    }
  }

  public interface AttributeNameSerialiser {

    Integer getAttributeIndexByName(String name);

    String getAttributeNameByIndex(int index);
  }

}
