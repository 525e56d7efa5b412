/*
 * Supplies the Android database layer behind ConsiaDatabase. The constructor reads a system
 * property to choose an SQLCipher-backed or plain DBHelper, then registers the DAOs through the
 * inherited binding step. Connection, version, export, compaction and close calls are delegated to
 * that helper. Release calls are forwarded to the ConsiaDatabaseFactory singleton, whose use count
 * decides whether the database actually closes.
 */
package com.solmero.consia.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.text.format.Formatter;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;

public class AndroidDaoFactory extends DaoFactory {
	
	private static final String DB_ENCRYPTION_ENABLED = "DB_ENCRYPTION_ENABLED";

	private final Context context;
	
	private final DBHelper dbHelper;
	
	private static final Logger logger = LoggerFactory.getLogger();
	
	public AndroidDaoFactory(final ConsiaDatabase db, final Context context, final String path, final DatabaseSchemaManager dbSchemaManager) {
		this.context = context;
		// Boolean.valueOf yields true only for "true" in any letter case, so an absent or
		// different property value selects the unencrypted helper.
		final boolean dbEncryptionEnabled = Boolean.valueOf(System.getProperty(DB_ENCRYPTION_ENABLED, String.valueOf(false)));
		this.dbHelper = getDbHelper(db, dbSchemaManager, context, path, dbEncryptionEnabled);
		// Runs after dbHelper has been assigned, so the inherited binding step sees a fully
		// constructed helper field.
		this.addDaoBindings(this);

	}

	@Override
	public ConnectionSource getConnectionSource() {
		return this.dbHelper.getConnectionSource();
	}
	
	@Override
	public void release(final boolean doRealWork) {
		// Closing is left to the factory: the database closes only when the factory's count
		// reaches zero and doRealWork is true.
		ConsiaDatabaseFactory.getInstance().release(doRealWork);
	}
		
	@Override
	public void release() {
		ConsiaDatabaseFactory.getInstance().release(false);
	}

	@Override
	public void compactDatabaseFile() {
		// The size is measured on the file named consia.db in the app's database directory.
		final File database = context.getDatabasePath("consia.db");
		if (database != null) {
			long dbSizeBefore = 0;
			long dbSizeAfter = 0;
			try {
				dbSizeBefore = database.length();
				logger.d("About to compact DB file: " + database.getAbsolutePath() + "(" + Formatter.formatFileSize(context, dbSizeBefore) + "). ");
				final String vacuumCommand = "VACUUM;";
				// VACUUM rewrites the whole file, and only the before and after sizes are logged.
				// An android.database.SQLException is logged and swallowed, so callers cannot tell
				// whether compaction succeeded.
				dbHelper.execSQL(vacuumCommand);
				dbSizeAfter = database.length();
				logger.d("Compacted Database by running the " + vacuumCommand + " command. "
						+ "dbSizeBefore: " + Formatter.formatFileSize(context, dbSizeBefore)
						+ ", dbSizeAfter: " + Formatter.formatFileSize(context, dbSizeAfter)
						+ ".");
			}
			catch (SQLException e) {
				logger.e("Problem compacting database file: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	public File generateCopy(final String dbCopyName) throws PersistenceException {
		// Reports failure with an unchecked RuntimeException, not the declared
		// PersistenceException.
		if (sdCardIsReadOnly()) {
			final String msg = "We cannot upload the database if the SD card is not writable. This may be because you have it connected to your PC via USB.";
			logger.e(msg);
			throw new RuntimeException(msg);
		}
		return this.dbHelper.generateCopy(dbCopyName);
	}

	private boolean sdCardIsReadOnly() {
		// Any external storage state other than MEDIA_MOUNTED counts as not writable, including
		// MEDIA_MOUNTED_READ_ONLY and unmounted.
		return !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	public String getDbVersionInfo() {
		Cursor cursor = null;
		try {
			int dbVersion = this.dbHelper.getVersion();
			// A version of 0 returns an empty string without running any query.
			if (dbVersion == 0) {
				return "";
			}
			
			cursor = dbHelper.rawQuery("select sqlite_version() AS sqlite_version");
			String sqLiteVersion = "";
			// All returned rows are concatenated. With one row the result reads like "174(<sqlite
			// version>)".
			while (cursor.moveToNext()) {
			    sqLiteVersion += cursor.getString(0);
			}
						
			return (dbVersion + "(" + sqLiteVersion + ")");
		} finally {
			// Closed in finally, so the cursor is released even when the query or a read throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	@Override
	public void close() {
		dbHelper.close();
	}

	private static DBHelper getDbHelper(final ConsiaDatabase db, final DatabaseSchemaManager dbSchemaManager, final Context context, final String path, final boolean dbEncryptionEnabled) {
		DBHelper dBHelper;
		if (dbEncryptionEnabled) {
			// Both helpers receive schema version 174. Changing this number changes the version
			// that the open helper compares against the stored one when it decides whether to
			// create or upgrade.
			dBHelper = new CryptoDbHelper(db, dbSchemaManager, context, path, 174);
		} else {
			dBHelper = new NoCryptoDbHelper(db, dbSchemaManager, context, path, 174);
		}
		logger.d("DB encryption is: " + dbEncryptionEnabled + " for Consia DB schema version: " + 174 + ".");
		return dBHelper;
	}

	@Override
	public void clearAllDaoCaches() {
		// Clears ORMLite's shared DAO object caches first. It then clears the separate caches kept
		// by the place, property and key-value DAOs.
		BaseDaoImpl.clearAllInternalObjectCaches();
		getPlaceDao().clearObjectCache();
		getPropertyDao().clearCache();
		getKeyValueDao().clearCache();		
	}
	
	@Override
	public DBHelper getDbHelper() {
		return dbHelper;
	}
}
