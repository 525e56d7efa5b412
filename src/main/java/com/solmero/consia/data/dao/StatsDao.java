/*
 * Declares access to the Stats name/value table, combining the inherited get-all with the typed
 * getters of StatsInterface. It redeclares those getters to throw PersistenceException. Rows are
 * addressed by string name.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.StatsInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.StatsEntity;

import java.util.Collection;

public interface StatsDao extends GetAllDao<StatsEntity>, StatsInterface {
	/**
	 * Returns the whole entity for a name, whereas the typed getters below return only its value
	 * as one type.
	 */
	public StatsEntity getStatsEntityFor(String name) throws PersistenceException;

	int updateEntity(StatsEntity stats) throws PersistenceException;

	public int insert(StatsEntity stats)  throws PersistenceException;

	void createNewOnly(Collection<StatsEntity> newEntities)  throws PersistenceException;

	void clearCache()  throws PersistenceException;

	public void delete() throws PersistenceException;

	@Override
	public String getStringValue(String key) throws PersistenceException;

	@Override
	public long getLongValue(String key) throws PersistenceException;

	@Override
	public double getDoubleValue(String key) throws PersistenceException;

	@Override
	public boolean getBooleanValue(String key) throws PersistenceException;

	@Override
	public float getFloatValue(String key) throws PersistenceException;

	@Override
	public int getIntValue(String key) throws PersistenceException;

	/**
	 * Removes one row by key, alongside the parameterless delete() above.
	 */
	void delete(String key) throws PersistenceException;

}
