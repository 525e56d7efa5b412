package com.solmero.consia.battery.app.data.dao;

import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;

/**
 * Stats replicator interface used to sync stats between DB and File
 * storage.
 *
 */
public interface StatsReplicator {
  
  /**
   * Copies stats from file storage into the database. updateFileStatsIfNeeded copies the other
   * way.
   */
  void updateDbStatsIfNeeded() throws PersistenceException, SQLException;
  
  void updateFileStatsIfNeeded() throws PersistenceException, SQLException;

}
