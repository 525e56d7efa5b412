/*
 * ORMLite DAO for LPMFeaturesEntity rows keyed by a String, using the shared object cache to speed
 * up lookups by key.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

public class LPMFeaturesDao extends BaseDao<LPMFeaturesEntity, String> {

	public LPMFeaturesDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
		// The true flag has BaseDao install the default object cache when one has been set.
		super(connectionSource, LPMFeaturesEntity.class, batteryAppDatabase, true);
	}

	/**
	 * @param key key to retrieve from the cache and / or Dao
	 */
	public LPMFeaturesEntity get(String key) throws PersistenceException {
		try {
			// queryForId checks the object cache before querying and returns null when no row has
			// this key.
			return queryForId(key);
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered finding StringValue:" + key, e);
		}
	}
}
