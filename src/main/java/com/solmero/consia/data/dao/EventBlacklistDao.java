package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Blacklist access. Some methods throw SQLException rather than PersistenceException, so callers
 * handle both.
 */
public interface EventBlacklistDao extends GetAllDao<EventBlacklistEntity> {

    /**
     * Throws SQLException, not PersistenceException, unlike insert and the bulk methods.
     */
    public int delete(final EventBlacklistEntity entity) throws SQLException;

    /**
     * Returns a list of entities that match the specified field name and value
     * criteria.
     * 
     * @param fieldName
     * @param fieldValue
     * @return
     * @throws PersistenceException
     */
    public List<EventBlacklistEntity> getWhereEq(final String fieldName,
	    final Object fieldValue) throws PersistenceException;

    /**
     * Returns a list of entities that match the specified field name and value
     * criteria.
     * 
     * @param kvArgs
     * @return
     * @throws PersistenceException
     */
    public List<EventBlacklistEntity> getWhereEq(
	    final Map<String, Object> kvArgs) throws PersistenceException;

    /**
     * Returns nothing, while update, delete and the bulk deletes return an int count.
     */
    public void insert(final EventBlacklistEntity entity)
	    throws PersistenceException;

    public int update(final EventBlacklistEntity entity) throws SQLException;

    public int deleteAll() throws PersistenceException;

    /**
     * Unlike deleteAll, this also takes the replacement entities, so the delete and the insert are
     * one call.
     */
    public int deleteAndReplaceAll(final List<EventBlacklistEntity> entities)
	    throws PersistenceException;

}
