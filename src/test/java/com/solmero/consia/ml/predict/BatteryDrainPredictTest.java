package com.solmero.consia.ml.predict;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.client.predict.cache.ml.MLPredictionCacheModule;
import com.solmero.consia.client.predict.cache.ml.ModelCacheKey;
import com.solmero.consia.ml.TestProperties;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.FeatureFileLoader;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.builder.ClassifierBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Random;

// prediction needs no app start: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryDrainPredictTest {

	private static final long START = 1500000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void drainRegressedByAStoredModelFromTheCacheIsANumberInTheLearntRange() {
		final File dir = folder.getRoot();
		final TestProperties pp = new TestProperties();
		Random random = new Random(3);
		for (int i = 0; i < 200; i++) {
			long t = START + i * 600000L;
			String drain = String.valueOf(0.6 + random.nextInt(3) / 10.0);
			new BatteryDrainAttributeList(t, t + 600000, drain, "1", 90 - i / 4, 1, -0.5, -0.05, 10 * i)
					.writeToFile(dir, "BatteryDrain.qff");
		}
		// as MLModelBuilderImpl.buildBatteryDrainModel does
		DataRecords data = FeatureFileLoader.loadFeaturesFile(new File(dir, "BatteryDrain.qff"), pp, START);
		for (String attribute : new String[] {"starttime", "endtime", "tz_offset", "place_id", "previous_battery_discharge",
				"battery_discharge_estimate", "battery_discharge_rate", "mins_since_battery_charge"}) {
			data.removeAttribute(attribute);
		}
		new ClassifierBuilder(pp).buildClassifier(dir, data, "BatteryDrain", PredictionType.BATTERYDRAIN, null);

		LoadingCache<ModelCacheKey, Optional<Classifier>> models = Guice.createInjector(new MLPredictionCacheModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(PropertyManager.class).toInstance(pp);
				bind(File.class).annotatedWith(Names.named("RootDir")).toInstance(dir);
			}
		}).getInstance(Key.get(new TypeLiteral<LoadingCache<ModelCacheKey, Optional<Classifier>>>() {
		}));
		Classifier model = models.getUnchecked(ModelCacheKey.of(PredictionType.BATTERYDRAIN, "")).get();

		long now = START + 300 * 600000L;
		BatteryDrainAttributeList state = new BatteryDrainAttributeList(now, now, "0", "1", 40, 1, -0.5, -0.05, 600);
		double drain = new BatteryDrainPredict(pp).batteryDrain(model, 600000, state, -0.1);
		assertTrue("drain: " + drain, drain >= 0.6 && drain <= 0.8);
	}
}
