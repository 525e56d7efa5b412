/*
 * Serves the StatsDao contract from a database through the inherited BaseDao, looking each stat up
 * by name and converting its stored text to the requested type.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;
import java.util.Collection;

public class JpaStatsDao extends BaseDao<StatsEntity, String> implements
        StatsDao {

    /**
     * Base constructor for the class.
     */

    public JpaStatsDao(ConnectionSource source, BatteryAppDatabase databaseFacade)
            throws SQLException {

        // The generic types make StatsEntity the entity and String the id, so stat names are the
        // ids passed to queryForId.
        super(source, StatsEntity.class, databaseFacade, true);
    }

    @Override
    public String
            getStringValue(String key)
                    throws PersistenceException {

        try {
            // An SQLException from the lookup is wrapped in PersistenceException; a missing row
            // gives null.
            StatsEntity s = queryForId(key);
            return s != null ? s.getValue() : null;
        } catch (SQLException e) {
            throw new PersistenceException(
                    "Exception encountered finding StringValue:"
                            + key, e);
        }
    }

    @Override
    public long
            getLongValue(String key)
                    throws NumberFormatException,
                    PersistenceException {

        String value = getStringValue(key);
        // Missing or empty values give -1, as in getIntValue; malformed text such as "1.5" throws
        // NumberFormatException.
        return value != null && value.length() > 0
                ? Long.parseLong(value)
                : -1;
    }

    @Override

    public int
            getIntValue(String key)
                    throws NumberFormatException,
                    PersistenceException {

        String value = getStringValue(key);
        return value != null && value.length() > 0
                ? Integer.parseInt(value)
                : -1;
    }

    @Override

    public double
            getDoubleValue(String key)
                    throws NumberFormatException,
                    PersistenceException {

        String value = getStringValue(key);
        // Unlike the long and int readers, missing or empty values give 0 here and in
        // getFloatValue, while FileStatsDao returns -1 for a missing stat.
        return value != null && value.length() > 0
                ? Double.parseDouble(value)
                : 0d;
    }

    @Override

    public float
            getFloatValue(String key)
                    throws NumberFormatException,
                    PersistenceException {

        String value = getStringValue(key);
        return value != null && value.length() > 0
                ? Float.parseFloat(value)
                : 0f;
    }

    @Override

    public boolean
            getBooleanValue(String key)
                    throws PersistenceException {

        String value = getStringValue(key);
        // Empty and missing both give false; parseBoolean accepts only "true" in any letter case.
        return value != null && value.length() > 0
                ? Boolean.parseBoolean(value)
                : false;
    }

    @Override

    public void
            clearCache() {

        clearObjectCache();
    }

    @Override

    public void
            createNewOnly(Collection<StatsEntity> stats)
                    throws Exception {

        // Every call throws, so this class cannot insert only the missing stats.
        throw new RuntimeException(
                "Not implemented");
    }

    @Override

    public int
            update(
                    String key,
                    String value)
                    throws Exception {

        // Wraps the pair in an entity and passes it to the inherited single-entity update,
        // returning its result.
        return update(new StatsEntity(
                key, value));
    }

}
