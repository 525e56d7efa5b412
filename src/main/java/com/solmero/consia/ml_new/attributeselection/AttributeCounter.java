/*
 * Counts records per attribute value and computes class entropy conditioned on that attribute.
 */
package com.solmero.consia.ml_new.attributeselection;

import java.util.Set;

public interface AttributeCounter {

  Iterable<Integer> getAttributeValCounts();

  double calcEntropyConditionedOnAttribute(
      Set<String> uniqueClasses, int totalDocuments);

}
