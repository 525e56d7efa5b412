package com.solmero.consia.ml.predict;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.client.predict.cache.ml.MLPredictionCacheModule;
import com.solmero.consia.client.predict.cache.ml.ModelCacheKey;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.ml.ModelsModule;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.attribute.lists.BatteryDrainAttributeList;
import com.solmero.consia.ml.data.builder.MLModelBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.EnumSet;
import java.util.Random;

// prediction needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryDrainPredictTest {

	private static final long START = 1500000000000L;

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void drainRegressedByAStoredModelFromTheCacheIsANumberInTheLearntRange() {
		File dir = folder.getRoot();
		Random random = new Random(3);
		for (int i = 0; i < 200; i++) {
			long t = START + i * 600000L;
			String drain = String.valueOf(0.6 + random.nextInt(3) / 10.0);
			new BatteryDrainAttributeList(t, t + 600000, drain, "1", 90 - i / 4, 1, -0.5, -0.05, 10 * i)
					.writeToFile(dir, "BatteryDrain.qff");
		}
		long now = START + 300 * 600000L;
		Injector injector = Guice.createInjector(new MLPredictionCacheModule(), new ModelsModule(dir));
		assertTrue(injector.getInstance(MLModelBuilder.class).buildModels(EnumSet.of(PredictionType.BATTERYDRAIN), now));
		LoadingCache<ModelCacheKey, Optional<Classifier>> models = injector.getInstance(
				Key.get(new TypeLiteral<LoadingCache<ModelCacheKey, Optional<Classifier>>>() {
				}));
		Classifier model = models.getUnchecked(ModelCacheKey.of(PredictionType.BATTERYDRAIN, "")).get();

		BatteryDrainAttributeList state = new BatteryDrainAttributeList(now, now, "0", "1", 40, 1, -0.5, -0.05, 600);
		double drain = new BatteryDrainPredict(new PropertyManagerImpl()).batteryDrain(model, 600000, state, -0.1);
		assertTrue("drain: " + drain, drain >= 0.6 && drain <= 0.8);
	}
}
