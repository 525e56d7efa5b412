/*
 * Base type for the classifiers: subclasses supply buildClassifier and classify. This class holds
 * the type name and class count and writes them as a header in serialise. It also offers no-op
 * hooks for properties and deserialisation, plus a one-element ranked result.
 */
package com.solmero.consia.ml.classifiers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

public abstract class Classifier {

	private static final int MAX_BYTE_ARRAY_LENGTH = 1024 * 1024 * 5; // 5MB

	public abstract void buildClassifier(DataRecords trainingData, @Nullable AttributeSelection attributeSelection);

	public abstract ProbResults classify(DataRecord dataRecord);

	public final String classifierType;

	public static transient Logger logger = LoggerFactory.getLogger();

	public int numberOfClasses;

	public Classifier(final String classifierType, final int inNumberOfClasses) {
		this.classifierType = classifierType;
		this.numberOfClasses = inNumberOfClasses;
	}

	public void loadProperties(final PredictionType predictionType, final PropertyManager pMan) {
	}

	public String printStats() {
		return "no stats available for this classifier type";
	}

	/**
	 * Serialises the current classifier
	 * 
	 * @param os
	 *            an existing opened Output Stream
	 * @throws java.io.IOException
	 */
	public void serialise(final OutputStream os) throws IOException {
		// Writes an int length, then the type name's bytes in the platform default charset, then
		// the class count. The stream is not closed, so callers can append after this header.
		final DataOutput dos = new DataOutputStream(os);
		dos.writeInt(classifierType.length());
		dos.write(classifierType.getBytes());
		dos.writeInt(numberOfClasses);
	}

	public void deserialise(final ZipFile zipFile, final PredictionType predictionType) throws IOException {
	}

	/**
	 * Only allocates an array if the deserialiser did not generate a bogus data-structure size
	 * 
	 * @param length
	 *            of the byte array
	 * @return the allocated array
	 */
	static public byte[] allocateByteArray(final int length) {
		// Lengths of MAX_BYTE_ARRAY_LENGTH or more fail with IllegalArgumentException. A negative
		// length passes the check and then fails at allocation with NegativeArraySizeException.
		Preconditions.checkArgument(length < MAX_BYTE_ARRAY_LENGTH, "Invalid array length: %s", length);
		return new byte[length];
	}

	public List<ProbResults> classifyRanked(final DataRecord dataRecord) {
		// The default ranking holds only the single classify result.
		return ImmutableList.of(classify(dataRecord));
	}
}
