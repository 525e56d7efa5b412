/*
 * Trains a RandomForest classifier over a feature sample store and, when the target directory is
 * readable, persists it as a model file. The public buildClassifier derives the file name and
 * delegates training to the package-private overload. It then hands the result to
 * writeModelToFile, which serialises through saveDataModel into a temporary file and renames it
 * into place. The classifier variant and the file extension both come from PropertyManager
 * lookups, so configuration decides what is built and what the file is called.
 */
package com.solmero.consia.ml_new.data.builder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteSink;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.featurecapture.store.FeatureSampleStore;
import com.solmero.consia.featurecapture.store.attributes.AttributeStore;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml_new.attributeselection.AttributeSelection;
import com.solmero.consia.ml_new.classifiers.Classifier;
import com.solmero.consia.ml_new.classifiers.RandomForest;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ClassifierBuilder {

    private static final Logger logger = LoggerFactory.getLogger();

    private final PropertyManager propertyManager;

    @Inject
    public ClassifierBuilder(PropertyManager propertyManager) {
        this.propertyManager = propertyManager;
    }

    /**
     * Builds and creates model for passed attribute data
     *
     * @param rootDir            Directory to write model to.
     * @param predictionType     Type of model to build
     * @param attributeSelection Attribute selector used to select attributes for learning
     * @return Model instance
     */
    public Classifier<FeatureSample, FeatureSampleStore> buildClassifier(
            AttributeStore attributeStore, File rootDir, FeatureSampleStore featureStore,
            String modelFile, ClassifierConstants.PredictionType predictionType, AttributeSelection attributeSelection) {

        // The model file name is the caller's base name plus the configured
        // MODEL_SAVED_FILE_EXTENSION; base name app_x with extension .model gives app_x.model.
        final String modelSavedFile = modelFile
                .concat(propertyManager.getStringProperty("MODEL_SAVED_FILE_EXTENSION"));

        final Classifier<FeatureSample, FeatureSampleStore> classifier = buildClassifier(
                attributeStore, featureStore, predictionType, attributeSelection);

        // Saving is skipped when rootDir can't be read, but the built classifier is still
        // returned, so callers get an in-memory model even when nothing reached disk.
        if (rootDir.canRead()) {
            writeModelToFile(rootDir, modelSavedFile, classifier);
        } else {
            logger.d("MLFeatureUtils: predict: Can not read SD card to write data model file.");
        }
        return classifier;
    }

    /**
     * Trains without touching disk and logs the elapsed build time in milliseconds.
     */
    @SuppressWarnings("boxing")
    @VisibleForTesting
    Classifier<FeatureSample, FeatureSampleStore> buildClassifier(
            AttributeStore attributeStore, FeatureSampleStore fstore,
            ClassifierConstants.PredictionType predictionType, final AttributeSelection attributeSelection) {
        final Stopwatch stopwatch = new Stopwatch().start();
        final Classifier<FeatureSample, FeatureSampleStore> classifier = getClassifier(
                predictionType, attributeStore.getAttributeNameSerialiser());
        // Records the number of distinct class labels in the store before training begins; a store
        // whose samples carry only yes and no gives 2.
        classifier.numberOfClasses = fstore.getDistinctClasses().size();
        classifier.buildClassifier(attributeStore, fstore, attributeSelection);
        logger.d("MLFeatureUtils: predict: Time to build data model for: %s : %dms",
                        predictionType, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return classifier;
    }

    /**
     * Save the data model to a byte sink.
     *
     * @param modelSink  The sink to write the serialised model to.
     * @param classifier The decision forest model to be saved.
     * @return True if the model was saved, false if writing failed.
     */
    @VisibleForTesting
    public static boolean saveDataModel(ByteSink modelSink,
            Classifier<?, FeatureSampleStore> classifier) {
        // Any exception, whether from opening the sink or from serialise, is logged and reported
        // as false instead of propagating.
        final Stopwatch stopwatch = new Stopwatch().start();
        try {
            // Write the model to the output stream
            OutputStream modelOs = modelSink.openBufferedStream();
            classifier.serialise(modelOs);
            // Closing the buffered stream flushes its remaining bytes into the sink, so the model
            // is only complete after this call.
            modelOs.close();
            logger.d("MLFeatureUtils: predict: Time to save data model: %dms",
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } catch (final Exception e) {
            logger.e("MLFeatureUtils: predict: Error writing data model file. ", e);
            return false;
        }
        return true;
    }

    /**
     * Writes to a sibling file with a .tmp suffix and renames it over the real name only after
     * saveDataModel succeeds, so a failed serialisation leaves any earlier file at the target name
     * untouched.
     */
    private static void writeModelToFile(File rootDir, String modelSavedFile,
            Classifier<FeatureSample, FeatureSampleStore> classifier) {
        // The logged size is the classifier's class count, not a byte size.
        logger.d("MLFeatureUtils: predict: saving data model file: %s size: %d", modelSavedFile, classifier.numberOfClasses);
        final File modelFile = new File(rootDir, modelSavedFile);
        final File tempModelFile = new File(rootDir, modelSavedFile + ".tmp");
        logger.d("MLFeatureUtils: predict: Writing to data model file: %s", modelFile.getAbsolutePath());
        if (!saveDataModel(Files.asByteSink(tempModelFile), classifier)) {
            return;
        }
        // A failed rename is only logged; the temporary file stays under its .tmp name and the
        // caller is not told.
        if (!tempModelFile.renameTo(modelFile)) {
            logger.w("MLFeatureUtils: Problem renaming temp data model file(%s) to (%s)", tempModelFile, modelFile);
        }
    }

    /**
     * @param predictionType Type of model to build
     */
    private Classifier<FeatureSample, FeatureSampleStore> getClassifier(ClassifierConstants.PredictionType predictionType,
            AttributeStore.AttributeNameSerialiser serialiser) {
        // CLASSIFIER_TYPE is passed to RandomForest as a string; the concrete class is
        // RandomForest whatever its value.
        final String classifierType = propertyManager.getStringProperty("CLASSIFIER_TYPE");
        final Classifier<FeatureSample, FeatureSampleStore> classifier = new RandomForest(
                propertyManager, predictionType, classifierType, serialiser);
        return classifier;
    }
}
