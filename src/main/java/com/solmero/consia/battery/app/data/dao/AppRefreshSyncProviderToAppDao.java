/*
 * ORMLite DAO for AppRefreshSyncProviderToAppEntity rows keyed by a String id, with every
 * operation inherited from BaseDao.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;

import java.sql.SQLException;

public class AppRefreshSyncProviderToAppDao extends BaseDao<AppRefreshSyncProviderToAppEntity, String> {
	
	public AppRefreshSyncProviderToAppDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
        // The true flag has BaseDao install the shared default object cache, so repeated id
        // lookups can be answered without a query.
        super(connectionSource, AppRefreshSyncProviderToAppEntity.class, batteryAppDatabase, true);
    }
	
	
}
