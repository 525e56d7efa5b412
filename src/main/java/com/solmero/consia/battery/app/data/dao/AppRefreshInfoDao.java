/*
 * ORMLite DAO for AppRefreshInfoEntity rows keyed by a Long id, relying entirely on BaseDao for
 * queries, batch writes and deletes.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;

import java.sql.SQLException;

public class AppRefreshInfoDao extends BaseDao<AppRefreshInfoEntity, Long> {
	
	public AppRefreshInfoDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
        // Passing true makes BaseDao attach the shared default object cache; if none has been set,
        // entities are not cached.
        super(connectionSource, AppRefreshInfoEntity.class, batteryAppDatabase, true);
    }
	
	
}
