/*
 * Lets gain measures read per-value record counts and the class entropy conditioned on one
 * attribute.
 */
package com.solmero.consia.ml.attributeselection;

import java.util.Set;

public interface AttributeCounter {

  public double calcEntropyConditionedOnAttribute(Set<String> allClassLabels,
      int dataSize);

  public Iterable<Integer> getAttributeValCounts();

}
