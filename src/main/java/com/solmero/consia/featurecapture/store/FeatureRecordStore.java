/*
 * Loads a whole feature file from one reader: the attribute store consumes the header through
 * "@data", then the same reader supplies comma-separated data rows. Each row becomes a record
 * sharing that one store, kept in file order and grouped under its result class. A failure on any
 * row aborts the whole load with IOException, so no partial store is returned.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.io.LineNumberReader;

import javax.annotation.concurrent.Immutable;

@Immutable
public class FeatureRecordStore {  
  private static final Logger logger = LoggerFactory.getLogger();
  private final ImmutableList<FeatureRecord> featureRecords;
  private final ImmutableMultimap<String, FeatureRecord> recordsByClassifier;

 
  private FeatureRecordStore(final ImmutableList<FeatureRecord> featureRecords, final ImmutableMultimap<String, FeatureRecord> recordsByClassifier ) {
    this.featureRecords = featureRecords;
    this.recordsByClassifier = recordsByClassifier;
  }
  
  static FeatureRecordStore create( LineNumberReader reader, Iterable<String> attributesToFilter) throws IOException {
    ImmutableList.Builder<FeatureRecord> featureRecordsBuilder = ImmutableList.builder();
    ImmutableMultimap.Builder<String, FeatureRecord> recordsByClassifierBuilder = ImmutableMultimap.builder();
      
    // This must run before reading records, since both share the reader's position.
    AttributeStore attributeStore = AttributeStore.buildAttributes(reader, attributesToFilter);

    buildFeatureRecords(reader, attributeStore, recordsByClassifierBuilder, featureRecordsBuilder);
    
    ImmutableList<FeatureRecord> featureRecords = featureRecordsBuilder.build();
    ImmutableMultimap<String, FeatureRecord> recordsByClassifier = recordsByClassifierBuilder.build();
    
    return new FeatureRecordStore(featureRecords, recordsByClassifier);
  }

  public ImmutableList<FeatureRecord> getFeatureRecords() {
    return featureRecords;
  }
  
  /**
   * An unknown class gives an empty collection, not null.
   */
  public ImmutableCollection<FeatureRecord> getRecordsByClassifier(String classifier) {
    return recordsByClassifier.get(classifier);
  }
  
  
  
  private static void buildFeatureRecords( LineNumberReader reader, AttributeStore attributeStore, ImmutableMultimap.Builder<String, FeatureRecord> recordsByClassifierBuilder, ImmutableList.Builder<FeatureRecord> featureRecordsBuilder) throws IOException {
    String line = null;

    try {
      while(true) {
        line = reader.readLine();
        // Blank lines are not skipped, so an empty line is parsed as a row with one empty column.
        if(line == null) {
          break;
        } 
         
        // String.split drops trailing empty fields, so "1,2,," yields only two columns.
        String[] columns = line.split(",");
        ImmutableList<AttributeValue> attributeValues = attributeStore.getAttributeValues(columns);
        String resultClass = attributeStore.getResultClass(columns);
        
        FeatureRecord fe = FeatureRecord.create(attributeStore, attributeValues, resultClass); 

        
        featureRecordsBuilder.add(fe);
        recordsByClassifierBuilder.put(resultClass, fe);
      }
    } catch(Exception e) {
      // The logged line number is the reader's count after the failing read, matching the line
      // shown alongside it.
      logger.e("Problem parsing feature record from line(#%d): %s", e,  reader.getLineNumber(), line);
      throw new IOException(e);
    }
  }
  
  
 
}
