/*
 * Extends ORMLite's BaseDaoImpl with a read-all method and batched writes, and turns SQL failures
 * into PersistenceException. Each batch method runs its loop inside callBatchTasks, which ORMLite
 * uses to run the writes as one batch on the connection. The inner Callables call the inherited
 * create and update, so they follow the ORMLite rules for the entity class.
 */
package com.solmero.consia.data.jpa;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class JpaBaseDao<T, ID> extends BaseDaoImpl<T, ID> {
    protected static final Logger logger = LoggerFactory.getLogger();
    
    protected JpaBaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    
    public Collection<T> get() throws PersistenceException {
        try {
            return this.queryForAll();
        } catch (SQLException e) {
            throw new PersistenceException("Exception encountered on get() call.",e);
        }
    }
    
    public int batchInsert(final Collection<T>  entitiesToInsert) throws PersistenceException {
        int inserted = 0;
        // A null or empty collection returns 0 without touching the database.
        if (entitiesToInsert != null && !entitiesToInsert.isEmpty()) {
            try {
                inserted = this.callBatchTasks(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int inserted = 0; 
                        for (T entityToInsert : entitiesToInsert) {
                            create(entityToInsert);
                            // Counts the entities passed to create, not the row counts that create
                            // returns.
                            inserted++;
                        }  
                        return inserted;
                    }
                }).intValue();
            } catch (Exception e) {
                // Any failure inside the batch, including a non-SQL one, is rethrown as
                // PersistenceException.
                throw new PersistenceException("Problem performing batch insert ", e); 
            }
        }
        return inserted; 
    }
    
    public void batchUpdate(final Collection<T> entitiesToUpdate) throws PersistenceException {
        
        // A null or empty collection is a no-op.
        if (entitiesToUpdate != null && !entitiesToUpdate.isEmpty()) {
            try {
                this.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (T toUpdate : entitiesToUpdate) {
                            update(toUpdate);
                        }
                        return null;
                    }
                });
            } catch (Exception e ) {
                throw new PersistenceException("Exception batchUpdate:" + e.getMessage(), e );
            }
        }
        
    }
    
    /**
     * Either collection may be null and is then skipped; within the one batch all inserts run
     * before any update.
     */
    public void batchInsertAndUpdate(final Collection<T> entitiesToInsert, final Collection<T> entitiesToUpdate) throws PersistenceException {
        try {  
            this.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (entitiesToInsert != null) {
                        for (T entityToInsert : entitiesToInsert) {
                            create(entityToInsert);
                        }  
                    }
                    if (entitiesToUpdate != null) {
                        for (T entityToUpdate : entitiesToUpdate) {
                            update(entityToUpdate);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new PersistenceException("Exception batchInsertAndUpdate:" + e.getMessage(), e);
        }
    }
}
