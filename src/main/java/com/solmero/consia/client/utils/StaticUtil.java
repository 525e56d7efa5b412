package com.solmero.consia.client.utils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.constants.KeyValueConstants;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Helpers for resetting stats stored as key/value pairs.
 */
public class StaticUtil implements KeyValueConstants {
	/**
	 * Reset all the stats in the keyvalue pairs.
	 * @param keyValueDao
	 */
	public static void resetStats(KeyValueDao keyValueDao){
		LoggerFactory.getLogger().d("Consia:resetStats");
		
		try {
			final Builder<KeyValueEntity> kvBuilder = ImmutableList.builder();
				kvBuilder.add(new KeyValueEntity("CURRENT_GRID_INFO","-1:0"));
				kvBuilder.add(new KeyValueEntity("CURRENT_LOCATION", "0.0,0.0,,0,0.0,false"));
				kvBuilder.add(new KeyValueEntity("LOCATION_SERVICE_ALARM_MODE", "LOCATION_SERVICE_MODE_FREQUENT"));
				kvBuilder.add(new KeyValueEntity("CURRENT_PLACE_VISIT_START_TIME", "-1:" + System.currentTimeMillis()));

			keyValueDao.batchUpdate(kvBuilder.build());
		} catch (final PersistenceException e1) {
			LoggerFactory.getLogger().e("Consia BootReceiver.resetStats: Failed to update stat.");
		}

		resetNonLocationMLStats(keyValueDao);
		resetLocationMLStats(keyValueDao);
	}

	/**
	 * Reset all the non-location stats in the keyvalue pairs.
	 * @param keyValueDao
	 */
	public static void resetNonLocationMLStats(KeyValueDao keyValueDao){
		LoggerFactory.getLogger().d("Consia:resetNonLocationMLStats");
		
		try {
			final Builder<KeyValueEntity> kvBuilder = ImmutableList.builder();
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_APP_NUM_VALID_FOREGROUND_SWITCHES"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_APP_IS_FOREGROUND_VALID"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_APP_ATTRIBUTES"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_APP_FOREGROUND1"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_APP_FOREGROUND2"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_PHONEON_ATTRIBUTES"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_SCREEN_LAST_ON_TIME"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_SCREEN_LAST_OFF_TIME"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_BLUETOOTH_DEVICE_NAME"));

			keyValueDao.batchUpdate(kvBuilder.build());
		} catch (final PersistenceException e1) {
			LoggerFactory.getLogger().e("Consia:resetNonLocationMLStats: Failed to update keyValues.");
		}
	}

	/**
	 * Reset all the location based stats in the keyvalue pairs.
	 * @param keyValueDao
	 */
	public static void resetLocationMLStats(KeyValueDao keyValueDao){
		LoggerFactory.getLogger().d("Consia:resetLocationMLStats");
		
		try {
			final Builder<KeyValueEntity> kvBuilder = ImmutableList.builder();
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_GRID_FEATURE_1"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_GRID_FEATURE_2"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_GRID_FEATURE_3"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_PLACE_FEATURE_1"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_PLACE_FEATURE_2"));
			kvBuilder.add(DefaultKeyValues.getStatDefault("ML_PLACE_FEATURE_3"));
			keyValueDao.batchUpdate(kvBuilder.build());
		} catch (final PersistenceException e1) {
			LoggerFactory.getLogger().e("Consia:resetLocationMLStats: Failed to update keyValues.");
		}
	}
}
