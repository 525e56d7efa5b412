package com.solmero.consia.ml.data.builder;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.solmero.consia.client.predict.cache.ml.MLPredictionCacheModule;
import com.solmero.consia.client.predict.cache.ml.ModelCacheKey;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.ml.ModelsModule;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.LoadDataModel;
import com.solmero.consia.ml.data.attribute.lists.AllAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AppAttributeList;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.PlaceMoveAttributeList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

// model building needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelBuildTest {

	private static final long START = 1500000000000L;
	private static final long NOW = START + 300 * 3600000L;
	private static final ModelCacheKey PLACEMOVE = ModelCacheKey.of(PredictionType.PLACEMOVE, "");

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Random random = new Random(7);

	/** A fix that leaves the place after a long stay (yes) or stays after a short one (no). */
	private PlaceMoveAttributeList sample(long time, boolean move) {
		int minsInPlace = move ? 120 + random.nextInt(240) : random.nextInt(90);
		return new PlaceMoveAttributeList(time, time + 60000, move ? "yes" : "no",
				String.valueOf(random.nextInt(3)), minsInPlace, "2", random.nextInt(300), "3", random.nextInt(300));
	}

	/** Captures moves into PlaceMove.qff and stays into all.qff, as MLFeatureCaptureImpl does. */
	@Before
	public void captureSamples() {
		for (int i = 0; i < 300; i++) {
			PlaceMoveAttributeList s = sample(START + i * 3600000L, i % 2 == 0);
			if (i % 2 == 0) {
				s.writeToFile(folder.getRoot(), "PlaceMove.qff");
			} else {
				AllAttributeList all = new AllAttributeList();
				all.mergeAttributeLists(Collections.<AttributeList>singletonList(s));
				all.writeToFile(folder.getRoot(), "all.qff");
			}
		}
	}

	private Injector injector() {
		return Guice.createInjector(new MLPredictionCacheModule(), new ModelsModule(folder.getRoot()));
	}

	private static LoadingCache<ModelCacheKey, Optional<Classifier>> models(Injector injector) {
		return injector.getInstance(Key.get(new TypeLiteral<LoadingCache<ModelCacheKey, Optional<Classifier>>>() {
		}));
	}

	@Test
	public void forestBuiltFromCapturedSamplesAndLoadedFromItsMdlPredictsHeldOutMoves() {
		Injector injector = injector();
		assertTrue(injector.getInstance(MLModelBuilder.class).buildModels(EnumSet.of(PredictionType.PLACEMOVE), NOW));
		assertTrue(new File(folder.getRoot(), "PlaceMove.mdl").exists());
		Classifier model = models(injector).getUnchecked(PLACEMOVE).get();

		int right = 0;
		for (int i = 0; i < 100; i++) {
			boolean move = random.nextBoolean();
			List<String> values = sample(START + i * 600000L, move).getAttributeValues();
			DataRecord record = new DataRecord();
			record.setAttributeValues(values.subList(3, values.size())); // the dates are no features
			if (model.classify(record).getMostLikelyClass().equals(move ? "yes" : "no")) {
				right++;
			}
		}
		assertTrue("right answers: " + right, right > 75);
	}

	@Test
	public void appForestIsBuiltFromTheLastDaysSamplesOnTheShippedSettings() throws Exception {
		// two days of ten-minute samples: the mail app is used at night, other apps by day
		new File(folder.getRoot(), "all.qff").delete();
		for (long t = NOW - 48 * 3600000L; t < NOW; t += 600000L) {
			boolean night = (t / 3600000L) % 24 < 6;
			AppAttributeList app = new AppAttributeList(t, t + 600000L, night ? "yes" : "no", "1", true, night, 30, 1, 50,
					false, 5, "WIFI", "", false, "NORMAL", "com.example.chat", 3, "com.example.news", 9, 1);
			if (night) {
				app.writeToFile(folder.getRoot(), "App_com.example.mail.qff");
			} else {
				AllAttributeList all = new AllAttributeList();
				all.mergeAttributeLists(Collections.<AttributeList>singletonList(app));
				all.writeToFile(folder.getRoot(), "all.qff");
			}
		}
		Injector injector = injector();
		injector.getInstance(ManagedAppRegister.class).registerApps(Collections.singleton("com.example.mail"));

		assertTrue(injector.getInstance(MLModelBuilder.class).buildModels(EnumSet.of(PredictionType.APP), NOW));
		assertTrue(new File(folder.getRoot(), "App_com.example.mail.mdl").exists());
		// the command-line tool loads it back and prints its stats (a model that fails to load throws)
		LoadDataModel.main(new String[] {folder.getRoot().getPath(), "App_com.example.mail.mdl"});
	}

	@Test
	public void rebuildingAModelDropsItsCachedCopy() throws Exception {
		database.set("PREDICT_CACHE_MODEL_FILES", "true");
		Injector injector = injector();
		MLModelBuilder builder = injector.getInstance(MLModelBuilder.class);
		builder.buildModels(EnumSet.of(PredictionType.PLACEMOVE), NOW);
		Classifier cached = models(injector).getUnchecked(PLACEMOVE).get();

		builder.buildModels(EnumSet.of(PredictionType.PLACEMOVE), NOW);

		assertNotSame(cached, models(injector).getUnchecked(PLACEMOVE).get());
	}
}
