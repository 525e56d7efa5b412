/*
 * ORMLite DAO for GlobalRefreshStateEntity rows that adds a lookup by feature name. Entities are
 * cached through the shared default object cache installed by BaseDao.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

public class GlobalRefreshStateDao extends BaseDao<GlobalRefreshStateEntity, Long> {

    public GlobalRefreshStateDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
        super(connectionSource, GlobalRefreshStateEntity.class, batteryAppDatabase, true);
    }


    /**
     * Builds a WHERE feature = ? query and returns the first matching row.
     */
    public GlobalRefreshStateEntity getByFeature(String featureName) throws PersistenceException {
        try {
            QueryBuilder<GlobalRefreshStateEntity, Long> queryBuilder = super.queryBuilder();
            Where<GlobalRefreshStateEntity, Long> where = queryBuilder.where();
            where.eq("feature", featureName);

            // Returns null when no row has this feature; if several rows match, only the first one
            // returned by the database is used.
            return queryForFirst(queryBuilder.prepare());

        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered getting all raw App events of type: " + featureName, e);
        }
    }


}
