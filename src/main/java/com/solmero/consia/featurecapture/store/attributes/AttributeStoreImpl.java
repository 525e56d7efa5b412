/*
 * Builds from an ordered attribute list in which each attribute's position is its column index in
 * a raw row. The maps from name to attribute and between attribute and index are built once. Rows
 * are then parsed by index: numeric columns become doubles and discrete text is interned. An
 * attribute named "label" must exist, because its column holds the class label. FilteredView wraps
 * a store to hide named attributes and works out positions again on each call.
 */
package com.solmero.consia.featurecapture.store.attributes;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import javax.annotation.concurrent.Immutable;

@Immutable
class AttributeStoreImpl implements AttributeStore {

  private final ImmutableList<Attribute> attributes;

  /**
   * The constructor looks up this name, so building a store without a "label" attribute throws
   * RuntimeException.
   */
  private static final String resultClassAttributeLabel = "label";

  private final ImmutableMap<String, Attribute> attributeByNameMap;
  private final ImmutableMap<Attribute, Integer> attributeToColumnIndexMap;
  private final ImmutableMap<Integer, Attribute> columnIndexToAttributeMap;

  private final int resultClassAttributeIndex;
  private final AttributeNameSerialiser attributeNameSerialiser;

  @SuppressWarnings("boxing")
  public static AttributeStore buildAttributeStore(ImmutableList<Attribute> attributes) {
    // Both builders throw IllegalArgumentException on duplicate keys, so two attributes with the
    // same name make the build fail.
    ImmutableBiMap.Builder<Attribute, Integer> attributeToColumnIndexBuilderMap = ImmutableBiMap.builder();
    ImmutableMap.Builder<String, Attribute> attributeByNameMapBuilder = ImmutableMap.builder();
    int index = 0;
    for (Attribute attribute : attributes) {
      attributeByNameMapBuilder.put(attribute.getName(), attribute);
      // The index is incremented after use, so the first attribute is column 0.
      attributeToColumnIndexBuilderMap.put(attribute, index++);
    }
    ImmutableBiMap<Attribute, Integer> attributeToColumnIndexMap = attributeToColumnIndexBuilderMap.build();
    ImmutableMap<String, Attribute> attributeByNameMap = attributeByNameMapBuilder.build();
    return new AttributeStoreImpl(attributes, attributeByNameMap, attributeToColumnIndexMap);
  }

  @Override
  public ImmutableList<Attribute> getAttributes() {
    return attributes;
  }

  private AttributeStoreImpl(ImmutableList<Attribute> attributes, ImmutableMap<String, Attribute> attributeByNameMap,
      ImmutableBiMap<Attribute, Integer> attributeToColumnIndexMap) {
    this.attributes = attributes;
    this.attributeByNameMap = attributeByNameMap;
    this.attributeToColumnIndexMap = attributeToColumnIndexMap;
    // The inverse maps column index to attribute and is used to type each column of a raw row.
    this.columnIndexToAttributeMap = attributeToColumnIndexMap.inverse();
    // This reads the two map fields, so it must run after they are assigned.
    this.resultClassAttributeIndex = getAttributeIndexByName(resultClassAttributeLabel);
    this.attributeNameSerialiser = new AttributeNameSerialiserImpl();
  }

  @Override
  public AttributeValue getAttributeValue(ImmutableList<AttributeValue> attributeValues, String attributeName) {
    // The index is the attribute's position in the full row, so the list must not have had any
    // attributes excluded, or the lookup lands on the wrong value.
    return attributeValues.get(getAttributeIndexByName(attributeName));
  }

  @Override
  public AttributeNameSerialiser getAttributeNameSerialiser() {
    return attributeNameSerialiser;
  }

  /**
   * An unknown name throws instead of returning null.
   */
  private Integer getAttributeIndexByName(String attributeName) {
    Attribute existingAttribute = attributeByNameMap.get(attributeName);
    if (existingAttribute == null) {
      throw new RuntimeException("Attempt to query non-existing attribute by name: " + attributeName);
    }
    return attributeToColumnIndexMap.get(existingAttribute);
  }

  @Override
  public int getNumAttributes() {
    return attributes.size();
  }

  @Override
  public ImmutableList<AttributeValue> getAttributeValues(String[] rawAttributeValues,
      Iterable<String> excludedAttributes) {
    ImmutableList.Builder<AttributeValue> attributeValues = ImmutableList.builder();
    // Every raw column needs an attribute at its index. With attributes [a (numeric), b, label],
    // excluding b, the row ["1","x","yes"] gives [1.0, "yes"].
    for (int index = 0; index < rawAttributeValues.length; index++) {
      Attribute attribute = columnIndexToAttributeMap.get(index);
      if (!Iterables.contains(excludedAttributes, attribute.getName())) {
        // Interning lets rows that repeat the same text share one String instance.
        attributeValues.add(getAttributeValue(rawAttributeValues[index].intern(), attribute));
      }
    }
    return attributeValues.build();
  }

