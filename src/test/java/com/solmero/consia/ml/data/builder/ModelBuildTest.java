package com.solmero.consia.ml.data.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solmero.consia.ml.TestProperties;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.FeatureFileLoader;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AllAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Random;

// model building needs no app start: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelBuildTest {

	private static final long START = 1500000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Random random = new Random(7);

	/** A fix that leaves the place after a long stay (yes) or stays after a short one (no). */
	private PlaceMoveAttributeList sample(long time, boolean move) {
		int minsInPlace = move ? 120 + random.nextInt(240) : random.nextInt(90);
		return new PlaceMoveAttributeList(time, time + 60000, move ? "yes" : "no",
				String.valueOf(random.nextInt(3)), minsInPlace, "2", random.nextInt(300), "3", random.nextInt(300));
	}

	@Test
	public void forestBuiltFromSamplesPredictsHeldOutMovesAndAnswersTheSameAfterLoading() {
		File dir = folder.getRoot();
		TestProperties pp = new TestProperties();
		for (int i = 0; i < 300; i++) {
			PlaceMoveAttributeList s = sample(START + i * 3600000L, i % 2 == 0);
			if (i % 2 == 0) {
				s.writeToFile(dir, "PlaceMove.qff");
			} else {
				AllAttributeList all = new AllAttributeList();
				all.mergeAttributeLists(Collections.<AttributeList>singletonList(s));
				all.writeToFile(dir, "all.qff");
			}
		}

		// as MLModelBuilderImpl.buildPlaceMoveModel does
		DataRecords allCases = FeatureFileLoader.loadFeaturesFile(new File(dir, "all.qff"), pp, START);
		DataRecords data = new FeatureDataMerger(pp).getDataViaMerge(new File(dir, "PlaceMove.qff"), allCases, false, true, START);
		assertEquals(300, data.getNumRecords());
		Classifier built = new ClassifierBuilder(pp).buildClassifier(dir, data, "PlaceMove", PredictionType.PLACEMOVE, null);
		Classifier loaded = new FeatureFileLoader(pp).loadDataModelFast(dir, "PlaceMove.mdl", PredictionType.PLACEMOVE);

		int right = 0;
		for (int i = 0; i < 100; i++) {
			boolean move = random.nextBoolean();
			List<String> values = sample(START + i * 600000L, move).getAttributeValues();
			DataRecord record = new DataRecord();
			record.setAttributeValues(values.subList(3, values.size())); // the dates are no features
			ProbResults answer = built.classify(record);
			ProbResults reloaded = loaded.classify(record);
			assertEquals(answer.getMostLikelyClass(), reloaded.getMostLikelyClass());
			assertEquals(answer.getPredictionProbability(), reloaded.getPredictionProbability(), 1e-9);
			if (answer.getMostLikelyClass().equals(move ? "yes" : "no")) {
				right++;
			}
		}
		assertTrue("right answers: " + right, right > 75);
	}
}
