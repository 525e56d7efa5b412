/*
 * Declares storage operations for AppInfoEntity beyond the inherited get-all; each reports storage
 * failures as PersistenceException.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.AppInfoEntity;
import com.solmero.consia.data.jpa.entities.EventEntity;

import java.util.Collection;
import java.util.Map;

public interface AppInfoDao extends GetAllDao<AppInfoEntity> {
	Map<Integer, AppInfoEntity> getByUserIdRaw() throws PersistenceException;

	void cleanUpOldRecordsRaw(long cleanUpThreshold) throws PersistenceException;

	void delete() throws PersistenceException;

	/**
	 * Takes four collections so that inserts, updates and deletes of app infos, plus new events,
	 * can be applied in one call.
	 */
	void batchInsertAndUpdate(Collection<AppInfoEntity> appInfosToInsert, Collection<AppInfoEntity> appInfosToUpdate, Collection<AppInfoEntity> appInfosToDelete, Collection<EventEntity> eventsToInsert)
			throws PersistenceException;

}
