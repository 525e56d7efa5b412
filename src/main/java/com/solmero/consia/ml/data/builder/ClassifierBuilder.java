/*
 * Trains a classifier on feature records and writes it to a file in the app directory.
 * buildClassifier chooses the implementation from the CLASSIFIER_TYPE property and sets its class
 * count from the data's distinct classes. It then trains the classifier with the given attribute
 * selection and serialises it to a file named after the predictor plus the
 * MODEL_SAVED_FILE_EXTENSION property. The time taken by each step is logged.
 */
package com.solmero.consia.ml.data.builder;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.classifiers.C45;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.classifiers.NaiveBayes;
import com.solmero.consia.ml.classifiers.RandomForest;
import com.solmero.consia.ml.data.DataRecords;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ClassifierBuilder {
  private static final Logger logger = LoggerFactory.getLogger();

  private final PropertyManager pp;

  @Inject
  public ClassifierBuilder(PropertyManager pp) {
    this.pp = pp;
  }

  /**
   * Runs the training algorithm that will build the classifier used for
   * predicting.
   */
  @SuppressWarnings("deprecation")
  public Classifier buildClassifier(File appDir, DataRecords features, String predictorName,
      ClassifierConstants.PredictionType predictionType,
      AttributeSelection attrSelection) {

    Stopwatch swBuild = new Stopwatch().start();
    Classifier classif = getClassifier(predictionType);
    // numberOfClasses is set before training from the number of distinct class labels in the
    // features; for example, labels "yes" and "no" give 2.
    classif.numberOfClasses = features.getDistinctClasses().size();
    classif.buildClassifier(features, attrSelection);
    logger.d("MLFeatureUtils: predict: Time to build data model for: %s : %dms", predictorName,
        swBuild.elapsed(TimeUnit.MILLISECONDS));

    // A save problem is only logged inside saveDataModelFast, so the trained classifier is
    // returned either way.
    saveDataModelFast(appDir, predictorName.concat(pp.getStringProperty("MODEL_SAVED_FILE_EXTENSION")),
        classif);

    return classif;
  }

  private Classifier getClassifier(ClassifierConstants.PredictionType predictionType) {
    // Matching is case-insensitive, so "randomforest" selects RandomForest. Any unrecognised
    // value, such as "SVM", falls back to NaiveBayes, which still receives the raw type string.
    String cType = pp.getStringProperty("CLASSIFIER_TYPE");

    Classifier classifier = null;

    if (cType.equalsIgnoreCase("NaiveBayes")) {
      classifier = new NaiveBayes(pp, predictionType, cType);
    } else if (cType.equalsIgnoreCase("RandomForest")) {
      classifier = new RandomForest(pp, predictionType, cType);
    } else if (cType.equalsIgnoreCase("C45")) {
      classifier = new C45(pp, predictionType, cType);
    } else {
      classifier = new NaiveBayes(pp, predictionType, cType);
    }

    return classifier;
  }

  /**
   * Saves the bytes for 'dataModel' to a data model file
   */
  private static boolean saveDataModelFast(File appDir, String name, Classifier dataModel) {
    File tempFile, dataModeFile;
    final OutputStream baos;
    boolean isWriteOK = false;

    Stopwatch swSave = new Stopwatch().start();
    try {
      // The logged "size" is the classifier's class count, not a byte size.
      logger.d("MLFeatureUtils: predict: saving data model file: %s size: %d", name,
          dataModel.numberOfClasses);

      // Ensure that the directory is readable
      if (!appDir.canRead()) {
        logger.d("MLFeatureUtils: predict: Can not read SD card to write data model file.");
        // When the directory cannot be read, the method returns before any file is created.
        return isWriteOK;
      }

      dataModeFile = new File(appDir, name);
      // Data is first serialised to name.tmp beside the final file and renamed onto the final name
      // only afterwards, so a write that stops partway leaves only the .tmp file.
      tempFile = new File(appDir, name + ".tmp");

      logger.d("MLFeatureUtils: predict: Writing to data model file: %s", dataModeFile.getAbsolutePath());

      // Create output stream to the file
      baos = new BufferedOutputStream(new FileOutputStream(tempFile));

      // Serialise the classifier to the output stream
      dataModel.serialise(baos);
      // Closing flushes the buffered stream, so every serialised byte is in the temp file before
      // it is renamed.
      baos.close();

      if (!tempFile.renameTo(dataModeFile)) {
        // A failed rename is only logged and leaves the .tmp file in place.
        logger.w("MLFeatureUtils: Problem renaming temp data model file(%s) to (%s)", tempFile,
            dataModeFile);
      }
    } catch (Exception e) {
      // Any exception from opening, serialising or closing is logged and swallowed, and the timing
      // log below still runs.
      logger.e("MLFeatureUtils: predict: Error writing data model file. ", e);
    }

    logger.d("MLFeatureUtils: predict: Time to save data model: %dms",
        swSave.elapsed(TimeUnit.MILLISECONDS));

    isWriteOK = true;
    return isWriteOK;
  }

}
