/*
 * Gives typed reads of named string values, looked up through the subclass's findById and memoized
 * in an in-process Guava cache. Every typed getter calls getValue, which asks the cache and, on a
 * miss, calls getDaoValue, which calls findById and wraps the value or its absence in an Optional.
 * Absent results are cached too, and entries stay until clearCache or invalidateCache removes
 * them, so changes to the store are not seen before that.
 */
package com.solmero.consia.data.dao;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractKeyValueDao implements KeyValueDao {
	
	// Values are wrapped in Optional because the cache cannot hold nulls
	private final Cache<String, Optional<String>> keyValuesCache;
	
	public AbstractKeyValueDao() {
		// No maximum size or expiry is set, so every name read stays cached until it is
		// invalidated.
		keyValuesCache = CacheBuilder.newBuilder().build();
	}
	
	@Override
	public String getStringValue(String name) throws PersistenceException {
		String result = this.getValue(name);
		
		// A missing name and an empty stored string both come back as null.
		return (Strings.isNullOrEmpty(result)) ? null : result;
	}

	@Override
	public long getLongValue(String name) throws NumberFormatException, PersistenceException {
		String result = this.getValue(name);
		
		// Missing or empty gives -1, so a stored "-1" reads the same as no value; non-numeric text
		// such as "12a" throws NumberFormatException.
		return (Strings.isNullOrEmpty(result)) ? -1 : Long.parseLong(result);
	}

	@Override
	public int getIntValue(String name) throws NumberFormatException, PersistenceException {
		String result = this.getValue(name);
		
		return (Strings.isNullOrEmpty(result)) ? -1 : Integer.parseInt(result);
	}

	@Override
	public double getDoubleValue(String name) throws NumberFormatException, PersistenceException {
		String result = this.getValue(name);
		
		// Missing or empty gives 0, the same as a stored "0".
		return (Strings.isNullOrEmpty(result)) ? 0 : Double.parseDouble(result);
	}

	@Override
	public float getFloatValue(String name) throws NumberFormatException, PersistenceException {
		String result = this.getValue(name);
		
		return (Strings.isNullOrEmpty(result)) ? 0 : Float.parseFloat(result);
	}

	@Override
	public boolean getBooleanValue(String name) throws PersistenceException {
		String result = this.getValue(name);
		
		// Boolean.parseBoolean is true only for "true" in any case, so a value such as "yes" reads
		// as false.
		return (Strings.isNullOrEmpty(result)) ? false : Boolean.parseBoolean(result);
	}
	
	@Override
	public String getValue(final String name) throws PersistenceException {
		String result = null;
		
		try {
			// Guava runs the loader only on a miss, and a PersistenceException thrown by findById
			// arrives wrapped in ExecutionException; a null name makes the cache throw
			// NullPointerException.
			result = keyValuesCache.get(name, new Callable<Optional<String>>() {
				@Override
				public Optional<String> call() throws Exception {
					 return getDaoValue(name);
				}
			}).orNull(); 
		} catch (ExecutionException e1) {
			// A failed load is not cached, and the method returns null, the same as for a missing
			// name.
			e1.printStackTrace();
		}

		return result;
	}

	@Override
	public void clearCache() {
		keyValuesCache.invalidateAll();
	}
	
	/**
	 * Removes one name so the next getValue reloads it through findById.
	 */
	protected void invalidateCache(String key) {
		keyValuesCache.invalidate(key);
	}
	
	protected void invalidateCache(List<String> keys) {
		keyValuesCache.invalidateAll(keys);
	}
	
	private Optional<String> getDaoValue(String name) throws PersistenceException {
		// Both a missing entity and an entity whose value is null become absent, which orNull in
		// getValue turns into null.
		final KeyValueEntity property = this.findById(name);
		return (property != null) ? Optional.fromNullable(property.getValue()) 
																: Optional.<String> absent();
	}
	
}
