/*
 * Stores application properties through one JpaBaseDao over an ORMLite ConnectionSource and keeps
 * the cache inherited from AbstractPropertyDao in step with writes. Reads merge built-in defaults
 * with stored rows, the stored row winning for any shared name. The update, set and delete methods
 * write through dao first and only then invalidate or clear the cached entries, so a write that
 * throws leaves the cache as it was. SQL errors are wrapped in PersistenceException with the key
 * in the message where there is one.
 */
package com.solmero.consia.data.jpa;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.DatabaseBase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This Property Dao encapsulates and abstracts the persistence implementation
 * used to store application properties.
 */
public class JpaPropertyDao extends AbstractPropertyDao {

  /**
   * Single DAO for PropertyEntity rows keyed by their String name; every read and write in this
   * class goes through it.
   */
  protected final JpaBaseDao<PropertyEntity, String> dao;

  /**
   * The DatabaseBase argument is not used; this builds the same object as the one-argument
   * constructor.
   */
  public JpaPropertyDao(ConnectionSource cs, DatabaseBase db) throws SQLException {
    this(cs);
  }

  public JpaPropertyDao(ConnectionSource cs) throws SQLException {
    super();
    dao = new JpaBaseDao<PropertyEntity, String>(cs, PropertyEntity.class);
  }

  @Override
  public Collection<PropertyEntity> get() throws PersistenceException {
    try {
      // Add the default properties.
      Map<String, PropertyEntity> m = Maps.newHashMap();
      // Defaults go in before stored rows so that a later put with the same name replaces them;
      // with defaults {a, b} and stored rows {b, c} the result holds three entities, b being the
      // stored one.
      ImmutableMap<String, String> defaults = getDefaultProperties();
      for (String key : defaults.keySet()) {
        m.put(key, new PropertyEntity(key, defaults.get(key)));
      }

      // Add properties from the database, overwriting defaults we have already added.
      // This will also ensure that duplicates items are removed.
      List<PropertyEntity> p = dao.queryForAll();
      for (PropertyEntity pe : p) {
        m.put(pe.getName(), pe);
      }
      // The map's values view is returned, so iteration order follows HashMap and is not fixed.
      return m.values();
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  @Override
  public PropertyEntity findById(String recordID) throws PersistenceException {
    try {
      // Callers such as setUserValue treat a null result as no row for that name.
      return dao.queryForId(recordID);
    } catch (SQLException e) {
      throw new PersistenceException("Exception encountered finding property:" + recordID, e);
    }
  }

  @Override
  public void delete(String recordID) throws PersistenceException {
    try {
      dao.deleteById(recordID);
      super.invalidateCache(recordID);
    } catch (SQLException e) {
      throw new PersistenceException("Error deleting property '" + recordID + "'", e);
    }
  }

  @Override
  public int batchInsert(Collection<PropertyEntity> dataList) throws PersistenceException {
    return dao.batchInsert(dataList);
  }

  @Override
  public void batchUpdate(Collection<PropertyEntity> dataList) throws PersistenceException {
    dao.batchUpdate(dataList);

    // Names are gathered only after the batch update returns; if it throws, no cache entry is
    // invalidated.
    List<String> keys = Lists.newArrayList();
    for (PropertyEntity entity : dataList) {
      keys.add(entity.getName());
    }
    super.invalidateCache(keys);
  }

  @Override
  public void setUserValue(final String key, String userValue) throws PersistenceException {
    try {
      // Find-or-create: a missing key gets a new row with a null server value, while an existing
      // row keeps its server value and only its user value changes. Any exception, not just SQL
      // ones, is rewrapped.
      PropertyEntity entity = dao.queryForId(key);
      if (entity == null) {
        dao.create(new PropertyEntity(key, null, userValue));
      } else {
        entity.setUserValue(userValue);
        dao.update(entity);
      }
      super.invalidateCache(key);
    } catch (Exception e) {
      throw new PersistenceException("Exception encountered updating userValue: " + key + "=" + userValue, e);
    }
  }

  @Override
  public void setServerValue(final String key, String serverValue) throws PersistenceException {
    try {
      // Mirrors setUserValue: a new row gets a null user value, and an existing row keeps its user
      // value.
      PropertyEntity entity = dao.queryForId(key);
      if (entity == null) {
        dao.create(new PropertyEntity(key, serverValue, null));
      } else {
        entity.setServerValue(serverValue);
        dao.update(entity);
      }
      super.invalidateCache(key);
    } catch (Exception e) {
      throw new PersistenceException("Exception encountered updating serverValue: " + key + "=" + serverValue, e);
    }
  }

  @Override
  public void delete() throws PersistenceException {
    try {
      // A delete builder with no where clause removes every property row, so the whole cache is
      // cleared rather than single keys.
      dao.deleteBuilder().delete();
      super.clearCache();
    } catch (SQLException e) {
      throw new PersistenceException("JpaPropertyDao/delete() error", e);
    }
  }
}
