/*
 * Declares storage for RawEventEntity rows without extending GetAllDao, so batchInsert is declared
 * here. Reads go by event type, by type and value for the latest row, or with a limit over several
 * types.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.RawEventEntity;

import java.util.Collection;
import java.util.List;

public interface RawEventDao {

    public void insert(RawEventEntity rawEvent) throws PersistenceException;

    public List<RawEventEntity> get(String eventType)
	    throws PersistenceException;

    public List<RawEventEntity> get(String eventType, boolean raw)
	    throws PersistenceException;

    public int batchInsert(Collection<RawEventEntity> rawEvents)
	    throws PersistenceException;

    public RawEventEntity getLatestEvent(String eventType, String eventValue)
	    throws PersistenceException;

    public int delete() throws PersistenceException;

    /**
     * typeList is varargs and may be empty.
     */
    public List<RawEventEntity> getRaw(int limit, String... typeList)
	    throws PersistenceException;

    /**
     * delete and deleteRaw both take a list of entities and return an int.
     */
    public int delete(List<RawEventEntity> toBeDeleted)
	    throws PersistenceException;

    public int deleteRaw(List<RawEventEntity> toBeDeleted)
	    throws PersistenceException;

	/**
	 * The target placeId comes first, then any number of source ids.
	 */
	public int replaceRawEventsPlaceId(long placeId, long... placeIdNum) throws PersistenceException;

}
