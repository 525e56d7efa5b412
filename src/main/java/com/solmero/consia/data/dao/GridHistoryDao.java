/*
 * Declares storage for GridHistoryEntity rows: date-range reads, single insert, and both truncate
 * and delete, of which only delete returns a count.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridHistoryEntity;

import java.util.Collection;

public interface GridHistoryDao extends GetAllDao<GridHistoryEntity> {

    public void truncate() throws PersistenceException;

    public Collection<GridHistoryEntity> getByDate(long minDate, long maxDate)
	    throws PersistenceException;

    public int insert(GridHistoryEntity entity) throws PersistenceException;

    public int delete() throws PersistenceException;

}
