/*
 * Defines the app's database contract: one accessor per DAO, file maintenance (compaction,
 * exporting a copy, version text), cache setup and clearing, closing, and access to the underlying
 * DBHelper. ConsiaDatabaseImpl implements it by forwarding, and AndroidDaoFactory does the real
 * work.
 */
package com.solmero.consia.data;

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

import java.io.File;

public interface ConsiaDatabase extends DatabaseBase {

	public RawEventDao getRawEventDao();

	public RawEventDataDao getRawEventDataDao();
	
	public GridDao getGridDao();
	
	public GridHistoryDao getGridHistoryDao();

	public PlaceDao getPlaceDao();
	
	public KeyValueDao getKeyValueDao();
	
	public EventDao getEventDao();
	
	public EventTypeDao getEventTypeDao();
	
	public EventBlacklistDao getEventBlacklistDao();

	public PropertyDao getPropertyDao();

	public GridTransitionsDao getGridTransitionsDao();
	
	public void compactDatabaseFile();

	/**
	 * Returns the file holding the copy. With the crypto helper, this is a fixed unencrypted.db
	 * file in the database directory.
	 */
	public File generateCopy(String string) throws PersistenceException;

	public String getDbVersionInfo();

	public void close();

	public LogApiDao getLogApiDao();

	/**
	 * ConsiaDatabaseFactory calls this once, when it creates the database, with values read from
	 * the property DAO.
	 */
	public void initialiseCache(long cacheSize, long entryInvalidationTime);

	public void clearAllDaoCaches();

	/**
	 * The factory uses this to check isOpen() before closing.
	 */
	public DBHelper getDbHelper();
}
