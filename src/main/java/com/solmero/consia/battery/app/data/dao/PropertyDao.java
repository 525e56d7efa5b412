/*
 * Reads and writes PropertyEntity rows through a BaseDao keyed by property name, and converts the
 * stored strings into typed values. Every typed getter calls getValue, which loads the row with
 * findById and takes the entity's effective value: the user value when it is non-blank, otherwise
 * the server value. A missing row, an empty string or a failed lookup leaves getValue with nothing
 * usable, so each getter returns its default instead: null, false, -1 or the enum passed in.
 */
package com.solmero.consia.battery.app.data.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.Properties;
import com.solmero.consia.battery.app.data.entities.PropertyEntity;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of PropertyDao that leverages PropertyEntity
 *
 */
public class PropertyDao extends Properties implements PropertyInterface<PropertyEntity>{

  private final BaseDao<PropertyEntity, String> dao;

  public PropertyDao(ConnectionSource connectionSource, BatteryAppDatabase db) throws SQLException {
    super();
    dao = new BaseDao<PropertyEntity, String>(connectionSource, PropertyEntity.class, db, true);
  }

  @Override
  protected String getValue(String key) {
    String value = null;
    try {
      PropertyEntity p = findById(key);
      if (p != null) {
        value = p.getValue();
      }
    } catch (PersistenceException e) {
      e.printStackTrace();
    }
    return value;
  }

  @Override
  public String getStringValue(String key) {
    String value = getValue(key);
    return value != null && value.length() > 0 ? value : null;
  }

  @Override
  public boolean getBooleanValue(String key) {
    String p = getValue(key);
    // After trimming, only "true" in any letter case gives true; " TRUE " yields true, while "yes"
    // yields false.
    return p != null && p.length() > 0 ? Boolean.parseBoolean(p.trim()) : false;
  }

  @Override
  public long getLongValue(String key) throws NumberFormatException {
    String p = getValue(key);
    // Unlike the boolean and enum getters, this one does not trim the text, so "42" gives 42 but "
    // 42" throws NumberFormatException.
    return p != null && p.length() > 0 ? Long.parseLong(p) : -1l;
  }

  public int getIntValue(String key) throws NumberFormatException {
    String p = getValue(key);
    return p != null && p.length() > 0 ? Integer.parseInt(p) : -1;
  }

  @Override
  public double getDoubleValue(String key) throws PersistenceException {
    String p = getValue(key);
    return p != null && p.length() > 0 ? Double.parseDouble(p) : -1d;
  }

  public float getFloatValue(String key) throws NumberFormatException {
    String p = getValue(key);
    return p != null && p.length() > 0 ? Float.parseFloat(p) : -1f;
  }

  @Override
  public <T extends Enum<T>> T getEnumValue(Class<T> type, String key, T defaultType) {
    String p = getValue(key);
    if (p != null && p.length() > 0) {
      try {
        // The text is trimmed and upper-cased first, so " high " matches a constant named HIGH. A
        // name with no matching constant prints the trace and the default is returned.
        defaultType = Enum.valueOf(type, p.trim().toUpperCase());
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    return defaultType;
  }

  @Override
  public int insertOrUpdate(PropertyEntity p) throws PersistenceException {
    int rv = 0;
    // A null entity is skipped and reported as 0 rows. Otherwise 1 is returned once createOrUpdate
    // succeeds.
    if (p != null) {
      try {
        dao.createOrUpdate(p);
        rv = 1;
      } catch (SQLException e) {
        throw new PersistenceException("Exception encountered insertOrUpdate", e);
      }
    }
    return rv;
  }
  
  public void insertOrUpdateUserValue(String propertyName, String propertyValue) throws PersistenceException {
    // A new row gets a null server value, so its effective value is the user value. An existing
    // row keeps its server value and only its user value is replaced. Any exception, not just
    // SQLException, is wrapped with the name and value in the message.
    try {
      PropertyEntity p = dao.queryForId(propertyName);
      if (p == null) {
        dao.create(new PropertyEntity(propertyName, null, propertyValue));
      } else {
        p.setUserValue(propertyValue);
        dao.update(p);
      }
    } catch (Exception e) {
      throw new PersistenceException("Exception encountered updating userValue: " + propertyName + "=" + propertyValue, e);
    }
  }
  
  @Override
  public PropertyEntity findById(String id) throws PersistenceException {
    try {
      PropertyEntity prop = dao.queryForId(id);
      return prop;
    } catch (SQLException e) {
      throw new PersistenceException("Exception encountered finding property:" + id, e);
    }
  }

  public Collection<PropertyEntity> get() throws PersistenceException {
    return dao.get();
  }

  /**
   * The following methods pass through the SQLExceptions
   * of the underlying dao
   */
  public List<PropertyEntity> queryForAll() throws SQLException {
    return dao.queryForAll();
  }

  public void createOrUpdate(PropertyEntity entity) throws SQLException {
    dao.createOrUpdate(entity);
  }

  public PropertyEntity queryForId(String key) throws SQLException {
    return dao.queryForId(key);
  }

  public int delete(String id) throws SQLException {
    return dao.deleteById(id);
  }

  public void clearCache() {
    dao.clearObjectCache();
  }

  public void batchUpdate(Collection<PropertyEntity> entities) throws PersistenceException {
    dao.update(entities);
  }

}
