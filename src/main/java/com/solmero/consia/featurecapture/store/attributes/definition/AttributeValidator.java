/*
 * Checks attribute values against a map of attribute definitions keyed by name. ensureValidEntry
 * checks one name and value as it is added. ensureValidMap checks the finished map by its size.
 * AttributeValuesBuilder calls them in that order, on put and on build.
 */
package com.solmero.consia.featurecapture.store.attributes.definition;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.solmero.consia.featurecapture.store.attributes.Attribute;
import com.solmero.consia.featurecapture.store.attributes.AttributeValue;

import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
class AttributeValidator {
  private final Map<String, Attribute> attributes; 
  /**
   * Taken once from the map's size at construction and used by ensureValidMap.
   */
  private final int expectedNumberOfAttributeValues;

  AttributeValidator(final Map<String, Attribute> attributes) {
    this.attributes = attributes;
    this.expectedNumberOfAttributeValues = attributes.size();
  }

  void ensureValidMap(final ImmutableMap<String, AttributeValue> attributeValues) {
    // Only the count is compared. This is enough when entries came through ensureValidEntry:
    // unknown names were rejected there, and duplicate keys make ImmutableMap building fail first.
    // An equal count then means every defined name is present.
    if (attributeValues.size() != expectedNumberOfAttributeValues) {
      // The symmetric difference lists names found in one key set but not the other. For example,
      // defined {A, B, C} with only {A} given reports [B, C].
      final Sets.SetView<String> missingAttributes = Sets.symmetricDifference(attributeValues.keySet(), attributes.keySet());
      final String message = "You must specify " + expectedNumberOfAttributeValues + " attributes for this model. " + attributeValues.size() + " specified. " 
                              + "Missing attributes: " + missingAttributes;
      throw new RuntimeException(message);
    }
  }

  void ensureValidEntry(final String attributeName, final String attributeValue) {
    if (!attributes.containsKey(attributeName)) {
      final String message = String.format("Invalid attribute name(%s) specified, valid attribute names are: %s", 
                                            attributeName, attributes.keySet());
      throw new IllegalArgumentException(message);
    }
    // get cannot return null here, because the containsKey check above has already passed.
    final Set<String> possibleValues = attributes.get(attributeName).getPossibleValues();
    //an empty set of possible values accepts any value
    if (!possibleValues.isEmpty()) {
      throwExceptionIfInvalidValue(attributeName, attributeValue, possibleValues); 
    }
  }

  private static void throwExceptionIfInvalidValue(final String attributeName,
                                                    final String attributeValue,
                                                    final Set<String> possibleValues) {
    // With possible values {on, off}, the value "dim" is rejected, while "on" passes.
    if (!possibleValues.contains(attributeValue)) {
      throw new IllegalArgumentException(String.format("Value(%s) specified for attribute(%s) is invalid, possible values are: %s", 
                                                        attributeValue, attributeName, possibleValues));
    }
  }
}
