/*
 * Stores properties in the SQLite table Property, where each row holds a name, a server-side value
 * and a user value. At construction it probes the table's columns to learn whether the server
 * value lives in a column named value or one named serverValue, and every later statement uses
 * that column name. Writers look the name up with findById first and then issue an insert or an
 * update, so most writes cost a query plus a statement. Entities read back carry name, server
 * value and user value in that order.
 */
package com.solmero.consia.data.sql;

import android.database.Cursor;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.solmero.consia.data.SQLExecutor;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.AbstractPropertyDao;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.util.Collection;
import java.util.List;

public class SqlPropertyDao extends AbstractPropertyDao {
  private static final String COLUMN_NAME_VALUE = "value";
  /**
   * Either value or serverValue, fixed by the constructor's probe and spliced into each statement
   * that touches the server value.
   */
  private final String serverValueColumn;
  private final SQLExecutor db;

  public SqlPropertyDao(SQLExecutor db) {
    this.db = db;
    // Runs after db is set, because the probe queries through it.
    this.serverValueColumn = getServerValueColumnName();
  }

  private String getServerValueColumnName() {
    // Only the result's column names are used here, not its rows.
    String select = "SELECT * FROM Property LIMIT 1";
    Cursor cursor = db.rawQuery(select, null);
    try {
      return getServerValueColumnName(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static String getServerValueColumnName(Cursor cursor) {
    String[] columnNames = cursor.getColumnNames();
    if (columnNames != null) {
      for (String columnName : columnNames) {
        // Matches case-insensitively but returns the lowercase spelling; columns name, Value and
        // userValue give value, while name, serverValue and userValue give serverValue.
        if (COLUMN_NAME_VALUE.equalsIgnoreCase(columnName)) {
          return COLUMN_NAME_VALUE;
        }
      }
    }
    return "serverValue";
  }

  @Override
  public void delete(String name) {
    // Null or empty names are ignored rather than sent to the database.
    if (!Strings.isNullOrEmpty(name)) {
      String sql = "Delete from Property where name = ?";
      db.execSQL(sql, new String[] { name });
    }
  }

  public void deleteProperties(List<String> obsolete) {
    for (String name : obsolete) {
      delete(name);
    }
  }

  public void setServerValueIfNotExist(String name, String serverValue) throws PersistenceException {
    // Leaves an existing row untouched; a new row gets only name and server value, so its
    // userValue column takes the table's default.
    PropertyEntity existing = findById(name);

    if (existing == null) {
      String sql = "insert into Property (name, " + serverValueColumn + ") values (?, ?)";
      String[] parameters = new String[] { name, serverValue };
      db.execSQL(sql, parameters);
    }
  }

  /**
   * Upsert of the server column only, so any stored user value is kept.
   */
  @Override
  public void setServerValue(String name, String value) throws PersistenceException {
    PropertyEntity existing = findById(name);

    if (existing == null) {
      String sql = "insert into Property (name, " + serverValueColumn + ") values (?, ?)";
      String[] parameters = new String[] { name, value };
      db.execSQL(sql, parameters);
    } else {
      String sql = "Update Property set " + serverValueColumn + " = ? where name = ?";
      String[] parameters = new String[] { value, name };
      db.execSQL(sql, parameters);
    }
  }

  /**
   * Mirror of setServerValue for userValue, keeping any stored server value.
   */
  @Override
  public void setUserValue(String name, String value) throws PersistenceException {
    PropertyEntity existing = findById(name);

    if (existing == null) {
      String sql = "insert into Property (name, userValue) values (?, ?)";
      String[] parameters = new String[] { name, value };
      db.execSQL(sql, parameters);
    } else {
      String sql = "Update Property set userValue = ? where name = ?";
      String[] parameters = new String[] { value, name };
      db.execSQL(sql, parameters);
    }
  }

  public int insertOrUpdate(PropertyEntity entity) throws PersistenceException {
    PropertyEntity existing = findById(entity.getName());
    if (existing == null) {
      insert(entity);
    } else {
      // Overwrites both values, so a null user value in the entity clears the stored one.
      String sql = "Update Property set " + serverValueColumn + " = ?, userValue = ? where name = ?";
      String[] parameters = new String[] { entity.getServerValue(), entity.getUserValue(), entity.getName() };
      db.execSQL(sql, parameters);

    }
    // Always 1, for an insert and an update alike.
    return 1;
  }

  private void insert(PropertyEntity entity) {
    // Writes all three columns with no existence check; insertIfNotExist and insertOrUpdate add
    // the lookup before calling this.
    String sql = "insert into Property (name, " + serverValueColumn + ", userValue) values (?, ?, ?)";
    String[] parameters = new String[] { entity.getName(), entity.getServerValue(), entity.getUserValue() };
    db.execSQL(sql, parameters);
  }

  public void insertIfNotExist(PropertyEntity entity) throws PersistenceException {
    PropertyEntity existing = findById(entity.getName());
    if (existing == null) {
      insert(entity);
    }
  }

  @Override
  public PropertyEntity findById(String name) {
    String select = "Select name, " + serverValueColumn + ", userValue from Property where name = ?";

    Cursor cursor = db.rawQuery(select, new String[] { name });

    try {
      // Null when no row matches, otherwise the first row.
      return getFirstFromCursor(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static PropertyEntity getFirstFromCursor(Cursor cursor) {
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      // Column order follows the select: name, then the probed server value column, then
      // userValue.
      String name = cursor.getString(0);
      String serverValue = cursor.getString(1);
      String userValue = cursor.getString(2);
      return new PropertyEntity(name, serverValue, userValue);
    } else {
      return null;
    }
  }

  @Override
  public String getValue(String name) throws PersistenceException {
    PropertyEntity property = findById(name);

    if (property == null) {
      return null;
    }

    // Which of the two stored values comes back is decided by PropertyEntity.getValue, not by this
    // query.
    return property.getValue();
  }

  @Override
  public Collection<PropertyEntity> get() throws PersistenceException {
    Collection<PropertyEntity> results = Lists.newArrayList();

    String select = "Select name, " + serverValueColumn + ", userValue from Property";

    Cursor cursor = db.rawQuery(select, null);
    try {
      // Reads every row; an empty table yields an empty list.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String name = cursor.getString(0);
        String value = cursor.getString(1);
        String userValue = cursor.getString(2);
        results.add(new PropertyEntity(name, value, userValue));
        cursor.moveToNext();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return results;
  }

  /**
   * Inserts every entity without a lookup and counts each one, so the result equals the collection
   * size when no insert throws.
   */
  @Override
  public int batchInsert(Collection<PropertyEntity> entities) throws PersistenceException {
    int count = 0;
    for (PropertyEntity entity : entities) {
      insert(entity);
      count++;
    }
    return count;
  }

  /**
   * Goes through insertOrUpdate, so missing names are inserted rather than skipped.
   */
  @Override
  public void batchUpdate(Collection<PropertyEntity> entities) throws PersistenceException {
    for (PropertyEntity entity : entities) {
      insertOrUpdate(entity);
    }
  }

  public void batchInsertAndUpdate(Collection<PropertyEntity> insert, Collection<PropertyEntity> update)
      throws PersistenceException {

    // Plain inserts come first, then upserts for the second collection.
    for (PropertyEntity entity : insert) {
      insert(entity);
    }

    for (PropertyEntity entity : update) {
      insertOrUpdate(entity);
    }
  }

  @Override
  public void clearCache() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete() throws PersistenceException {
    // Removes all properties but keeps the table.
    String sql = "Delete From Property";
    db.execSQL(sql);
  }

}
