/*
 * Defines the contract AndroidDaoFactory relies on: stored schema version, ORMLite connection
 * source, exporting a copy, one-argument raw queries, open checks and closing, on top of the
 * SQLExecutor calls used by schema code.
 */
package com.solmero.consia.data;

import android.database.Cursor;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.exception.PersistenceException;

import java.io.File;

/**
 * A helper class to manage database creation and version management.
 */
public interface DBHelper extends SQLExecutor {

	/**
	 * AndroidDaoFactory.getDbVersionInfo treats 0 as "no schema yet" and returns an empty string.
	 */
	public int getVersion();

	public ConnectionSource getConnectionSource();

	public File generateCopy(String dbCopyName) throws PersistenceException;
	
	public Cursor rawQuery(String sql);
	
	/**
	 * ConsiaDatabaseFactory.release checks this before closing.
	 */
	public boolean isOpen();

	public void close();
}
