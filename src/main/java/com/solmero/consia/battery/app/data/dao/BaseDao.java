package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.data.cache.XiamCache;
import com.solmero.consia.data.dao.jpa.LoggingPropertyProvider;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.housekeep.DatabaseTableHouseKeeper;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class BaseDao<T, ID> extends BaseDaoImpl<T, ID> {

    protected static final Logger logger = LoggerFactory.getLogger();

    protected final DatabaseTableHouseKeeper<T, ID> houseKeeper;
    protected final BatteryAppDatabase batteryAppDatabase;
    /**
     * Shared by every caching DAO. It must be set before those DAOs are constructed, since it is
     * read only in the constructor.
     */
    private static XiamCache defaultObjectCache;

    protected BaseDao(final ConnectionSource connectionSource,
                      final Class<T> dataClass,
                      final BatteryAppDatabase siloDatabase, boolean useCaching) throws SQLException {
        super(connectionSource, dataClass);
        this.batteryAppDatabase = siloDatabase;

        // Looks up the property DAO on each call rather than capturing it once.
        LoggingPropertyProvider propertyProvider = new LoggingPropertyProvider() {
            @Override
            public long lookupPropertyValue(String s) throws Exception {
                return siloDatabase.getPropertyDao().getLongValue(s);
            }
        };
        // Housekeeping is wired up for every DAO, and subclasses such as BELogDao expose it.
        houseKeeper = new DatabaseTableHouseKeeper<T, ID>(this, propertyProvider);
        this.initialiseCaching(useCaching);
    }

    protected BaseDao(final ConnectionSource connectionSource,
                      final Class<T> dataClass,
                      final BatteryAppDatabase siloDatabase) throws SQLException {
        //by default do not use caching if method call does not provide this value.
        this(connectionSource, dataClass, siloDatabase, false);
    }

    /**
     * Always queries the database. Subclasses may put a cache check in front.
     */
    public Collection<T> get() throws PersistenceException {
        try {
            return super.queryForAll();
        } catch (final SQLException e) {
            throw new PersistenceException("Exception encountered on get() call." , e);
        }
    }

    /**
     * Runs all creates as one ORMLite batch task. Each create(t) goes through the subclass
     * override, so filtered rows still count: the return value is records.size(), not rows
     * written.
     */
    public int create(final Collection<T> records) throws PersistenceException {
        try {
            super.callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    for (T t : records) {
                        create(t);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            throw new PersistenceException("Problem performing batch create ", e);
        }

        return records.size();
    }

    /**
     * Generic update functionality that can be called to perform batch updates on continuous data sets.
     *
     * @param records collection of records that should now be updated
     * @throws PersistenceException
     */
    public void update(final Collection<T> records) throws PersistenceException {
        try {
            // The first failing update stops the loop and is rethrown as PersistenceException.
            super.callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    for (T t : records) {
                        update(t);
                    }

                    return null;
                }
            });
        } catch (final Exception e) {
            throw new PersistenceException("Problem performing batch update ", e);
        }

    }


    /**
     * Generic delete functionality that can be called to delete all contents of a table.
     *
     * @throws PersistenceException
     */
    public void delete() throws PersistenceException {
        try {
            // There is no where clause, so every row in the table is deleted.
            DeleteBuilder<T, ID> deleteBuilder = super.deleteBuilder();
            super.delete(deleteBuilder.prepare());
        } catch (final SQLException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    /**
     * Sets the cached object caching for this dao using the default object cache.
     * If caching is not enabled then no further action is performed.
     *
     * @param useCaching
     *     Flag which indicates if caching should be used or not.
     *
     * @throws SQLException
     */
    private void initialiseCaching(boolean useCaching) throws SQLException {

        // Later calls to setDefaultObjectCache do not affect a DAO already constructed. A null
        // default leaves it uncached, as the log line shows.
        if (useCaching) {
            super.setObjectCache(defaultObjectCache);
        }

        //show stats on when caching is enabled.
        logger.d("Caching is: " + (super.getObjectCache() != null)
                + " for entities: " + super.dataClass);
    }

    /**
     * Provides an access point to the default object cache shared by the DAOs.
     *
     * @return object cache for buffering objects. If null, objects will not be buffered.
     */
    public static XiamCache getDefaultObjectCache() {
        return defaultObjectCache;
    }

    /**
     * Provide a default caching approach that can be plugged into top level DAOs
     *
     * @param defaultObjectCache
     */
    public static void setDefaultObjectCache(XiamCache defaultObjectCache) {
        BaseDao.defaultObjectCache = defaultObjectCache;
    }

}
