/*
 * Reads typed properties from the database. Each call takes a connection from the database
 * factory, asks that connection's property DAO for the value, and releases the connection in a
 * finally block. A null connection or a PersistenceException leaves the fallback in place: -1 for
 * numbers, null for strings and false for booleans. getPropertyDao and getDatabaseFactory are
 * protected hooks that a subclass can override to supply another DAO or factory.
 */
package com.solmero.consia.algs.predict.property;

import com.google.common.annotations.VisibleForTesting;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.DatabaseBase;
import com.solmero.consia.data.DatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class PropertyManagerImpl implements PropertyManager {

	private static final Logger logger = LoggerFactory
			.getLogger();

	@Override
	public long getLongProperty(String key) {
		long result = -1;
		// A connection is fetched per call; when it is null, the lookup is skipped and the -1
		// default is returned.
		final DatabaseBase db = getDatabaseConnection();
		try {
			if (db != null) {
				result = getPropertyDao(db).getLongValue(key);
			}
		} catch (PersistenceException e) {
			// The error is logged and swallowed, so a caller cannot tell a failed lookup from a
			// stored value of -1.
			logger.e("PropertyManagerImpl.getLongProperty() Error:", e);
		} finally {
			// The release is guarded because the finally block also runs when no connection was
			// obtained.
			if (db != null) {
				db.release();
			}
		}
		return result;
	}

	@Override
	public String getStringProperty(String key) {
		String result = null;
		final DatabaseBase db = getDatabaseConnection();
		try {
			if (db != null) {
				result = getPropertyDao(db).getStringValue(key);
			}
		} catch (PersistenceException e) {
			logger.e("PropertyManagerImpl.getStringProperty() Error:", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return result;
	}

	@Override
	public boolean getBooleanProperty(String key) {
		boolean result = false;
		final DatabaseBase db = getDatabaseConnection();
		try {
			if (db != null) {
				result = getPropertyDao(db).getBooleanValue(key);
			}
		} catch (PersistenceException e) {
			logger.e("PropertyManagerImpl.getStringProperty() Error:", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return result;
	}

	@Override
	public int getIntProperty(String key) {
		int result = -1;
		final DatabaseBase db = getDatabaseConnection();
		try {
			if (db != null) {
				result = getPropertyDao(db).getIntValue(key);
			}
		} catch (PersistenceException e) {
			logger.e("PropertyManagerImpl.getLongProperty() Error:", e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return result;
	}
	
	@VisibleForTesting
	protected PropertyInterface getPropertyDao(final DatabaseBase db) {
		return db.getPropertyDao();
	}

	
	private DatabaseBase getDatabaseConnection() {
		return getDatabaseFactory().getDb();
	}

	protected DatabaseFactory<? extends DatabaseBase> getDatabaseFactory() {
		return ConsiaDatabaseFactory.getInstance();
	}

}
