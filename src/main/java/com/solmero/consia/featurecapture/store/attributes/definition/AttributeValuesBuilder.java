/*
 * Collects the attribute values for one set of attribute definitions. Each name and value is
 * validated as it is put, so bad entries fail early. The count is checked when the map is built.
 */
package com.solmero.consia.featurecapture.store.attributes.definition;

import com.google.common.collect.ImmutableMap;
import com.solmero.consia.featurecapture.store.attributes.Attribute;
import com.solmero.consia.featurecapture.store.attributes.AttributeValue;

import java.util.Map;

public class AttributeValuesBuilder {
  private final AttributeValidator attributeValidator;
  private final ImmutableMap.Builder<String, AttributeValue> valuesMapBuilder;
 
  AttributeValuesBuilder(final Map<String, Attribute> attributes) {
    this.attributeValidator = new AttributeValidator(attributes);
    this.valuesMapBuilder  = ImmutableMap.builder();
  }
  
  /**
   * Returns the underlying map builder so that calls can be chained on it.
   */
  public ImmutableMap.Builder<String, AttributeValue> put(final String key, final AttributeValue value) {
    //ensure valid values at this point to prevent an invalid map from ever being built.
    attributeValidator.ensureValidEntry(key, value.getValue());
    return valuesMapBuilder.put(key, value);
  }
  
  public void attributeSet(final String occurence, final ImmutableMap<String, AttributeValue> values) {
    for (final Map.Entry<String, AttributeValue> entry : values.entrySet()) {
      // Uses the same "occurrence:name" form as AttributeSetDefinitionBuilder. A value for Name
      // under Wifi1 is stored as Wifi1:Name, which must exist in the expanded definition.
      final String attributeName = String.format("%s:%s", occurence, entry.getKey());
      final AttributeValue attributeValue = entry.getValue();
      put(attributeName, attributeValue);
    }
  }

  public ImmutableMap<String, AttributeValue> build() {
    // Guava's builder throws IllegalArgumentException here if the same key was put twice, before
    // the count check runs.
    final ImmutableMap<String, AttributeValue> valuesMap = valuesMapBuilder.build();
    attributeValidator.ensureValidMap(valuesMap);
    return valuesMap;
  }

}
