/*
 * Writes API log entries and clears them all, turning any SQLException into PersistenceException.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.LogApiDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.LogApiEntity;

import java.sql.SQLException;

/**
 * Insert Log API details
 */
public class JpaLogApiDao extends SPBaseDao<LogApiEntity, Long> implements LogApiDao {
		
	public JpaLogApiDao(ConnectionSource connectionSource, ConsiaDatabase consiaDb) throws SQLException {
		super(connectionSource, LogApiEntity.class, consiaDb);
	}	

	@Override
	public int insert(LogApiEntity log) throws PersistenceException {
		try {			
			// Returns the number of rows ORMLite created for this entry.
			return create(log);
		} catch (SQLException e) {			
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	@Override
	public int delete() throws PersistenceException {
		try {
			// There is no where clause, so the delete covers the whole table, and the count of
			// removed rows is returned.
			DeleteBuilder<LogApiEntity, Long> delete = super.deleteBuilder();
			PreparedDelete<LogApiEntity> prepare = delete.prepare();
			return delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(),e);
		}
	}
	
}
