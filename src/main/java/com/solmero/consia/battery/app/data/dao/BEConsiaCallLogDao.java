/*
 * Stores BEConsiaApiLogEntity rows only while the LOG_API property reads true, so API call logging
 * can be switched on and off at runtime.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

public class BEConsiaCallLogDao extends BaseDao<BEConsiaApiLogEntity, Long> {

	public BEConsiaCallLogDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
		super(connectionSource, BEConsiaApiLogEntity.class, batteryAppDatabase);
	}

	@Override
	public int create(BEConsiaApiLogEntity data) throws SQLException {
		// Starts false so that a failed property lookup leaves logging off instead of aborting the
		// caller's insert.
		boolean logApiCalls = false;

		try {
			logApiCalls = batteryAppDatabase.getPropertyDao().getBooleanValue("LOG_API");
		} catch (PersistenceException e) {
			e.printStackTrace();
		}

		// Returns 0 when logging is disabled, the same count ORMLite gives for an insert that
		// wrote no rows.
		return logApiCalls ? super.create(data) : 0;
	}
}
