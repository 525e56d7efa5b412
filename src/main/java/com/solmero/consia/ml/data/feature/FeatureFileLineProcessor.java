package com.solmero.consia.ml.data.feature;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.LineProcessor;
import com.google.common.primitives.Longs;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.attribute.Attribute;
import com.solmero.consia.ml.data.attribute.AttributeResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

final class FeatureFileLineProcessor implements LineProcessor<DataRecords> {
  private static final Logger logger = LoggerFactory.getLogger();

  private transient boolean inDataSection;
  private transient int lineCount;

  private final Multimap<Attribute, String> discreteValsFoundInDataParsing = HashMultimap
      .create();
  private transient boolean dataFileCorrupted = false;
  private transient boolean dataCurtailed = false;

  private final long numDaysToGoBack;
  private final File featureFile;
  private final long earliestAllowedStartTime;
  private final Set<String> classLabels;
  private final List<DataRecord> records;
  private final List<Attribute> attributes;
  private final Attribute classAttribute;
  private final long maxEventDuration;

  FeatureFileLineProcessor(long numDaysToGoBack, long maxEventDuration,
      AttributeResult result, File featureFile, long currentTime) {
    this.numDaysToGoBack = numDaysToGoBack;
    this.featureFile = featureFile;

    // Start of the date filter window. For example, currentTime 1,000,000,000 and 2 days gives
    // 1,000,000,000 - 172,800,000 = 827,200,000 ms.
    earliestAllowedStartTime = currentTime
        - TimeUnit.DAYS.toMillis(numDaysToGoBack);
    classLabels = Sets.newHashSet();
    records = Lists.newArrayList();
    attributes = result.attributes;
    classAttribute = result.classAttribute;
    this.maxEventDuration = maxEventDuration;
  }

  @Override
  public boolean processLine(String line) throws IOException {
    // Counted before the empty check, so logged line numbers are 1-based file line numbers, blank
    // lines included.
    lineCount++;

    // Blank lines are ignored everywhere, even inside the data section, and never mark the file as
    // corrupted.
    if (Strings.isNullOrEmpty(line)) {
      logger.v("Ignoring line #%d as it's empty", lineCount);
    } else if (!inDataSection) {
      // Only an exact, case-sensitive "@data" after trimming starts the data section. Until then
      // every line is dropped.
      if (line.trim().equals("@data")) {
        logger.v("Start of @data section found on line #%d", lineCount);
        inDataSection = true;
      }
    } else {
      Optional<DataRecord> optRecord = parseAttributeValuesAndDiscoverDiscreteValues(line);

      if (optRecord.isPresent()) {
        processRecord(line, optRecord);
      } else {
        logger.i("Ignoring line (#%d) as is corrupted line: %s", lineCount, line);
        dataFileCorrupted = true;
      }
    }
    // Always true, so a corrupted line is flagged but reading never stops early.
    return true;
  }

  @Override
  public DataRecords getResult() {
    // Class labels replace the allowed values outright. Other discrete attributes below only get
    // the found values added to their existing list.
    if (classAttribute.isNeedToParseDiscreteValsFromData()) {
      ArrayList<String> newAllowedDiscreteVals = Lists.newArrayList(classLabels);
      classAttribute.setAllowedDiscreteValues(newAllowedDiscreteVals);
    }

    for (Attribute attr : attributes) {
      if (attr.isDiscrete && attr.isNeedToParseDiscreteValsFromData()
          && discreteValsFoundInDataParsing.containsKey(attr)) {
        Collection<String> newAllowedDiscreteVals = discreteValsFoundInDataParsing
            .get(attr);
        // Mutates the Attribute objects shared with the AttributeResult. The values come from
        // every well-formed line, including records later dropped by the date filter.
        attr.getAllowedDiscreteValues().addAll(newAllowedDiscreteVals);
      }
    }

    DataRecords dr = new DataRecords(records, attributes, classAttribute);
    logger.d("Returning %d records after processing %d lines", dr.getDataRecords().size(), lineCount);
    return dr;
  }

  boolean isDataCurtailed() {
    return dataCurtailed;
  }

  boolean isDataFileCorrupted() {
    return dataFileCorrupted;
  }

  private void processRecord(String line, Optional<DataRecord> optRecord) {
    DataRecord record = optRecord.get();

    if (shouldStoreRecord(record)) {
      storeValidRecord(record);
    } else {
      // Also set when the start time can't be parsed, not only when a record is too old.
      dataCurtailed = true;
    }
  }

