package com.solmero.consia.ml.data.feature;

import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.attribute.Attribute;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.inject.Named;

/**
 * Writes out a feature file (called a quantified-self file (qff)) in .arff format
 * 
 */
@Immutable
public class FeatureFileWriter {
  private static final Logger logger = LoggerFactory.getLogger();

  private final String appVer;

  @Inject
  public FeatureFileWriter(@Named("SnapdragonAppVersion") String appVer) {
    this.appVer = appVer;
  }

  /**
   * Writes out the class labels and the data to qff. Appends to the existing data if there already is data in the qff. 
   * 
   * @param fCoreFile - the qff
   * @param dr - records to be written out
   * @param fileExisted - if false, any existing qff is deleted and a new header is written before the records
   * 
   */
  public void writeDataRecordsToFile(File fCoreFile, DataRecords dr, boolean fileExisted) {
    // With fileExisted true, only records are appended, so their attribute order must match the
    // header already in the file.
    if (!fileExisted) {
      if (fCoreFile.exists()) {
        fCoreFile.delete();
      }
      
      // Files.write replaces the file contents, so the header is the first thing in it before the
      // records are appended.
      writeHeader(fCoreFile, dr.getAttributes(), dr.getClassAttribute());
    }

    try {
      // APPEND mode places the records after the header or after earlier data.
      BufferedWriter bw = Files.asCharSink(fCoreFile, Charset.defaultCharset(), FileWriteMode.APPEND)
          .openBufferedStream();

      for (DataRecord record : dr.getDataRecords()) {
        StringBuilder line = getRecordAsString(record);
        bw.append(line);
      }
      bw.close();
    } catch (IOException e) {
      logger.e("", e);
    }
  }

  /**
   * One line per record: values and class label joined by commas and ended with a newline. For
   * example, ["1","2"] with "walk" gives "1,2,walk\n", which is the attributes + 1 fields the
   * reader checks for.
   */
  private StringBuilder getRecordAsString(DataRecord dr) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < dr.getAttributeValues().size(); i++) {
      sb.append(dr.getAttributeValues().get(i) + ",");
    }

    sb.append(dr.getClassLabel() + "\n");

    return sb;
  }

  private void writeHeader(File fCoreFile, List<Attribute> attributes, Attribute classAttribute) {
    try {
      // Header order is version lines, attribute lines, class attribute, a blank line, then
      // "@data". The reader ignores everything up to the "@data" line.
      Files.write(buildHeader(attributes).append(buildClassLabels(classAttribute)).append("@data\n"), fCoreFile,
          Charset.defaultCharset());
    } catch (IOException e) {
      logger.e("", e);
    }
  }

  private StringBuilder buildHeader(List<Attribute> attributes) {
    StringBuilder sb = new StringBuilder();

    sb.append("@bg_version " + appVer);
    sb.append('\n');
    sb.append("@qff_version 10");
    sb.append('\n');
    for (Attribute attribute : attributes) {
      sb.append("@attribute " + attribute.getName());
      if (attribute.isDiscrete) {
        sb.append(" discrete");
      } else {
        sb.append(" numeric");
      }
      sb.append('\n');
    }

    return sb;
  }

  private StringBuilder buildClassLabels(Attribute classAttribute) {
    StringBuilder line = new StringBuilder();

    // The class attribute is always declared discrete, whatever its isDiscrete flag says. The
    // extra "\n" leaves a blank line before "@data".
    line.append("@attribute ").append(classAttribute.getName()).append(" discrete" + "\n\n");

    return line;
  }
}
