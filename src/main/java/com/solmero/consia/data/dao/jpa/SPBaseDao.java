/*
 * Extends JpaBaseDao with a database handle, table housekeeping and an optional shared object
 * cache. The constructor builds a property provider that reads long values through the database's
 * property DAO, hands it and this DAO to a DatabaseTableHouseKeeper, then calls the overridable
 * initialiseCaching hook. The cache is a static field shared by every instance, so
 * setDefaultObjectCache must run before a cached DAO is built; a DAO receives whatever the field
 * holds at construction time.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.cache.XiamCache;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.housekeep.DatabaseTableHouseKeeper;
import com.solmero.consia.data.jpa.JpaBaseDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Add logging and database handle support to base Jpa DAOs.
 */

@SuppressWarnings({"rawtypes", "unchecked"})
public class SPBaseDao<T, ID> extends JpaBaseDao<T, ID> {
	
	// Shared by all SPBaseDao instances regardless of entity type.
	private static XiamCache defaultObjectCache; 

	protected final ConsiaDatabase database;
	private final DatabaseTableHouseKeeper<T, ID> houseKeeper;

	
	protected SPBaseDao(ConnectionSource connectionSource, Class<T> dataClass, ConsiaDatabase database, boolean cached) throws SQLException {
		super(connectionSource, dataClass);
		this.database = database;
		// property values are looked up through the database on each request
		LoggingPropertyProvider lpp = new LoggingPropertyProvider() {
			public long lookupPropertyValue(String propertyName) throws Exception {
				return database.getPropertyDao().getLongValue(propertyName);
			}
		};
		houseKeeper = new DatabaseTableHouseKeeper<T, ID>(this, lpp);
		// Runs last in the constructor, after the housekeeper exists; subclass overrides run here
		// before their own fields are initialised.
		initialiseCaching(cached);
		logger.d("Caching is: " + (getObjectCache() != null) + " for entities: " + dataClass);
	}

	protected SPBaseDao(ConnectionSource connectionSource, Class<T> dataClass, ConsiaDatabase database)
			throws SQLException {
		this(connectionSource, dataClass, database, false);
	}

	protected void initialiseCaching(boolean cached) throws SQLException {
		if (cached) {
			super.setObjectCache(getDefaultObjectCache());
		}
	}

	// Any housekeeping failure, checked or unchecked, is wrapped in PersistenceException.
	public void performTableHouseKeeping() throws PersistenceException {
		try {
			houseKeeper.performTableHouseKeeping();
		} catch (Exception e) {
			throw new PersistenceException("Problem performing Table House Keeping", e);
		}
	}
	
	// Same as performTableHouseKeeping, but also returns the ids the housekeeper reports as
	// deleted.
	public List<Object> performTableHouseKeepingAndReturnDeletedIds() throws PersistenceException {
		try {
			return houseKeeper.performTableHouseKeepingAndReturnDeletedIds();
		} catch (Exception e) {
			throw new PersistenceException("Problem performing Timeline Table House Keeping", e);
		}
	}
	
	public static ObjectCache getDefaultObjectCache() {
		return defaultObjectCache;
	}
	
	public static void setDefaultObjectCache(XiamCache cache) {
		defaultObjectCache = cache;
	}
}
