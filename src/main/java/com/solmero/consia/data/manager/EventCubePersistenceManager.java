package com.solmero.consia.data.manager;

import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;

import java.util.List;

/**
 * The database interface used to insert and update events
 */
public interface EventCubePersistenceManager {
    /**
     * Inserts the provided event
     *
     * @param event
     *            to insert
     */
    public void insert(EventEntity event)
            throws PersistenceException;

    /**
     * Inserts the provided list of events
     *
     * @param events
     *            to insert
     */
    public int insert(List<EventEntity> events)
            throws PersistenceException;

    /**
     * Updates the provided event
     *
     * @param event
     *            to update
     */
    public void update(EventEntity event);
}
