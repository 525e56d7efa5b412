package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;
import java.util.Collection;

public class AppRefreshStateDao extends BaseDao<AppRefreshStateEntity, Long> {

    public AppRefreshStateDao(ConnectionSource connectionSource, BatteryAppDatabase batteryAppDatabase) throws SQLException {
        // Built without object caching, yet get() below still reads the shared default cache
        // directly.
        super(connectionSource, AppRefreshStateEntity.class, batteryAppDatabase);
    }

    /**
     * Method to delete an AppRefreshState by given name and package
     * Note: for delete by id, can use the method from super class
     */
    public void delete(String name, String pkg) throws PersistenceException {
        try {
            DeleteBuilder<AppRefreshStateEntity, Long> deleteBuilder = super.deleteBuilder();
            // Both columns must match. Every matching row is removed, and no match is a no-op.
            deleteBuilder.where().eq("name", name).and().eq("pkg", pkg);
            super.delete(deleteBuilder.prepare());

        } catch (final SQLException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    /**
     * Method to delete an entry if it is managed refresh mode.
     */
    public void deleteManaged() throws PersistenceException {
        try {
            DeleteBuilder<AppRefreshStateEntity, Long> deleteBuilder = super.deleteBuilder();
            // Mode is compared against the enum constant's name, so the column must store names,
            // not ordinals.
            Where<AppRefreshStateEntity, Long> where = deleteBuilder.where();
            where.eq("mode", BatteryAppConstants.AppRefreshMode.MANAGE.name());
            super.delete(deleteBuilder.prepare());
        } catch (final SQLException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<AppRefreshStateEntity> get() throws PersistenceException {
        //check if already present in cache
        Collection<AppRefreshStateEntity> refreshEntities = getDefaultObjectCache().getCachedEntities(AppRefreshStateEntity.class);
        // An empty cache result counts as a miss, so an empty table is queried on every call.
        if (refreshEntities.isEmpty()) {
            //not in cache so perform get query
            refreshEntities = super.get();
        } else {
            //debug message to show that list was retrieved from cache
            logger.d("Returning: " + refreshEntities.size() + " AppRefreshState entities from cache.");
        }
        return refreshEntities;
    }
}
