/*
 * Stores KeyValueEntity rows keyed by name through a private JpaBaseDao, and provides lookup,
 * insert, bulk create or update, delete and a Properties dump. Each write drops the inherited
 * cache entries for the names it touches: the single-row writes do so right after their database
 * call, and batchUpdate does so once the batch succeeds, so later reads through the inherited
 * cache reload from the table. Batched writes run inside callBatchTasks, and SQL or batch failures
 * surface as PersistenceException.
 */
package com.solmero.consia.data.jpa;

import com.google.common.collect.Lists;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.DatabaseBase;
import com.solmero.consia.data.dao.AbstractKeyValueDao;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public class JpaKeyValueDao extends AbstractKeyValueDao implements KeyValueDao {

    private final JpaBaseDao<KeyValueEntity, String> dao;

    /**
     * The helper argument is ignored; this only delegates to the single-argument constructor.
     */
    public JpaKeyValueDao(ConnectionSource connectionSource,DatabaseBase helper) throws SQLException {
        this(connectionSource);
    }

    public JpaKeyValueDao(ConnectionSource connectionSource) throws SQLException {
        this.dao = new JpaBaseDao<KeyValueEntity, String>(connectionSource, KeyValueEntity.class);
    }

    @Override
    public KeyValueEntity findById(String id) throws PersistenceException {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered with getKeyValueEntityFor:" + id, e);
        }
    }

    @Override
    public int insert(KeyValueEntity keyValue) throws PersistenceException {
        try {
            // The entry is dropped before the insert, so it is gone even if create fails; the next
            // read then reloads from the table.
            invalidateCache(keyValue.getName());
            return dao.create(keyValue);
        } catch (SQLException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(String name) throws PersistenceException {
        try {
            dao.deleteById(name);
            invalidateCache(name);
        } catch (SQLException e) {
            throw new PersistenceException("Error deleting stat '" + name + "'", e);
        }
    }

    @Override
    public List<KeyValueEntity> get() throws PersistenceException {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public void delete() throws PersistenceException {
        try {
            // A delete builder with no where clause removes every row, after which the whole cache
            // is cleared.
            dao.deleteBuilder().delete();
            this.clearCache();
        } catch (SQLException e) {
            throw new PersistenceException("Failed to delete all stats",e);
        }
    }

    @Override
    public void createNewOnly(final Collection<KeyValueEntity> keyValues) throws PersistenceException {
        try {
            
            dao.callBatchTasks(new Callable<Void>()  {
                @Override
                public Void call() throws Exception {
                    for ( KeyValueEntity key : keyValues ){
                        // Names that already exist are left untouched, so existing values are
                        // never overwritten here.
                        KeyValueEntity oldKeyValue = findById(key.getName());
                        if( oldKeyValue == null){
                            dao.create(key);
                        }   
                    }
                    return null;
                }
             });
        } catch (Exception e ) {
            throw new PersistenceException("Exception batchUpdate:" + e.getMessage(), e );
        }
    }

    @Override
    public int batchInsert(Collection<KeyValueEntity> keyValues) throws PersistenceException {
        // Delegates to JpaBaseDao.batchInsert, which returns 0 for a null or empty collection.
        return dao.batchInsert(keyValues);
    }

    @Override
    public void batchUpdate(final Collection<KeyValueEntity> keyValues) throws PersistenceException {
        try {
            dao.callBatchTasks(new Callable<Void>()  {
               @Override
               public Void call() throws Exception {
                   for (KeyValueEntity key : keyValues) {
                       // createOrUpdate inserts names that are missing and updates existing rows
                       // matched by id.
                       dao.createOrUpdate(key);
                   }
                   return null;
               }
            });
            // Cache entries are invalidated only after the batch completes; if it throws, this
            // step is skipped.
            List<String> keyNames = Lists.newArrayList();
            for ( KeyValueEntity keyValue : keyValues) {
                keyNames.add(keyValue.getName());
            }
            invalidateCache(keyNames);
        }  catch (Exception e ) {
            throw new PersistenceException("Exception createNewOnly:" + e.getMessage(), e );
        }
        
    }

    @Override
    public void setValue(String name, String value) throws PersistenceException{
        try {
            dao.createOrUpdate(new KeyValueEntity(name, value));
            invalidateCache(name);
        } catch (SQLException e) {
            throw new PersistenceException("JpaKeyValueDao/failed to setValue " + name + "=" + value, e);
        }
    }

    @Override
    public void dumpLocal(OutputStream os) throws IOException, PersistenceException {
        Properties properties = new Properties();
        for (KeyValueEntity stat : this.get()) {
            // A null value is written as an empty string because Properties cannot hold null.
            if (stat.getValue() == null) {
                properties.setProperty(stat.getName(),"");
            } else {
                properties.setProperty(stat.getName(), stat.getValue());
            }
        }
        properties.store(os, "Key Values saved at: " + new Date());
    }
}
