package com.solmero.consia.location.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.capture.FeatureCapturer;
import com.solmero.consia.client.capture.FeatureCapturerImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.location.CurrentPlaceSupplier;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.location.LocationTimeLineManager;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.PlaceManager;
import com.solmero.consia.location.PlacesModule;
import com.solmero.consia.location.impl.PlaceManagerImpl;
import com.solmero.consia.math.TrigCalcProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// place generation needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacesGeneratorTest {

	private static final long INTERVAL = 120000L; // LOCATION_SERVICE_RUN_INTERVAL

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	private long time = 1500000000000L;

	private static LatLng fix(double latitude, double longitude) {
		LatLng fix = new LatLng(latitude, longitude);
		fix.setAccuracy(20f);
		return fix;
	}

	private void stay(LocationTimeLineManager timeline, LatLng where, int fixes) {
		for (int i = 0; i < fixes; i++) {
			time += INTERVAL;
			timeline.updateForFix(where, 1L, time);
		}
	}

	@Test
	public void fixesMovingBetweenNearbyGridsBecomeOnePlaceAndALongStayFarAwayAnother() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PropertyManager pp = new PropertyManagerImpl();
		EventBus eventBus = new EventBus();
		PlaceManager placeManager = new PlaceManagerImpl(eventBus);
		Supplier<Place> currentPlace = new PlacesModule().getCurrentPlaceSupplier(pp, new CurrentPlaceSupplier(placeManager));
		DeviceStatus deviceStatus = new DeviceStatus(app);
		FeatureCapturer capturer = new FeatureCapturerImpl(app, (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE),
				CacheBuilder.newBuilder().<EventBlacklistCacheKey, List<EventBlacklistEntity>>build(),
				null, deviceStatus, pp); // capturing location features reaches no ML feature capture
		LocationTimeLineManager timeline = new LocationTimeLineManager(placeManager, eventBus, currentPlace, capturer);
		LatLng home = fix(51.5000, -0.1200);
		LatLng garden = fix(51.5027, -0.1200); // 300 m north
		LatLng office = fix(51.5900, -0.1200); // 10 km north
		stay(timeline, home, 10);
		stay(timeline, garden, 10);
		stay(timeline, home, 10);
		stay(timeline, garden, 10);
		time += 3600000L;
		stay(timeline, office, 40);

		// as PlaceGenerationService would, with PlacesGeneratorProvider's generator
		ConsiaDatabase db = database.db();
		PropertyInterface properties = db.getPropertyDao();
		new PlacesGenerator(new TrigCalcProvider().get(), 50).generatePlaces(db,
				properties.getDoubleValue("PLACE_GENERATION_MAX_GRID_DISTANCE"),
				properties.getLongValue("PLACE_GENERATION_MIN_FIXES_IN_PLACE"),
				properties.getLongValue("PLACE_GENERATION_MIN_FIXES_IN_GRID"), false);

		assertEquals(2, db.getPlaceDao().get().size());
		long homeId = placeManager.getPlaceFromLatLng(home).getId();
		assertEquals(homeId, placeManager.getPlaceFromLatLng(garden).getId());
		assertNotEquals(homeId, placeManager.getPlaceFromLatLng(office).getId());
		assertNotEquals(Place.UNKNOWN.getId(), homeId);
		assertNotEquals(Place.UNKNOWN.getId(), placeManager.getPlaceFromLatLng(office).getId());
	}

	// south of 45S and west of 90W a cell id begins with 0
	@Test
	public void aStoredGridIsReadBackWithTheBoundsOfItsCellAlsoWhereItsIdBeginsWithZero() throws Exception {
		GridSquare cell = GridSquare.createFrom(fix(-50.0, -100.0));
		database.db().getGridDao().insert(new GridEntity(cell.getId(), 1));

		assertEquals(new ArrayList<LatLng>(cell.getBounds()),
				new ArrayList<LatLng>(database.db().getGridDao().get(cell.getId()).getBounds()));
	}
}
