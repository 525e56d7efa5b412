/*
 * Provides DBHelper on top of SQLCipher. It wraps an ORMLite open helper whose create and upgrade
 * callbacks pass a CryptoSqlExecutor, bound to the database being opened, to
 * DatabaseSchemaManager. The encrypted database is opened lazily with a fixed key, and the handle
 * is cached and reopened when closed. generateCopy exports a plaintext copy by attaching a second
 * database and running sqlcipher_export, detaching it again on both success and failure.
 */
package com.solmero.consia.data;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.cipher.SqlCipherOrmLiteSqliteOpenHelper;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public final class CryptoDbHelper implements DBHelper {

	final private static String cryptoPassword = "<db-password>";
	final private static String unencrypteKey  = "";
	/**
	 * sqlcipher_export copies the schema and data of the main database into the attached database
	 * named here. The alias must match attachCommand and detachCommand.
	 */
	final private static String exportCommand  = "SELECT sqlcipher_export('unencrypted')";
	final private static String attachCommand  = "ATTACH DATABASE ? as unencrypted KEY ?";
	final private static String detachCommand  = "DETACH DATABASE unencrypted";

	
	private static final Logger logger = LoggerFactory.getLogger();
		
	private SQLiteDatabase database;

	private final Context context;
	
	private final SqlCipherOrmLiteSqliteOpenHelper sqLiteOpenHelper;
	
	public CryptoDbHelper(final ConsiaDatabase consiaDatabase, final DatabaseSchemaManager dbSchemaManager, final Context context, final String dbName, final int dbVersion) {
		super();
		this.context = context;
		sqLiteOpenHelper = new SqlCipherOrmLiteSqliteOpenHelper(context, dbName, null, dbVersion) {
			{
				// The instance initializer runs after the superclass constructor and before any
				// open call, so the native libraries are loaded before the first
				// getWritableDatabase.
				SQLiteDatabase.loadLibs(context);
			}
			@Override
			public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
				// Uses the handle passed in rather than getDatabase, because the cached field is
				// set only after getWritableDatabase returns.
				dbSchemaManager.onCreate(consiaDatabase, CryptoSqlExecutor.create(sqLiteDatabase), connectionSource);
			}
			@Override
			public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
				dbSchemaManager.onUpgrade(context, CryptoSqlExecutor.create(sqLiteDatabase), consiaDatabase, connectionSource, oldVersion, newVersion);
			}
		};
	}

	@Override
	public void execSQL(final String sql) {
		final SQLiteDatabase db = getDatabase(true);
		db.execSQL(sql);
	}

	@Override
	public void execSQL(final String sql, final Object[] bindArgs) {
		getDatabase(true).execSQL(sql, bindArgs);
	}

	@Override
	public Cursor rawQuery(final String query) {
		// Goes through the cached handle, unlike the two-argument rawQuery below, which asks the
		// open helper for a readable database on every call.
		return getDatabase(false).rawQuery(query, null);
	}

	@Override
	public int getVersion() {
		return getDatabase(true).getVersion();
	}

	@Override
	public ConnectionSource getConnectionSource() {
		return sqLiteOpenHelper.getConnectionSource();
	}

	@Override
	public File generateCopy(final String dbCopyName) throws PersistenceException {
		final SQLiteDatabase db = getDatabase(true);

		// The target is a fixed unencrypted.db in the database directory. dbCopyName does not
		// affect where the copy goes.
		final File mountedDirectory = context.getDatabasePath("unencrypted.db");
		final String fileName = mountedDirectory.getAbsolutePath();
		
		try {
			// The path and key are bound as arguments, so the file name needs no quoting.
			db.execSQL(attachCommand, new Object[] { fileName, unencrypteKey });
			try {
				db.execSQL(exportCommand);
			} catch (SQLException sqle) {
				logger.d("Problem exporting copy of database: " + sqle.toString());
				// Detaches before rethrowing so the alias is not left attached on the cached
				// connection, where it could clash with a later attach under the same name.
				db.execSQL(detachCommand);
				throw sqle;
			} catch (Exception e) {
				logger.d("Problem executing execSQL() " + e.toString());
				db.execSQL(detachCommand);
				throw new PersistenceException("Problem generating copy of database.", e);
			}
			// Detached on the success path too, before the copy file is returned.
			db.execSQL(detachCommand);
			return mountedDirectory;
		} catch (SQLException sqle) {
			final String msg = "Problem generating copy of database: " + sqle.getMessage();
			logger.e(msg, sqle);
			throw new PersistenceException("Problem generating copy of database.", sqle);
		}
	}
	
	private SQLiteDatabase getDatabase(final boolean isWrite) {
		// A handle closed by close() is replaced on next use. isWrite is not consulted, so readers
		// and writers share one writable handle.
		if (database == null || !database.isOpen()) {
			database = this.sqLiteOpenHelper.getWritableDatabase(cryptoPassword);
		}
		return database;
	}
	
	private static final class CryptoSqlExecutor implements SQLExecutor {
		
		private final SQLiteDatabase database;
		private final String dbPath;
		
		private CryptoSqlExecutor(final SQLiteDatabase database) {
			super();
			this.database = database;
			this.dbPath = database.getPath();
		}

		@Override
		public void execSQL(final String sql) {
			database.execSQL(sql);
		}

		@Override
		public void execSQL(final String sql, final Object[] bindArgs) {
			database.execSQL(sql, bindArgs);
		}

		@Override
		public Cursor rawQuery(final String sql, final String[] selectionArgs) {
			return database.rawQuery(sql, selectionArgs);
		}
		
		public static SQLExecutor create(final SQLiteDatabase database) {
			return new CryptoSqlExecutor(database);
		}

		@Override
		public String getDbPath() {
			return dbPath;
		}
		
	}

	@Override
	public Cursor rawQuery(final String sql, final String[] selectionArgs) {
		final SQLiteDatabase  readableDatabase = sqLiteOpenHelper.getReadableDatabase(cryptoPassword);
		return readableDatabase.rawQuery(sql, selectionArgs);
	}

	@Override
	public String getDbPath() {
		return sqLiteOpenHelper.getReadableDatabase(cryptoPassword).getPath();
	}

	@Override
	public boolean isOpen() {
		return sqLiteOpenHelper.isOpen();
	}

	@Override
	public void close() {
		sqLiteOpenHelper.close();
	}
}
