/*
 * Reads the header of a feature file, one attribute per line up to "@data", and maps each
 * attribute name to its column position. Filtered attributes keep their column index but are left
 * out of each row's value list, so lookups by name shift the full index down to the compacted one.
 * The reader is left just after "@data", ready for the data rows. Construction finds the "label"
 * column once so each row's result class can be read directly.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;

import javax.annotation.concurrent.Immutable;

@Immutable
class AttributeStore {  
  private static final Logger logger = LoggerFactory.getLogger();
  private final ImmutableList<Attribute> attributes;
  private final ImmutableMap<String, Attribute> attributeByNameMap;
  private final ImmutableMap<Attribute,Integer> attributeToColumnIndexMap;
  private final ImmutableMap<Integer,Attribute> columnIndexToAttributeMap;
  private final Iterable<String> attributesToFilter;
  private final int resultClassAttributeIndex;
  private static final String resultClassAttributeLabel = "label";
  
  private AttributeStore(ImmutableList<Attribute> attributes, ImmutableMap<String, Attribute> attributeByNameMap, ImmutableBiMap<Attribute, Integer> attributeToColumnIndexMap, Iterable<String> attributesToFilter) {
    this.attributes = attributes;
    this.attributeByNameMap = attributeByNameMap;
    this.attributeToColumnIndexMap = attributeToColumnIndexMap;
    // The inverse gives column index to attribute, which row parsing walks by position.
    this.columnIndexToAttributeMap = attributeToColumnIndexMap.inverse();
    this.attributesToFilter = attributesToFilter;
    // A header without a "label" attribute makes this throw RuntimeException, so no store exists
    // without a result column.
    this.resultClassAttributeIndex = getAttributeIndexByName(resultClassAttributeLabel);
  }
  
  
  /**
   * Column indexes follow header order from zero; two attributes with the same name make the name
   * map's build throw IllegalArgumentException.
   */
  static AttributeStore buildAttributes( LineNumberReader reader, Iterable<String> attributesToFilter) throws IOException {
    ImmutableBiMap.Builder<Attribute,Integer> attributeToColumnIndexBuilder = ImmutableBiMap.builder();
    ImmutableMap.Builder<String,Attribute> attributeByNameBuilder = ImmutableMap.builder();

    ImmutableList<Attribute> attributeList = parseAttributes(reader);    
    
    for(int ix=0; ix<attributeList.size(); ix++) {
      Attribute a = attributeList.get(ix);
      attributeByNameBuilder.put(a.getName(), a);
      attributeToColumnIndexBuilder.put(a,ix);
    }
    
    ImmutableBiMap<Attribute,Integer> attributeToColumnIndex = attributeToColumnIndexBuilder.build();
    ImmutableMap<String,Attribute> attributeByName = attributeByNameBuilder.build();

    return new AttributeStore(attributeList, attributeByName, attributeToColumnIndex, attributesToFilter);
  }
  
  
  /**
   * Example: attributes a, b, c, d with b filtered; querying "d" gives full index 3, one filtered
   * name precedes it, so compactIndex is 2, which is d in the value list [a, c, d].
   */
  AttributeValue getAttributeValue(ImmutableList<AttributeValue> attributeValues, String attributeName) {
    if(Iterables.contains(attributesToFilter, attributeName)) {
      throw new RuntimeException("Attempt to query filtered attribute by name: " + attributeName);
    }
    
    int index = getAttributeIndexByName(attributeName);
    int compactIndex = index;
    for(int i=0; i<index; i++) {
      if(Iterables.contains(attributesToFilter, attributes.get(i).getName())) {
        compactIndex--;
      }
    }
    return attributeValues.get(compactIndex);
  }

  
  /**
   * An unknown name throws RuntimeException rather than returning null.
   */
  protected Integer getAttributeIndexByName(final String attributeName) {
    Attribute a = attributeByNameMap.get(attributeName);
    if (a != null) {
      return attributeToColumnIndexMap.get(a);
    } else {
      throw new RuntimeException("Attempt to query non-existing attribute by name: " + attributeName);
    }
  }

 
  /**
   * A row with more columns than attributes finds no attribute for the extra index and fails with
   * NullPointerException; a shorter row just yields fewer values.
   */
  ImmutableList<AttributeValue> getAttributeValues(String[] columns) {
    ImmutableList.Builder<AttributeValue> builder = ImmutableList.builder();
    for(int i=0; i<columns.length; i++) {
    	Attribute a= columnIndexToAttributeMap.get(i);
    	if(!Iterables.contains(attributesToFilter, a.getName())){
    		// Interning lets repeated cell strings across rows share one instance.
    		builder.add(getAttributeValue(columns[i].intern(), a));
    	}
    }
    
    return builder.build();
  }

  private static ImmutableList<Attribute> parseAttributes(LineNumberReader reader) throws IOException {
    String line = null;

    try {
      ImmutableList.Builder<Attribute> attributeListBuilder = ImmutableList.builder();
        while(true) {
          line = reader.readLine();
          
          // The "@data" line itself is consumed, so the next read returns the first data row.
          if(line == null || line.equals("@data")) {
            break;
          }
          parseAttributeFromLine(attributeListBuilder, line);
        }

        return attributeListBuilder.build();
    } catch(Exception e) {
      logger.e("Problem parsing attribute from line(#%d): %s", e, reader.getLineNumber(), line);
      throw new IOException(e);
    }
  }

  protected static void parseAttributeFromLine( ImmutableList.Builder<Attribute> attributeListBuilder, String line) {
    if(Strings.isNullOrEmpty(line) == false) {
      // Splitting on single spaces, "@attribute temp numeric" gives name "temp" and type
      // "numeric"; the first word is ignored and declared value sets are not parsed, so each
      // attribute gets an empty set.
      String[] parts = line.split(" ");
     
      
      String name = parts[1].intern(); 
      String type = parts[2].intern();
      Attribute a = Attribute.create(name, type, Collections.<String>emptySet());

      
      attributeListBuilder.add(a);
    }
  }
  
  private static AttributeValue getAttributeValue(String columnValueAsString, Attribute attribute) {
    // Numeric columns go through Double.valueOf, so "3.5" is stored as a Double and non-numeric
    // text throws NumberFormatException; other columns keep the raw string.
    return attribute.isNum() ? AttributeValue.create(Double.valueOf(columnValueAsString)) : AttributeValue.create(columnValueAsString);
  }

  
  public String getResultClass(String[] strFeatureRecordLine) {
    // This reads the raw row at the full column index, so the result class is available even if
    // "label" is in the filter list.
    return strFeatureRecordLine[resultClassAttributeIndex].intern();
  }
}
