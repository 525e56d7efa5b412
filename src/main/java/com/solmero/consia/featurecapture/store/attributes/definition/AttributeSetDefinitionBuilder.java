/*
 * Expands a set-valued attribute definition into prefixed entries of a parent
 * AttributesDefinitionBuilder. The map it writes into is the parent's own map, handed over by
 * AttributesDefinitionBuilder.attributeSet. Entries therefore land in the parent directly.
 * occurences returns the parent so that declarations can keep chaining on it.
 */
package com.solmero.consia.featurecapture.store.attributes.definition;

import com.solmero.consia.featurecapture.store.attributes.Attribute;

import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

/**
 * To declare set-valued attributes
 */
@Immutable
public class AttributeSetDefinitionBuilder {
  private final AttributesDefinitionBuilder attributesDefinitionBuilder;
  private final AttributesDefinition attributeSetAttributesDefinition;
  /**
   * The same map object as the parent builder's attributes, not a copy, so every put below changes
   * the parent's definition.
   */
  private final Map<String, Attribute> attributes;

  private AttributeSetDefinitionBuilder(final AttributesDefinitionBuilder attributesDefinitionBuilder,
                                         final Map<String, Attribute> attributes,
                                         final AttributesDefinition attributeSetAttributesDefinition) {
    this.attributesDefinitionBuilder = attributesDefinitionBuilder;
    this.attributeSetAttributesDefinition = attributeSetAttributesDefinition;
    this.attributes = attributes;
  }

  static AttributeSetDefinitionBuilder create(final AttributesDefinitionBuilder attributesDefinitionBuilder,
                                               final Map<String, Attribute> attributes, 
                                               final AttributesDefinition attributeSetAttributesDefinition) {
    return new AttributeSetDefinitionBuilder(attributesDefinitionBuilder, attributes, attributeSetAttributesDefinition);
  }

  /**
   * These become discrete attributes in the target AttributesDefinitionBuilder, e.g.
   * an AttributeSet of Wifi(Name, Bssid, Strength) with occurences of [Wifi1, Wifi2] yields the following
   * attributes Wifi1:Name,Wifi1:Bssid,Wifi1:Strength,Wifi2:Name,Wifi2:Bssid,Wifi2:Strength
   * @param occurences - e.g. [Wifi0, Wifi1, Wifi2, Wifi3, Wifi4]
   */
  public AttributesDefinitionBuilder occurences(final List<String> occurences) {
    for (final String occurence : occurences) {
      for (final Map.Entry<String, Attribute> entry : attributeSetAttributesDefinition.getAttributes().entrySet()) {
        // A name already present, for example one declared by an earlier call, is overwritten by
        // this put.
        final String attributeName = String.format("%s:%s", occurence, entry.getKey());
        // The same Attribute instance is stored under every occurrence, so only the map key
        // carries the prefix. Wifi1:Name and Wifi2:Name hold one object whose own name is the
        // unprefixed one.
        attributes.put(attributeName, entry.getValue());
      }
    }
    return this.attributesDefinitionBuilder;
  }
}
