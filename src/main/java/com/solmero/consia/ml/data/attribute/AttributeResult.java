/*
 * Pairs the feature attributes read from a header with the class attribute held apart; the list is
 * stored as passed, not copied, and toString prints attributes by name.
 */
package com.solmero.consia.ml.data.attribute;

import java.util.List;

public class AttributeResult {
  
  public final List<Attribute> attributes;
  public final Attribute classAttribute;
  
  public AttributeResult(List<Attribute> attributes, 
      Attribute classAttribute) {
    this.attributes = attributes;
    this.classAttribute = classAttribute;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AttributeResult [attributes=").append(attributes)
        .append(", classAttribute=").append(classAttribute).append("]");
    return builder.toString();
  } 

}
