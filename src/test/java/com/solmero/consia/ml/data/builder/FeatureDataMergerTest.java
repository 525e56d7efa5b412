package com.solmero.consia.ml.data.builder;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.attribute.Attribute;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

// merging needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureDataMergerTest {

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	/** Records of "starttime,endtime,place_id[,extra],label" rows. */
	private static DataRecords records(String names, String... rows) {
		List<Attribute> attributes = Lists.newArrayList();
		for (String name : names.split(",")) {
			attributes.add(new Attribute(name));
		}
		List<DataRecord> list = Lists.newArrayList();
		Attribute classAttribute = new Attribute("label");
		for (String row : rows) {
			List<String> values = Lists.newArrayList(row.split(","));
			DataRecord record = new DataRecord();
			record.setClassLabel(values.remove(values.size() - 1));
			record.setAttributeValues(values);
			if (!classAttribute.getAllowedDiscreteValues().contains(record.getClassLabel())) {
				classAttribute.getAllowedDiscreteValues().add(record.getClassLabel());
			}
			list.add(record);
		}
		return new DataRecords(list, attributes, classAttribute);
	}

	private static DataRecords positives() {
		return records("starttime,endtime,place_id", "1000,2000,1,yes", "5000,6000,2,yes");
	}

	// negatives: one inside the first positive, one overlapping the second's end, one apart from both
	private static DataRecords negatives() {
		return records("starttime,endtime,place_id,extra", "1200,1300,1,x,no", "5500,7000,2,x,no", "3000,4000,3,x,no");
	}

	@Test
	public void negativesOverlappingAPositiveAreDroppedAndTheOthersJoinWithoutTheirExtraAttributes() {
		DataRecords merged = new FeatureDataMerger(new PropertyManagerImpl()).getDataViaMerge(positives(), negatives(), false, false);

		assertEquals(3, merged.getNumRecords());
		assertEquals("[3000, 4000, 3]: no", merged.getDataRecords().get(1).toString());
		assertEquals(Sets.newHashSet("yes", "no"), Sets.newHashSet(merged.getDistinctClasses()));
	}

	@Test
	public void overlappingNegativesBecomePositivesWhenSoConfigured() throws Exception {
		database.set("PREDICT_ML_MERGE_NEG_TO_POS_FEATURES", "true");
		DataRecords merged = new FeatureDataMerger(new PropertyManagerImpl()).getDataViaMerge(positives(), negatives(), false, false);

		assertEquals(5, merged.getNumRecords());
		assertEquals("[1200, 1300, 1]: yes", merged.getDataRecords().get(1).toString());
	}

	@Test
	public void appNegativesBeforeTheFirstUseAreSkippedAndTheDatesRemoved() {
		DataRecords appUse = positives();
		appUse.setAppData(true);
		DataRecords merged = new FeatureDataMerger(new PropertyManagerImpl()).getDataViaMerge(appUse,
				records("starttime,endtime,place_id", "100,200,4,no", "3000,4000,3,no"), false, true);

		assertEquals(3, merged.getNumRecords());
		assertEquals("[3]: no", merged.getDataRecords().get(1).toString());

		// when every negative comes before the first use, only the uses are left
		appUse = positives();
		appUse.setAppData(true);
		merged = new FeatureDataMerger(new PropertyManagerImpl()).getDataViaMerge(appUse,
				records("starttime,endtime,place_id", "100,200,4,no"), false, false);
		assertEquals(2, merged.getNumRecords());
	}
}
