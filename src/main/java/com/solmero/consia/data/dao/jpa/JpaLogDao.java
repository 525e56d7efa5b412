/*
 * Stores log messages with a date and tag, reads them all back, inserts many at once and clears
 * the table. It extends ORMLite's BaseDaoImpl directly and throws
 * javax.persistence.PersistenceException. That exception is unchecked, so callers are not forced
 * to handle failures.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.dao.LogDao;
import com.solmero.consia.data.jpa.entities.LogEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

import javax.persistence.PersistenceException;

/**
 * Insert Log details
 */
public class JpaLogDao extends BaseDaoImpl<LogEntity, Long> implements LogDao {
	public JpaLogDao(ConnectionSource connectionSource, LoggingPropertyProvider consiaDb) throws SQLException {
		super(connectionSource, LogEntity.class);
	}	

	public Collection<LogEntity> get() throws PersistenceException {
		try {
			return queryForAll();
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered on get() call." , e);
		}
	}

	public int batchInsert(final Collection<LogEntity> entitiesToInsert) throws PersistenceException {
		int numInserted = 0;
		// Null or empty input returns 0 without touching the database.
		if (entitiesToInsert != null && !entitiesToInsert.isEmpty()) {
			try {
				// callBatchTasks runs every create as one batch. The count is of entities handed
				// to create, and any failure, including one thrown inside the task, is rethrown
				// wrapped.
				numInserted = callBatchTasks(new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						int numInBatchInserted = 0;
						for (LogEntity entity : entitiesToInsert) {
							create(entity);//inserting the object into the database
							numInBatchInserted++;
						}
						return numInBatchInserted;
					}
				});
			} catch (Exception e) {
				throw new PersistenceException("Problem performing batch insert ", e);
			}
		}
		return numInserted;
	}

	@Override
	public int log(long date, String tag, String message) throws PersistenceException {
		try {
			String newMessage = null;
			// A 2500-character message is stored as its first 2000 characters. A null message
			// throws NullPointerException, which the SQLException handler does not catch.
			if(message.length() > 2000)
				newMessage = message.substring(0, 2000); //enforcing a max limit
			else
				newMessage = message;
			  
				return create(new LogEntity(date, tag, newMessage));
		} catch (SQLException e) {			
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	@Override
	public int delete() throws PersistenceException {
		try {
			// This unfiltered delete removes every log row and returns how many were removed.
			DeleteBuilder<LogEntity, Long> delete = super.deleteBuilder();
			PreparedDelete<LogEntity> prepare = delete.prepare();
			return delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(),e);
		}
	}
	
}
