/*
 * Minimal database contract: a property DAO, the ORMLite connection source, and release,
 * optionally deleting the database file.
 */
package com.solmero.consia.data;

import com.j256.ormlite.support.ConnectionSource;

public interface DatabaseBase {

	public abstract PropertyInterface getPropertyDao();

	public abstract ConnectionSource getConnectionSource();

	public abstract void release();
	
	public abstract void release(final boolean deleteDatabaseFile);
	
}
