/*
 * Declares storage for PropertyEntity rows on top of PropertyInterface rather than GetAllDao, so
 * get, batchUpdate and batchInsert are declared here directly, along with two dump methods and
 * clearCache.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public interface PropertyDao extends PropertyInterface {
	
	public PropertyEntity findById(String name) throws PersistenceException;
	
	public void delete(String name) throws PersistenceException;
	
	public void delete() throws PersistenceException;
	
	public Collection<PropertyEntity> get() throws PersistenceException;
	
	public void dump(OutputStream out) throws IOException, PersistenceException;
	
	public void dumpLocal(OutputStream out) throws IOException, PersistenceException;
	
	public void clearCache();
	
	public void batchUpdate(Collection<PropertyEntity> batchTestKeyValues) throws PersistenceException;

	/**
	 * Interface methods are implicitly public, so leaving out public here and on batchInsert
	 * changes nothing.
	 */
	float getFloatValue(String name) throws PersistenceException;

	int batchInsert(Collection<PropertyEntity> toInsert) throws PersistenceException;
}
