package com.solmero.consia.ml.data.feature;

import com.google.common.io.Files;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.consia.ml.data.attribute.AttributeReader;
import com.solmero.consia.ml.data.attribute.AttributeResult;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

public class FeatureFileReader {
  private static final Logger logger = LoggerFactory.getLogger();

  /**
   * Reads and parses the passed qff.
   * Filters any datapoints that are before too long ago.
   * 
   * @param featureFile
   * @param numDaysToGoBack
   * @param currentTime
   * @param maxEventDuration
   * @param wasLastFileRead
   * 
   * @return the records and attributes
   */
  public DataRecords readData(File featureFile, long numDaysToGoBack, long currentTime,
      long maxEventDuration, boolean wasLastFileRead) {
    DataRecords dr;

    try {
      CountDownLatch signal = AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal();

      // Blocks until the latch is released, but only when a latch exists and is still open. A null
      // signal skips the wait.
      if ((signal != null) && (signal.getCount() > 0)) {
        logger.i("MLModelBuilderService: Waiting for feature file available signal");
        signal.await();
        logger.i("MLModelBuilderService: Received signal to start reading feature files");
      }

      // first pass reads the attribute header, second pass reads the data records
      AttributeReader attributeReader = new AttributeReader();
      // The file is read twice, once for the header and once for the data. Both passes use the
      // default charset, as FeatureFileWriter does.
      AttributeResult result = Files.readLines(featureFile, Charset.defaultCharset(), attributeReader);

      logger.d("Finished processing attributes, found: %d", result.attributes.size());

      FeatureFileLineProcessor p = new FeatureFileLineProcessor(numDaysToGoBack, maxEventDuration,
          result, featureFile, currentTime);
      dr = Files.readLines(featureFile, Charset.defaultCharset(), p);
    } catch (Exception e) {
      logger.e("DataRecords:readData problem parsing file", e);
      dr = new DataRecords();
    }

    return dr;
  }
}
