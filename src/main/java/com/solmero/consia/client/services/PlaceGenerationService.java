package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.location.places.PlacesGenerator;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Generates places from the captured location grids, on its alarm.
 */
public class PlaceGenerationService extends RoboWakefulIntentService {
  private static final Logger logger = LoggerFactory.getLogger();

  @Inject private PlacesGenerator placesGenerator;

  public PlaceGenerationService() {
    super("PlaceGenerationService");
  }

  @Override
  public void doWakefulWork(Intent intent, long startTimeMillis) {
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      PropertyInterface properties = db.getPropertyDao();
      placesGenerator.generatePlaces(db, properties.getDoubleValue("PLACE_GENERATION_MAX_GRID_DISTANCE"),
          properties.getLongValue("PLACE_GENERATION_MIN_FIXES_IN_PLACE"),
          properties.getLongValue("PLACE_GENERATION_MIN_FIXES_IN_GRID"), false);
    } catch (Exception e) {
      logger.e("PlaceGenerationService: Error: " + e.getMessage(), e);
    } finally {
      ConsiaDatabaseFactory.getInstance().release();
    }
  }
}
