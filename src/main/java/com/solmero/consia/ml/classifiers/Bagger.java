/*
 * Draws bootstrap samples of training records for ensemble building. createBag picks records
 * uniformly with replacement, and createDynamicBag splits the records by class. When the first two
 * classes are imbalanced, createDynamicBag hands off to createAsymmetricBag, which draws matched
 * numbers from the smaller and larger class. Each bag is a new DataRecords that reuses the
 * source's attributes and class attribute, and records may repeat within it.
 */
package com.solmero.consia.ml.classifiers;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Bagger {

	/**
	 * Bag size is the given percentage of the record count, truncated: 50 percent of 9 records
	 * gives 4.5, cast to 4. Each draw is an independent uniform index, so duplicates are expected
	 * and some records are left out.
	 */
	public static DataRecords createBag(DataRecords dataRecords, long percentageToSample, Random rand) {

		int numberOfRecordsInBag = (int) (((percentageToSample / 100.) * dataRecords.getNumRecords()));

		List<DataRecord> bagList = new ArrayList<DataRecord>();
		List<DataRecord> initialList = dataRecords.getDataRecords();

		for (int i = 1; i <= numberOfRecordsInBag; i++) {
			bagList.add(initialList.get(rand.nextInt(dataRecords.getNumRecords())));
		}

		return new DataRecords(bagList, dataRecords.getAttributes(), dataRecords.getClassAttribute());
	}

	/**
	 * Only the first two classes from getDistinctClasses are compared, and at least one class must
	 * exist or get(0) throws. Example: 30 records against 100 gives 0.3, below 0.80, so the
	 * asymmetric bag is used; 90 against 100 gives 0.9 and a plain percentage bag.
	 */
	public static DataRecords createDynamicBag(DataRecords dataRecords, long percentageToSample, long minClassSize,
			long maxOtherClassSize, Random rand) {

		DataRecords sampleBag;
		List<DataRecords> recordsSplitByClass = new ArrayList<DataRecords>();

		Iterator<String> iter = dataRecords.getDistinctClasses().iterator();
		while (iter.hasNext()) {
			recordsSplitByClass.add(dataRecords.getRecordsForClass(iter.next()));
		}

		if (recordsSplitByClass.size() == 1) {
			sampleBag = createBag(dataRecords, percentageToSample, rand);
		} else {
			DataRecords smallerClassRecords;
			DataRecords largerClassRecords;

			if (recordsSplitByClass.get(0).getNumRecords() > recordsSplitByClass.get(1)
					.getNumRecords()) {
				largerClassRecords = recordsSplitByClass.get(0);
				smallerClassRecords = recordsSplitByClass.get(1);
			} else {
				largerClassRecords = recordsSplitByClass.get(1);
				smallerClassRecords = recordsSplitByClass.get(0);
			}

			if ((double) smallerClassRecords.getNumRecords() / (double) largerClassRecords.getNumRecords() < 0.80
					&& smallerClassRecords.getNumRecords() > 0) {
				sampleBag = createAsymmetricBag(dataRecords, minClassSize, maxOtherClassSize, rand);
			} else {
				sampleBag = createBag(dataRecords, percentageToSample, rand);
			}

		}

		return sampleBag;
	}

	/**
	 * Splits the classes the same way as createDynamicBag, so the same two classes are chosen.
	 */
	private static DataRecords createAsymmetricBag(DataRecords dataRecords, long minClassSize,
			long maxOtherClassSize, Random rand) {

		List<DataRecords> recordsSplitByClass = new ArrayList<DataRecords>();

		Iterator<String> iter = dataRecords.getDistinctClasses().iterator();
		while (iter.hasNext()) {
			recordsSplitByClass.add(dataRecords.getRecordsForClass(iter.next()));
		}

		DataRecords largerClassRecords;
		DataRecords smallerClassRecords;

		if (recordsSplitByClass.get(0).getNumRecords() > recordsSplitByClass.get(1).getNumRecords()) {
			largerClassRecords = recordsSplitByClass.get(0);
			smallerClassRecords = recordsSplitByClass.get(1);
		} else {
			largerClassRecords = recordsSplitByClass.get(1);
			smallerClassRecords = recordsSplitByClass.get(0);
		}

		// Caps the per-class target at the larger class size, but not below minClassSize. Example:
		// larger class 40, maxOtherClassSize 100 and minClassSize 50 give a target of 50; with
		// minClassSize 30 the target is 40.
		if (largerClassRecords.getNumRecords() < maxOtherClassSize) {
			if (largerClassRecords.getNumRecords() < minClassSize) {
				maxOtherClassSize = minClassSize;
			} else {
				maxOtherClassSize = largerClassRecords.getNumRecords();
			}
		}

		// Create the bag starting with the smaller class records (minority
		// class)
		DataRecords sampleBag;
		if (smallerClassRecords.getNumRecords() > 0) {

			List<DataRecord> bagRecords = new ArrayList<DataRecord>();

			// When the minority exceeds the target, each class is drawn with replacement exactly
			// maxOtherClassSize times.
			if (smallerClassRecords.getNumRecords() > maxOtherClassSize) {

				for (int i = 1; i <= maxOtherClassSize; i++) {
					int index = rand.nextInt(smallerClassRecords.getNumRecords());
					bagRecords.add(smallerClassRecords.getDataRecords().get(index));
				}

				for (int i = 1; i <= maxOtherClassSize; i++) {
					int index = rand.nextInt(largerClassRecords.getNumRecords());
					bagRecords.add(largerClassRecords.getDataRecords().get(index));
				}

			} else {

				bagRecords.addAll(smallerClassRecords.getDataRecords());

				// Example: maxOtherClassSize 100, minClassSize 20 and 30 minority records give
				// (80/100)*30+20 = 44. The bag then gets 14 extra minority draws after the 30
				// originals, plus 44 majority draws.
				long maxOtherClassCount = (int) (((maxOtherClassSize - minClassSize) / (double) maxOtherClassSize)
						* smallerClassRecords.getNumRecords() + minClassSize);

				for (int i = 1; i <= (maxOtherClassCount - smallerClassRecords.getNumRecords()); i++) {
					int index = rand.nextInt(smallerClassRecords.getNumRecords());
					bagRecords.add(smallerClassRecords.getDataRecords().get(index));
				}

				for (int i = 1; i <= maxOtherClassCount; i++) {
					int index = rand.nextInt(largerClassRecords.getNumRecords());
					bagRecords.add(largerClassRecords.getDataRecords().get(index));
				}

			}

			sampleBag = new DataRecords(bagRecords, dataRecords.getAttributes(), dataRecords.getClassAttribute());

		} else {
			// degenerate case, we use random sampling
			sampleBag = createBag(dataRecords, 50, rand);
		}

		return sampleBag;
	}

}
