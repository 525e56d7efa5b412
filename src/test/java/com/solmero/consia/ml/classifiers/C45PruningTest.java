package com.solmero.consia.ml.classifiers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.collect.Lists;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.Attribute;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

// tree building needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class C45PruningTest {

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	/** Records of one discrete attribute: value, then how many yes and no records have it. */
	private static DataRecords records(Object... valueYesNo) {
		List<DataRecord> list = Lists.newArrayList();
		for (int i = 0; i < valueYesNo.length; i += 3) {
			for (int n = 0; n < (Integer) valueYesNo[i + 1] + (Integer) valueYesNo[i + 2]; n++) {
				list.add(record((String) valueYesNo[i], n < (Integer) valueYesNo[i + 1] ? "yes" : "no"));
			}
		}
		Attribute classAttribute = new Attribute("label");
		classAttribute.setAllowedDiscreteValues(Lists.newArrayList("yes", "no"));
		return new DataRecords(list, Lists.newArrayList(new Attribute("place_id")), classAttribute);
	}

	private static DataRecord record(String value, String label) {
		DataRecord record = new DataRecord();
		record.setAttributeValues(Lists.newArrayList(value));
		record.setClassLabel(label);
		return record;
	}

	private static C45 build(DataRecords data) {
		C45 c45 = new C45(new PropertyManagerImpl(), PredictionType.PLACEMOVE, "C45");
		c45.buildClassifier(data, null);
		return c45;
	}

	@Test
	public void aSplitThatDoesNotLowerTheEstimatedErrorIsPrunedAndTheNodeAnswers() {
		C45 c45 = build(records("x", 4, 1, "y", 4, 1, "z", 5, 0));

		assertEquals(0, c45.getTree().getChildren().size());
		ProbResults answer = c45.classify(record("x", null));
		assertEquals("yes", answer.getMostLikelyClass());
		assertEquals((13 + 1) / (15 + 2.0), answer.getPredictionProbability(), 1e-9);
	}

	@Test
	public void aSplitThatLowersTheEstimatedErrorIsKept() {
		C45 c45 = build(records("x", 10, 0, "y", 0, 10, "z", 10, 0));

		assertEquals(3, c45.getTree().getChildren().size());
		assertEquals("no", c45.classify(record("y", null)).getMostLikelyClass());
	}
}