  @Override
  public String getResultClass(String[] rawAttributeValues) {
    // The label is read by its full-row position, whatever is excluded.
    return rawAttributeValues[resultClassAttributeIndex].intern();
  }

  private static AttributeValue getAttributeValue(String attributeValue, Attribute attribute) {
    // Double.valueOf throws NumberFormatException when a numeric column holds text that is not a
    // number.
    return attribute.isNum() ? AttributeValue.create(Double.valueOf(attributeValue).doubleValue()) : AttributeValue
        .create(attributeValue);
  }

  @Override
  public AttributeStore filteredView(Iterable<String> attributesToFilter) {
    return FilteredView.decorate(this, attributesToFilter);
  }

  /**
   * Keeps a reference to the exclusion iterable and applies it on every call, hiding those
   * attributes while keeping the base order.
   */
  private static class FilteredView implements AttributeStore {

    private final AttributeStore attributeStoreToDecorate;
    private final Iterable<String> attributesToFilter;

    public static AttributeStore decorate(AttributeStore attributeStoreToDecorate, Iterable<String> attributesToFilter) {
      return new FilteredView(attributeStoreToDecorate, attributesToFilter);
    }

    private FilteredView(AttributeStore attributeStoreToDecorate, Iterable<String> attributesToFilter) {
      this.attributeStoreToDecorate = attributeStoreToDecorate;
      this.attributesToFilter = attributesToFilter;
    }

    @Override
    public ImmutableList<Attribute> getAttributes() {
      Predicate<Attribute> notFiltered = new Predicate<Attribute>() {
        @Override
        public boolean apply(Attribute input) {
          return !Iterables.contains(attributesToFilter, input.getName());
        }
      };
      // The list is rebuilt on each call, in base order without the hidden names.
      return ImmutableList.copyOf(Collections2.filter(attributeStoreToDecorate.getAttributes(), notFiltered));
    }

    @Override
    public AttributeValue getAttributeValue(ImmutableList<AttributeValue> featureAttributeValues, String attributeName) {
      if (Iterables.contains(attributesToFilter, attributeName)) {
        throw new RuntimeException("Attempt to query filtered attribute by name: " + attributeName);
      }
      // A position in this list matches the position in a value list parsed by this view; with b
      // hidden, label is at index 1. The lookup is a linear scan.
      ImmutableList<Attribute> filteredAttributes = getAttributes();
      for (int index = 0; index < filteredAttributes.size(); index++) {
        if (filteredAttributes.get(index).getName().equals(attributeName)) {
          return featureAttributeValues.get(index);
        }
      }
      throw new RuntimeException("Attempt to query non-existing attribute by name: " + attributeName);
    }

    /**
     * The view's own exclusions are always used, so the parsed values line up with this view's
     * getAttributes and getAttributeValue.
     */
    @Override
    public ImmutableList<AttributeValue> getAttributeValues(String[] attributeValues,
        Iterable<String> excludedAttributes) {
      // ignore excludedAttributes, use the filtered values instead..
      return attributeStoreToDecorate.getAttributeValues(attributeValues, attributesToFilter);
    }

    @Override
    public String getResultClass(String[] rawAttributeValues) {
      return attributeStoreToDecorate.getResultClass(rawAttributeValues);
    }

    @Override
    public AttributeStore filteredView(Iterable<String> excludedAttributes) {
      // Views do not stack. Hiding a and then b gives one view over the base store with both names
      // hidden.
      return attributeStoreToDecorate.filteredView(Iterables.concat(attributesToFilter, excludedAttributes));
    }

    @Override
    public int getNumAttributes() {
      return getAttributes().size();
    }

    @Override
    public AttributeNameSerialiser getAttributeNameSerialiser() {
      // The base serialiser reports full-row indices, not positions in the filtered view.
      return attributeStoreToDecorate.getAttributeNameSerialiser();
    }

  }

  @Immutable
  private class AttributeNameSerialiserImpl implements AttributeNameSerialiser {

    @Override
    public Integer getAttributeIndexByName(String attributeName) {
      return AttributeStoreImpl.this.getAttributeIndexByName(attributeName);
    }

    @Override
    public String getAttributeNameByIndex(int attributeIndex) {
      // An index with no attribute gives null from the map, and getName then throws
      // NullPointerException.
      return columnIndexToAttributeMap.get(attributeIndex).getName();
    }
  }

}
