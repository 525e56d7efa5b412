/*
 * Declares storage for PlaceEntity rows, with GetAllDao's batch methods. Lookups go by place id,
 * by grid id, or by fix count, with checks for wifi and first visits.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;

import java.util.Collection;
import java.util.List;

public interface PlaceDao extends GetAllDao<PlaceEntity> {

    public int insert(PlaceEntity toInsert) throws PersistenceException;

    /**
     * Unlike the single-entity insert, this overload returns no count.
     */
    public void insert(Collection<PlaceEntity> places)
	    throws PersistenceException;

    public void delete() throws PersistenceException;

    /**
     * clearObjectCache takes no key, so it cannot target one place.
     */
    public void clearObjectCache();

    public int updatePlace(PlaceEntity place) throws PersistenceException;

    /**
     * Return the place with the placeId
     * 
     * @return
     * @throws PersistenceException
     */
    public PlaceEntity get(final long placeId) throws PersistenceException;
    
    public PlaceEntity getByGridIdRaw(final long placeIdNum) throws PersistenceException;
    
    public List<PlaceEntity> getByNumFixes(final long numFixes) throws PersistenceException;
    
    public boolean isWifiAvailable(final long placeId) throws PersistenceException;
    
    
    /**
     * Takes a timestamp, not a place id, so the check is by time alone.
     */
    public boolean isFirstVisit(final long currentTimeStamp) throws PersistenceException;
}
