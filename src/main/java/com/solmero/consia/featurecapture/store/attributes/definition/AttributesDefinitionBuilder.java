/*
 * Fluent builder that gathers attribute definitions by name, as discrete, numeric or set-valued
 * attributes. Attribute sets write their expanded entries into this same map through
 * AttributeSetDefinitionBuilder. build wraps the map in an AttributesDefinition.
 */
package com.solmero.consia.featurecapture.store.attributes.definition;

import com.google.common.collect.Maps;
import com.solmero.consia.featurecapture.store.attributes.Attribute;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class AttributesDefinitionBuilder {
  private final Map<String, Attribute> attributes;

  public AttributesDefinitionBuilder() {
    // A LinkedHashMap keeps declaration order. Redeclaring a name replaces its attribute but keeps
    // its first position.
    this.attributes = Maps.newLinkedHashMap();
  }

  public AttributesDefinitionBuilder createDiscrete(final String attributeName, final Set<String> possibleValues) {
    this.attributes.put(attributeName, Attribute.createDiscrete(attributeName, possibleValues));
    return this;
  }

  public AttributesDefinitionBuilder createDiscrete(final String attributeName) {
    // An empty set of possible values means AttributeValidator accepts any value for this
    // attribute.
    return createDiscrete(attributeName, Collections.<String>emptySet());
  }
  
  public AttributesDefinitionBuilder createNumeric(final String attributeName) {
    this.attributes.put(attributeName, Attribute.createNumeric(attributeName));
    return this;
  }

  public AttributesDefinition build() {
    // unmodifiableMap is a read-only view of the live map, so declarations made on this builder
    // after build still show in the returned definition.
    return new AttributesDefinition(Collections.unmodifiableMap(attributes));
  }

  public AttributeSetDefinitionBuilder attributeSet(final AttributesDefinition attributeSetAttributesDefinition) {
    return AttributeSetDefinitionBuilder.create(this, attributes, attributeSetAttributesDefinition);
  }
}
