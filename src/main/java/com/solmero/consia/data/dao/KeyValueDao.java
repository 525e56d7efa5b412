/*
 * Declares the store behind AbstractKeyValueDao, adding entity lookup, insert, deletes, dumping
 * and batch writes to KeyValueInterface.
 */
package com.solmero.consia.data.dao;

import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public interface KeyValueDao extends KeyValueInterface {
	
	/**
	 * AbstractKeyValueDao calls this on each cache miss and treats a null result as an absent
	 * value.
	 */
	public KeyValueEntity findById(String name) throws PersistenceException;
	
	public int insert(KeyValueEntity keyValue) throws PersistenceException;
	
	public void createNewOnly(Collection<KeyValueEntity> fromDeviceOnly) throws PersistenceException;
	
	public void delete(String name) throws PersistenceException;
	
	public void delete() throws PersistenceException;
	
	public Collection<KeyValueEntity> get() throws PersistenceException;
	
	public void dumpLocal(OutputStream out) throws IOException, PersistenceException;
	
	/**
	 * In AbstractKeyValueDao this drops every cached entry, including names cached as absent.
	 */
	public void clearCache();
	
	public void batchUpdate(Collection<KeyValueEntity> batchTestKeyValues) throws PersistenceException;

	public int batchInsert(Collection<KeyValueEntity> entities) throws PersistenceException;
}
