package com.solmero.consia.ml.data.attribute;

/*
 * Interface for accessing attribute values by index.
 */
public interface AttributeValues {
  
  /**
   * Values are looked up by position, not by attribute name.
   */
  public abstract String getAttributeValue(int index);
  
  public abstract Double getDoubleAttributeValue(int index);
}
