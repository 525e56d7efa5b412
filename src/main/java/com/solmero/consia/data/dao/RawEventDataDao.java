/*
 * Declares insert for RawEventDataEntity rows and a delete that returns an int.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.RawEventDataEntity;

public interface RawEventDataDao {

	public void insert(RawEventDataEntity eventData)
			throws PersistenceException;

	public int delete() throws PersistenceException;

}
