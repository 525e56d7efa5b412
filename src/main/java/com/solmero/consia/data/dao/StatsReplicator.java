package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

/**
 * Keeps the Stats table and its file copy up to date with each other.
 *
 */
public interface StatsReplicator {
	/**
	 * Both methods may throw SQLException as well as PersistenceException, so callers must handle
	 * both.
	 */
	public void updateDbStatsIfNeeded() throws PersistenceException, SQLException;

	public void updateFileStatsIfNeeded() throws PersistenceException, SQLException;
}
