/*
 * Creates the app's tables by running ORMLite's TableUtils.createTable for each of nine entity
 * classes, in the order given in the static block.
 */
package com.solmero.consia.battery.app.data;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;
import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.BELogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

class DatabaseManager {
	/**
	 * Filled once when the class loads; its order is the order in which the tables are created.
	 */
	private static final Collection<Class<?>> clientDatabaseTables = new ArrayList<Class<?>>();
	
	static {
		Collections.addAll(clientDatabaseTables,
				BEConsiaApiLogEntity.class,
			    BELogEntity.class,
			    GlobalRefreshStateEntity.class,
			    AppRefreshStateEntity.class,
			    AppRefreshInfoEntity.class,
			    PropertyEntity.class,
			    KeyValueEntity.class,
			    AppRefreshSyncProviderToAppEntity.class,
                LPMFeaturesEntity.class);
	}

	private DatabaseManager(){}
	
	/**
	 * createTable issues a plain CREATE TABLE, so it throws at the first table that already
	 * exists. A SQLException stops the loop, leaving earlier tables created and later ones
	 * missing.
	 */
	public static void createClientDatabaseTables(ConnectionSource connSrc) throws SQLException {
        for(Class<?> dbTable : clientDatabaseTables) {
            TableUtils.createTable(connSrc, dbTable);
        }
	}
}