  private boolean shouldStoreRecord(DataRecord record) {
    boolean storeRecord;

    // A value of zero or less turns date filtering off, so the start time is not parsed here at
    // all.
    if (numDaysToGoBack <= 0) {
      storeRecord = true;
    } else {
      Long startTime = getRecordStartTime(record);

      if (startTime == null) {
        logger.e("Problem parsing startTime from record, deleting: %s", record);
        return false;
      } else {
        // Inclusive: a record starting exactly at the earliest allowed time is kept.
        storeRecord = startTime >= earliestAllowedStartTime;
      }
    }

    if (storeRecord) {
      // Only records that will be stored get their end time capped.
      truncateRecordWithLongDuration(record);
    }

    return storeRecord;
  }

  private void storeValidRecord(DataRecord record) {
    records.add(record);

    if (classAttribute.isNeedToParseDiscreteValsFromData()) {
      // Unlike the attribute values gathered during parsing, class labels come only from stored
      // records.
      classLabels.add(record.getClassLabel());
    }
  }

  private void truncateRecordWithLongDuration(DataRecord record) {
    // A negative max turns truncation off. Zero caps the end time at the start time.
    if (maxEventDuration < 0) {
      return;
    }

    Long startTime = getRecordStartTime(record);

    if (startTime == null) {
      logger.w("Problem parsing startTime from record: %s", record);
    } else {
      // For example, start 1000 and max 500 give 1500. A record ending at 2000 is rewritten to end
      // at "1500".
      long maxEndTime = startTime + maxEventDuration;

      // attribute value at index 1 is the record's end time
      Long recordEndTime = Longs.tryParse(record.getAttributeValue(1));

      if (recordEndTime == null) {
        logger.w("Problem parsing endTime from record: %s", record);
      } else if (maxEndTime < recordEndTime) {
        logger
            .d("Record duration is longer than the max. permitted of %d, truncating endTime to: %d",
                maxEventDuration, maxEndTime);
        // Edits the record's value list in place, and the value is stored back as a string.
        record.getAttributeValues().set(1, "" + maxEndTime);
      }
    }
  }

  // attribute value at index 0 is the record's start time
  @CheckForNull
  private static Long getRecordStartTime(DataRecord dr) {
    return Longs.tryParse(dr.getAttributeValue(0));
  }

  /**
   * Scans the atribute value(s) from the passed line of text and stores the
   * discrete values (for incomplete arffs - see method comments)
   * 
   * Parameter should be a line of feature data from the qff being parsed not a
   * line of attribute header.
   * 
   * Returns the record, or absent if the line is corrupted (wrong number of
   * values).
   * 
   * If qff is a 'proper' qff then class labels are handled differently (they
   * dont need a scan through the data section to discover them as they are
   * defined in the header so just need to look for it in the r.h.s of Attribute
   * label strings) Hower if the qff is an 'incomplete' qff then need to
   * discover values of class labels by looking through the whole data section
   * and discovering what discrete values for class have been used.
   * 
   * @param line
   * @return the record, or absent if the line is corrupted
   */
  private Optional<DataRecord> parseAttributeValuesAndDiscoverDiscreteValues(String line) {
    List<String> attributeVals = Lists.newArrayList();

    String[] parts = line.split(",");

    Optional<DataRecord> optRecord;

    // Expects one field per attribute plus a trailing class label, so 3 attributes need 4
    // comma-separated fields. String.split drops trailing empty fields, so an empty class label
    // makes the line count as corrupt.
    if (parts.length != (attributes.size() + 1)) {
      logger.w("Record is corrupt(%s) on line number: %d of file: %s", line, lineCount, featureFile.getAbsolutePath());
      optRecord = Optional.absent();
    } else {
      int attributeIndex = 0;
      for (Attribute attr : attributes) {
        String val = parts[attributeIndex++];
        attributeVals.add(val);

        if (attr.isDiscrete && attr.isNeedToParseDiscreteValsFromData()) {
          // Collected before the record is date-filtered. HashMultimap keeps each value once per
          // attribute.
          discreteValsFoundInDataParsing.put(attr, val);
        }
      }

      String classLabel = parts[attributeIndex];
      DataRecord dr = new DataRecord();

      dr.setAttributes(attributes);
      dr.setAttributeValues(attributeVals);
      dr.setClassLabel(classLabel);

      optRecord = Optional.of(dr);
    }

    return optRecord;
  }
}
