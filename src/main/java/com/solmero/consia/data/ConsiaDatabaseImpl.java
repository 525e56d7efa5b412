/*
 * Implements ConsiaDatabase purely by forwarding every call to an inner ConsiaDatabase. The inner
 * database is either an AndroidDaoFactory this class creates, which receives this wrapper as the
 * outer database used by schema creation and upgrade callbacks, or a delegate supplied by the
 * caller. The first construction in the process also opens the database to read its version info
 * and logs it. A static flag records that this has happened.
 */
package com.solmero.consia.data;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.dao.GridDao;
import com.solmero.consia.data.dao.GridHistoryDao;
import com.solmero.consia.data.dao.GridTransitionsDao;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.dao.LogApiDao;
import com.solmero.consia.data.dao.PlaceDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.dao.RawEventDao;
import com.solmero.consia.data.dao.RawEventDataDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;

public class ConsiaDatabaseImpl implements ConsiaDatabase {
	private final ConsiaDatabase db;
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * Static, so the startup version logging happens once per loaded class, not once per instance.
	 */
	private static boolean appStartupDatabaseOperationsPerformed;
	
	public ConsiaDatabaseImpl(final Context context) {
		// This default name matches the file that compactDatabaseFile measures.
		this(context, "consia.db");
	}
	
	public ConsiaDatabaseImpl(final Context context, final String path) {
		final DatabaseSchemaManager dbSchemaManager = new DatabaseSchemaManager(context, logger);
		// The factory keeps this wrapper for the helper's create and upgrade callbacks. Those
		// callbacks only fire when the database is opened, which happens in init() below, after db
		// has been assigned.
		this.db = new AndroidDaoFactory(this, context, path, dbSchemaManager);
		this.init();
	}
	
	public ConsiaDatabaseImpl(final ConsiaDatabase db) {
		this.db = db;
		// The supplied delegate is used as is. init() may still open it to log the version the
		// first time.
		this.init();
	}

	@Override
	public ConnectionSource getConnectionSource() {
		return db.getConnectionSource();
	}

	@Override
	public RawEventDao getRawEventDao() {
		return db.getRawEventDao();
	}

	@Override
	public RawEventDataDao getRawEventDataDao() {
		return db.getRawEventDataDao();
	}

	@Override
	public GridDao getGridDao() {
		return db.getGridDao();
	}

	@Override
	public GridHistoryDao getGridHistoryDao() {
		return db.getGridHistoryDao();
	}

	@Override
	public PlaceDao getPlaceDao() {
		return db.getPlaceDao();
	}

	@Override
	public KeyValueDao getKeyValueDao() {
		return db.getKeyValueDao();
	}

	@Override
	public EventDao getEventDao() {
		return db.getEventDao();
	}
	
	@Override
	public EventTypeDao getEventTypeDao() {
		return db.getEventTypeDao();
	}
	
	@Override
	public EventBlacklistDao getEventBlacklistDao() {
		return db.getEventBlacklistDao();
	}
	
	@Override
	public PropertyDao getPropertyDao() {
		return db.getPropertyDao();
	}

	@Override
	public GridTransitionsDao getGridTransitionsDao() {
		return db.getGridTransitionsDao();
	}

	@Override
	public void release(final boolean doRealWork) {
		db.release(doRealWork);
	}

	@Override
	public void release() {
		// The no-argument form never closes the database. It only decrements the factory's count
		// through the delegate.
		this.release(false);
	}

	@Override
	public void compactDatabaseFile() {
		db.compactDatabaseFile();
	}

	@Override
	public File generateCopy(final String string) throws PersistenceException {
		return db.generateCopy(string);
	}

	@Override
	public String getDbVersionInfo() {
		return db.getDbVersionInfo();
	}

	@Override
	public void close() {
		db.close();
	}
	
	@Override
	public LogApiDao getLogApiDao() {
		return db.getLogApiDao();
	}	
	
	private void init() {
		if (!appStartupDatabaseOperationsPerformed) {
			// Opening the database here can trigger schema creation or upgrade through the
			// helper's callbacks.
			final String dbVersionInfo = getDbVersionInfo();
			logger.d("Initialised DB layer, SQLite DB Version is: " + dbVersionInfo + ".");
			// Set only after version info was read without throwing, so a failure leaves the flag
			// false and the next construction tries again.
			appStartupDatabaseOperationsPerformed = true;
		}
	}

	@Override
	public void initialiseCache(final long cacheSize, final long entryInvalidationTime) {
		db.initialiseCache(cacheSize, entryInvalidationTime);		
	}

	@Override
	public void clearAllDaoCaches() {
		db.clearAllDaoCaches();		
	}

	@Override
	public DBHelper getDbHelper() {
		return db.getDbHelper();
	}
}
