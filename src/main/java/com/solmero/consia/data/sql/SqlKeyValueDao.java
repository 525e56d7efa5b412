/*
 * Reads and writes name/value rows in one SQLite table through the given SQL executor. At
 * construction it picks that table: Stats when a table of that name exists, and KeyValue
 * otherwise. Every statement is built against that stored table name, so the choice holds for the
 * object's lifetime. The batch and set methods call findById once per entity to decide between
 * insert and update, so each such entity costs a lookup plus a write. Cache clearing and dumping
 * are not supported and throw UnsupportedOperationException.
 */
package com.solmero.consia.data.sql;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.solmero.consia.data.SQLExecutor;
import com.solmero.consia.data.dao.AbstractKeyValueDao;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public class SqlKeyValueDao extends AbstractKeyValueDao implements KeyValueDao {
  private static final String TABLE_NAME_STATS = "Stats";
  private final SQLExecutor db;
  /**
   * Set once by the constructor to one of two constant names and spliced into every statement's
   * text, while names and values go in as bound parameters.
   */
  private final String keyValueTableName;

  public SqlKeyValueDao(SQLExecutor db) {
    this.db = db;
    // Needs db assigned first, because the lookup queries sqlite_master through it.
    this.keyValueTableName = getKeyValueTableName();
  }

  private String getKeyValueTableName() {
    String tableName = "KeyValue";
    // Looks for catalog rows describing a table called Stats; any match makes Stats win over the
    // default KeyValue.
    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"
        + TABLE_NAME_STATS + "'", null);
    try {
      if (cursor.getCount() > 0) {
        tableName = TABLE_NAME_STATS;
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return tableName;
  }

  @Override
  public KeyValueEntity findById(String name) {
    String select = "Select name, value from " + keyValueTableName + " where name = ?";

    Cursor cursor = db.rawQuery(select, new String[] { name });

    try {
      // With no matching row the cursor is already past the end after this move, which the next
      // check turns into a null result.
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        // Column 1 is the value; the entity's name is the argument itself, not column 0.
        String value = cursor.getString(1);
        return new KeyValueEntity(name, value);
      } else {
        return null;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Inserts only entities whose name is not yet stored and returns how many were inserted, so
   * existing rows keep their old value; with entities a and b where a is already stored, one
   * insert happens and the result is 1.
   */
  @Override
  public int batchInsert(Collection<KeyValueEntity> entities) {
    int count = 0;
    for (KeyValueEntity entity : entities) {
      KeyValueEntity existing = findById(entity.getName());
      if (existing == null) {
        count += insert(entity);
      }
    }
    return count;
  }

  /**
   * Upserts each entity, replacing the value of names already present.
   */
  public void batchInsertOrUpdate(Collection<KeyValueEntity> entities) {
    for (KeyValueEntity entity : entities) {
      KeyValueEntity existing = findById(entity.getName());
      if (existing == null) {
        insert(entity);
      } else {
        update(entity);
      }
    }
  }

  /**
   * Same filter as batchInsert but without counting the inserts.
   */
  @Override
  public void createNewOnly(Collection<KeyValueEntity> entities) {
    for (KeyValueEntity entity : entities) {
      KeyValueEntity existing = findById(entity.getName());
      if (existing == null) {
        insert(entity);
      }
    }
  }

  @Override
  public int insert(KeyValueEntity entity) {
    String sql = "Insert into " + keyValueTableName + " (name, value) values (?, ?)";
    String[] parameters = new String[] { entity.getName(), entity.getValue() };
    db.execSQL(sql, parameters);
    // Reports 1 regardless of what the executor did; batchInsert adds these up.
    return 1;

  }

  public int update(KeyValueEntity entity) {
    String sql = "Update " + keyValueTableName + " set value = ? where name = ?";
    String[] parameters = new String[] { entity.getValue(), entity.getName() };
    db.execSQL(sql, parameters);
    // Likewise returns 1 whether or not a row with that name existed to be updated.
    return 1;
  }

  @Override
  public String getValue(String name) throws PersistenceException {
    KeyValueEntity entity = findById(name);
    // Null both when the name is absent and when the stored value is itself null.
    return (entity != null) ? entity.getValue() : null;
  }

  @Override
  public void setValue(String name, String value) throws PersistenceException {
    // The lookup decides between insert and update, so the name gets one write of the new value
    // either way.
    KeyValueEntity existing = findById(name);

    if (existing == null) {
      insert(new KeyValueEntity(name, value));
    } else {
      update(new KeyValueEntity(name, value));
    }
  }

  @Override
  public void clearCache() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<KeyValueEntity> get() throws PersistenceException {
    String select = "Select name, value from " + keyValueTableName;

    Cursor cursor = db.rawQuery(select, null);

    Collection<KeyValueEntity> entities = Lists.newArrayList();

    try {
      // Walks every row into name/value entities; an empty table gives an empty list.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String name = cursor.getString(0);
        String value = cursor.getString(1);
        entities.add(new KeyValueEntity(name, value));
        cursor.moveToNext();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entities;
  }

  @Override
  public void batchUpdate(Collection<KeyValueEntity> entities) throws PersistenceException {
    // Updates without a lookup, so names not already stored stay absent.
    for (KeyValueEntity entity : entities) {
      update(entity);
    }
  }

  public void batchInsertAndUpdate(Collection<KeyValueEntity> insert, Collection<KeyValueEntity> update)
      throws PersistenceException {
    // Inserts run before updates, and neither collection is checked against existing rows.
    for (KeyValueEntity entity : insert) {
      insert(entity);
    }
    for (KeyValueEntity entity : update) {
      update(entity);
    }
  }

  @Override
  public void delete(String name) throws PersistenceException {
    // Removes the row with that name; an unknown name changes nothing.
    String sql = "Delete from " + keyValueTableName + " where name = ?";
    String[] parameters = new String[] { name };
    db.execSQL(sql, parameters);
  }

  @Override
  public void delete() throws PersistenceException {
    String sql = "Delete from " + keyValueTableName;
    // Empties the whole table while keeping the table itself.
    db.execSQL(sql);
  }

  @Override
  public void dumpLocal(OutputStream out) throws IOException, PersistenceException {
    throw new UnsupportedOperationException();
  }
}
