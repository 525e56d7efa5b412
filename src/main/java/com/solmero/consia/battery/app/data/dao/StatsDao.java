/*
 * Describes a store of StatsEntity name/value records, with single and bulk writes, lookup by
 * name, and the typed getters re-declared from StatsInterface. StatsReplicatorImpl copies stats
 * between two implementations using only clearCache, delete(), get() and create(Collection), so
 * each implementation has to support those for replication to work.
 */
package com.solmero.consia.battery.app.data.dao;

import com.solmero.consia.battery.app.data.entities.StatsEntity;
import com.solmero.consia.data.StatsInterface;
import com.solmero.consia.data.exception.PersistenceException;

import java.util.Collection;

/**
 * Stats access object
 * 
 */
public interface StatsDao extends StatsInterface {

  /**
   * StatsReplicatorImpl calls this on the target store right before it calls create(source.get()).
   */
  void delete() throws PersistenceException;

  void clearCache() throws PersistenceException;

  /**
   * Mass create all stats.
   * 
   * @param entities to create
   * @return # of new stats entries created
   * @throws PersistenceException
   */
  int create(Collection<StatsEntity> entities) throws PersistenceException;

  StatsEntity queryForId(String name) throws Exception;

  int create(StatsEntity stat) throws Exception;

  void createNewOnly(Collection<StatsEntity> stats) throws Exception;

  int update(StatsEntity stat) throws Exception;

  void update(Collection<StatsEntity> stats) throws PersistenceException;

  int deleteById(String name) throws Exception;

  /**
   * During replication, the result of this method on the source store is handed directly to the
   * target's create(Collection).
   */
  Collection<StatsEntity> get() throws PersistenceException;

  @Override
  boolean getBooleanValue(String name) throws PersistenceException;

  @Override
  double getDoubleValue(String name) throws NumberFormatException, PersistenceException;

  @Override
  float getFloatValue(String name) throws NumberFormatException, PersistenceException;

  @Override
  int getIntValue(String name) throws NumberFormatException, PersistenceException;

  @Override
  long getLongValue(String name) throws NumberFormatException, PersistenceException;

  @Override
  String getStringValue(String name) throws PersistenceException;

}
