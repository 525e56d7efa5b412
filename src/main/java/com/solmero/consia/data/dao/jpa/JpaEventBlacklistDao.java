/*
 * Reads, adds and clears event blacklist rows through the base DAO. Each SQLException is turned
 * into the project's PersistenceException, so callers see one error type. deleteAndReplaceAll
 * combines clearing and batch insertion to swap in a whole new list.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Finds and inserts Event black list entries.
 */
public class JpaEventBlacklistDao extends SPBaseDao<EventBlacklistEntity, Integer> implements EventBlacklistDao {
	
	public JpaEventBlacklistDao(ConnectionSource connectionSource, ConsiaDatabase consiaDb) throws SQLException {
		super(connectionSource, EventBlacklistEntity.class, consiaDb);

	}

	
	@Override
	public List<EventBlacklistEntity> getWhereEq(String col, Object value) throws PersistenceException {

		try {
			return queryForEq(col, value);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage() , e);
		}
	}


	@Override
	public List<EventBlacklistEntity> getWhereEq(Map<String, Object> fieldValues) throws PersistenceException {
		try {
			return queryForFieldValues(fieldValues);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage() , e);
		}
	}
	

	@Override
	public void insert(EventBlacklistEntity toInsert) throws PersistenceException {
		try {
			create(toInsert);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage() , e);
		}
	}

	
	@Override
	public List<EventBlacklistEntity> get() throws PersistenceException {
		try {
			return queryForAll();
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage() , e);
		}
		
	}

	
	@Override
	public int deleteAll() throws PersistenceException {
		try {
			DeleteBuilder<EventBlacklistEntity, Integer> db = super.deleteBuilder();
			PreparedDelete<EventBlacklistEntity> prepare = db.prepare();
			return delete(prepare);
		} catch (SQLException e) {
			throw new PersistenceException( "Exception encountered on deleteAll" , e);
		}
	}

	@Override
	public int deleteAndReplaceAll(List<EventBlacklistEntity> listToSave) throws PersistenceException{
		// Clearing runs first, so the table ends up holding only listToSave's rows. The returned
		// count is what batchInsert reports, not how many rows were deleted.
		deleteAll();
		return batchInsert(listToSave);
	}
}
