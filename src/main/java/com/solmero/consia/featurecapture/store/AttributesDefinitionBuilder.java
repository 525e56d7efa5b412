/*
 * Collects named attributes in insertion order and wraps them into a model definition. Adding a
 * name again replaces its attribute but keeps its first position. The nested builder expands a
 * template definition once per instance name, writing straight into the outer builder's map and
 * returning the outer builder so the chain can go on. build wraps the live map, so later additions
 * show through earlier results.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

public class AttributesDefinitionBuilder {

  private final Map<String,Attribute> attributes = Maps.newLinkedHashMap();
  
  
  public AttributesDefinitionBuilder createDiscrete(final String name, final Set<String> possibleValues) {
    attributes.put(name, Attribute.createDiscrete(name, possibleValues));
    return this;
  }
  
  public AttributesDefinitionBuilder createDiscrete(final String name) {
    return createDiscrete(name, Collections.<String>emptySet());
  }
  
  public AttributesDefinitionBuilder createNumeric(final String name) {
    attributes.put(name, Attribute.createNumeric(name));
    return this;
  }
    
  public ModelDefinition.AttributesDefinition build() {
    // unmodifiableMap is a read-only view, not a copy, so attributes added to this builder
    // afterwards appear in the returned definition too.
    return new ModelDefinition.AttributesDefinition(Collections.unmodifiableMap(attributes));
  }

  public AttributeSetDefinitionBuilder attributeSet(final ModelDefinition.AttributesDefinition attributeSetDefinition) {
    return AttributeSetDefinitionBuilder.create(this, attributeSetDefinition);
    
  }
  
  @Immutable
  public static class AttributeSetDefinitionBuilder {
    private final AttributesDefinitionBuilder attributesDefinitionBuilder;
    private final ModelDefinition.AttributesDefinition attributeSetAttributesDefinition;
    
    private AttributeSetDefinitionBuilder(final AttributesDefinitionBuilder attributesDefinitionBuilder, final ModelDefinition.AttributesDefinition attributeSetAttributesDefinition) {
      this.attributesDefinitionBuilder = attributesDefinitionBuilder;
      this.attributeSetAttributesDefinition = attributeSetAttributesDefinition;
    }
    
    public static AttributeSetDefinitionBuilder create(final AttributesDefinitionBuilder attributesDefinitionBuilder, final ModelDefinition.AttributesDefinition attributeSetAttributesDefinition) {
      return new AttributeSetDefinitionBuilder(attributesDefinitionBuilder, attributeSetAttributesDefinition);
    }
    

    /**
     * For instance names ["wifi", "gps"] and template attributes level and on, this adds
     * "wifi:#level", "wifi:#on", "gps:#level", "gps:#on" in that order.
     */
    public AttributesDefinitionBuilder occurances(final List<String> instanceNames){
      for(String instanceName : instanceNames) {
        for(Map.Entry<String, Attribute> baseInstanceAttribute : attributeSetAttributesDefinition.getAttributes().entrySet()) {
          String instanceAttributeName = String.format("%s:#%s", instanceName, baseInstanceAttribute.getKey());
          // The same Attribute object is reused for every instance, so the map key carries the
          // prefixed name while the object keeps the template's name.
          attributesDefinitionBuilder.attributes.put(instanceAttributeName, baseInstanceAttribute.getValue());
        }
      }
      
      return attributesDefinitionBuilder;
    }
  }
}
