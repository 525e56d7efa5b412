/*
 * Copies stats between the JPA-backed database store and the file store, with the direction chosen
 * by which public method is called. Each call first runs buildDaos, which creates any store not
 * yet built, and then replicateStats empties the target and fills it from the source. The copy is
 * made every time, with no comparison of the two stores.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;

/**
 * Stats replicator implementation.
 *
 */
public class StatsReplicatorImpl implements StatsReplicator {
  
  protected static final Logger logger = LoggerFactory.getLogger();
  private final BatteryAppDatabase db;
  /**
   * Stays null until the first buildDaos call and is then reused by later replications.
   */
  private StatsDao fileStatsDao;
  private JpaStatsDao jpaStatsDao;

  
  public StatsReplicatorImpl(ConnectionSource cs, BatteryAppDatabase db) {
    this.db = db;
  }
  
  @Override
  public void updateDbStatsIfNeeded() throws PersistenceException {
    buildDaos();
    replicateStats(fileStatsDao, jpaStatsDao);
  }
  
  @Override
  public void updateFileStatsIfNeeded() throws PersistenceException, SQLException {
    buildDaos();
    replicateStats(jpaStatsDao, fileStatsDao);
  }
  
  /**
   * The target is deleted before the source is read, so source and target must be different
   * stores.
   */
  private static void replicateStats(StatsDao source, StatsDao target) throws PersistenceException {
    target.delete();
    target.create(source.get());
  }
  
  /**
   * Only stores that are still null get created, so repeated calls reuse them. The file store's
   * cache is cleared only when its shared instance is first fetched. Any failure is wrapped in
   * PersistenceException.
   */
  private void buildDaos() throws PersistenceException {
    try {
      if (jpaStatsDao == null) {
        jpaStatsDao = new JpaStatsDao(db.getConnectionSource(), db);
      }
      
      if (fileStatsDao == null) {
        fileStatsDao = FileStatsDao.getInstance();
        fileStatsDao.clearCache();
      }
      
    } catch (Exception e) {
      throw new PersistenceException("Failed to create stats daos ", e);
    }
  }
}
