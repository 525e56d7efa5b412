package com.solmero.consia.ml_new.classifiers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.featurecapture.store.attributes.AttributeStore;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml_new.attributeselection.AttributeSelection;
import com.solmero.consia.ml_new.data.ProbResults;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

/**
 * Base class for classifiers over samples of type F, trained on data of type S. Subclasses must
 * supply building and classification; everything else has a default.
 */
public abstract class Classifier<F, S> {

    /**
     * 5 * 1024 * 1024 = 5,242,880, so the largest size accepted is 5,242,879 bytes.
     */
    private static final int MAX_BYTE_ARRAY_LENGTH = 5 * 1024 * 1024;
    public static transient Logger logger = LoggerFactory.getLogger();

    public final String classifierType;
    public int numberOfClasses;

    public Classifier(String classifierType_, int numberOfClasses_) {
        classifierType = classifierType_;
        numberOfClasses = numberOfClasses_;
    }

    /**
     * Optional. Loads classifier-specific configuration options from a
     * PropertyManager. Does nothing by default.
     */
    public void loadProperties(ClassifierConstants.PredictionType type, PropertyManager manager) {
    }

    /**
     * Builds a classifier with available training data and the specified attribute selection.
     *
     * @param attributeSelection  can be null, indicating no attribute selection to be performed.
     */
    public abstract void buildClassifier(AttributeStore attributeStore, S trainingData,
                                         @Nullable AttributeSelection attributeSelection);

    /**
     * Classifies a single example.
     *
     * The return value of this method should be reasonably informative for all
     * classifiers and will function as a fallback in case of some failure. At
     * a minimum, the returned value should always contain the most likely class
     * name if possible; but if this is not possible, the classifier can arrange
     * the returned ProbResults such that a default class is returned. If getting
     * a result is completely impossible, the classifier should consider throwing
     * a runtime exception.
     */
    public abstract ProbResults classify(F sample);

    /**
     * Classifies a single example into multiple, prioritised classes. A typical
     * implementation on a tree-based algorithm will decide the most likely class,
     * and provide a score weighted based on the accuracy of the prediction.
     *
     * The default implementation simply calls classify() and wraps the result
     * in a List.
     */
    public List<ProbResults> classifyRanked(F sample) {
        // Returns a one-element immutable list, so callers cannot add to it.
        return ImmutableList.of(classify(sample));
    }

    /**
     * Optional. Serialises a classifier as an OutputStream. The OutputStream
     * should contain sufficient information for a Classifier of the same type
     * to reconstitute with the same behaviour.
     *
     * This method should not close the OutputStream provided.
     *
     * The default implementation writes the classifierType and numberOfClasses.
     */
    public void serialise(OutputStream output) throws IOException {
        // DataOutputStream does not buffer, so the bytes reach output without a flush. Leaving the
        // wrapper unclosed keeps output open, as the contract requires.
        DataOutput dataOutput = new DataOutputStream(output);
        // Layout is a 4-byte big-endian length, the name bytes, then a 4-byte numberOfClasses, so
        // "Tree" takes 12 bytes. The prefix counts chars, which matches the byte count only for
        // ASCII names.
        dataOutput.writeInt(classifierType.length());
        dataOutput.write(classifierType.getBytes()); // classifierType should be a classname and shouldn't have non-ASCII characters
        dataOutput.writeInt(numberOfClasses);
    }

    /**
     * Optional. Deserialises a classifier from the provided zip file.
     *
     * This method should not close the ZipFile provided.
     *
     * The default behaviour is to do nothing. Implementing classes should add a
     * meaningful implementation if possible.
     */
    public void deserialise(ZipFile file, ClassifierConstants.PredictionType predictionType) throws IOException {
    }

    /**
     * Optional. Returns a human readable description of the implementing
     * Classifier: class type, number of classes, associated classifier-specific
     * properties (i.e. trees, error rates etc.).
     *
     * The default return value is the String "no stats available for this classifier type".
     */
    public String printStats() {
        return "no stats available for this classifier type";
    }

    /**
     * Allocates a byte array, rejecting sizes of MAX_BYTE_ARRAY_LENGTH or more.
     */
    public static byte[] allocateByteArray(int size) {
        // Negative sizes pass this check and then fail at allocation with
        // NegativeArraySizeException. Sizes at or over the limit get IllegalArgumentException.
        Preconditions.checkArgument(size < MAX_BYTE_ARRAY_LENGTH, "Invalid array length: %s", Integer.valueOf(size));
        return new byte[size];
    }
}
