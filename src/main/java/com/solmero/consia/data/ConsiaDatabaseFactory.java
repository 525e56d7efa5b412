/*
 * Holds one process-wide ConsiaDatabase in static fields and tracks how many times it has been
 * handed out. Callers must run an initDb overload before getDb, to record the context and
 * optionally a file name. getDb builds the database lazily, loads cache settings once, and
 * increments the count on every call. release decrements the count, and only release(true) at zero
 * closes the database and drops it, so the next getDb rebuilds it. The static initialisers lock on
 * aLock, while getDb and release synchronize on the singleton itself.
 */
package com.solmero.consia.data;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.jpa.JpaPropertyDao;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;

public class ConsiaDatabaseFactory implements DatabaseFactory<ConsiaDatabase> {

	/**
	 * Created by the first initDb call. getInstance returns null before that.
	 */
	private static ConsiaDatabaseFactory me;

	private static ConsiaDatabase db;
	
	private static final Object aLock = new Object();
	
	/**
	 * Counts getDb calls minus release calls. Only release(true) arriving at exactly zero frees
	 * the database.
	 */
	private int instanceCount = 0; 
	
	private static String path;
	
	private static Context _context;
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	private ConsiaDatabaseFactory() {
	}

	public static ConsiaDatabaseFactory getInstance() {
		synchronized (ConsiaDatabaseFactory.aLock) {
			return me;
		}
	}

	public static void initDb(final Context context, final long appInsallDate, final String databaseName, final ConsiaDatabase database) {
		// Assigned before the lock is taken. When database is non-null, the overload below skips
		// recording the name and install date.
		db = database;
		initDb(context, appInsallDate, databaseName);
	}
	
	/**
	 * Initialize the database.
	 * 
	 * @param context
	 *            if db not already present
	 */
	public static void initDb(final Context context, final long appInsallDate, final String databaseName) {
		synchronized (ConsiaDatabaseFactory.aLock) {
			if (me == null) {
				me = new ConsiaDatabaseFactory();
			}

			// When a database already exists, the stored name, context and install date are kept
			// unchanged.
			if (db == null) {
				if (context == null) {
					throw new IllegalArgumentException("DatabaseFactoryImpl: context cannot be null");
				}
				path = databaseName;
				_context = context;
				DatabaseSchemaManager.appInstallDate = appInsallDate;
			}

		}
	}
	
	public static void initDb(final Context context) {
		synchronized (ConsiaDatabaseFactory.aLock) {
			if (me == null) {
				me = new ConsiaDatabaseFactory();
			}

			if (db == null) {
				if (context == null) {
					throw new IllegalArgumentException("DatabaseFactoryImpl: context cannot be null");
				}
				// Does not touch path, so getDb falls back to the default consia.db unless an
				// earlier call set a name.
				_context = context;
			}

		}
	}

	/**
	 * Returns a instance of the Consia database access object
	 */
	@Override
	public synchronized ConsiaDatabase getDb() {
		if (db == null) {
			if (_context == null) {
				throw new IllegalStateException("DatabaseFactoryImpl: context cannot be null. call initDb() first.");
			}
			// A null path uses the single-argument constructor, which opens consia.db.
			if (path == null) {
				db = new ConsiaDatabaseImpl(_context);
			} else {
				db = new ConsiaDatabaseImpl(_context, path);
				
			}
			
			// Cache settings are loaded only when a new database is built, not when an existing
			// one is reused.
			initCaches(db);
 		} 
		
		// Incremented on reuse as well as on creation, so every getDb must be paired with a
		// release.
		instanceCount = instanceCount + 1;
		return db;
	}

	private static void initCaches(final ConsiaDatabase lDb) {
		ConnectionSource connectionSource = null;
		try {
			connectionSource = lDb.getConnectionSource();
			final PropertyDao jpaPropertyDao = new JpaPropertyDao(connectionSource);
			final long cacheSize = jpaPropertyDao.getLongValue("CACHE_PROPERTY_SIZE");
			final long entryInvalidationTime = jpaPropertyDao.getLongValue("CACHE_PROPERTY_ENTRY_INVALIDATION_TIME");

			// Any exception is only logged, so getDb still returns the database even when the
			// cache could not be configured.
			lDb.initialiseCache(cacheSize, entryInvalidationTime);				
		} catch (Exception e) {
			logger.e("ConsiaDatabaseFactory: Problem initialising caches: " + e.getMessage(), e);
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
				// close quietly
			}
		}	
		
	}

	@Override
	public void release() {
		this.release(false);
	}

	public synchronized void release(final boolean doRealWork) {
		instanceCount = instanceCount - 1;
		
		// Example: two getDb calls raise the count to 2. release(true) drops it to 1 and does
		// nothing; a second release(true) reaches 0 and closes. release(false) at 0 leaves the
		// database open and cached.
		if (instanceCount == 0) {
			if (doRealWork) {
				if (db != null) {
					// The reference is dropped even if the helper is already closed, so the next
					// getDb creates a fresh database.
					if (db.getDbHelper().isOpen()) {
						db.close();
					}
					db = null;
				}
			}
		}
	}

	
	public synchronized int getInstanceCount() {
		return instanceCount;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Blocking clone keeps the singleton from being duplicated.
		throw new CloneNotSupportedException();
	}
}
