/*
 * Keeps named statistics as string values keyed by name and reads them back as numbers or
 * booleans. Every typed getter loads the row through getStringValue and then parses the text. A
 * missing row or an empty string gives a default instead of an error, while unparseable text
 * throws NumberFormatException. The defaults differ by type, so a caller cannot tell a stored -1
 * or 0 from an absent stat.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.StatsDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.StatsEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class JpaStatsDao extends SPBaseDao<StatsEntity, String> implements
		StatsDao {

	public JpaStatsDao(ConnectionSource connectionSource,
			ConsiaDatabase database) throws SQLException {
		super(connectionSource, StatsEntity.class, database, true);
	}
	
	/**
	 * Returns the stored value unchanged, including an empty string; only the typed getters below
	 * treat empty text as absent.
	 */
	@Override
	public String getStringValue(String name) throws PersistenceException {
		try {
			StatsEntity entity = this.queryForId(name);
			return (entity != null ? entity.getValue() : null);
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered finding StringValue:" + name, e);
		}
	}
	
	@Override
	public StatsEntity getStatsEntityFor(String name) throws PersistenceException {
		try {
			return this.queryForId(name);
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered with getStatsEntityFor:" + name, e);
		}
	}
	/**
	 * Given the stats's name, return a long value from the database
	 */
	public long getLongValue(String name) throws NumberFormatException, PersistenceException {
		String val = getStringValue(name);
		// A missing or empty value gives -1, so no row for a name returns -1L, while a stored "42"
		// returns 42.
		if (val != null && val.length() > 0) {
			return Long.parseLong(val);
		}
		return -1L;
	}
	
	/**
	 * Given the stats's name, return a int value from the database
	 */
	public int getIntValue(String name) throws NumberFormatException, PersistenceException {
		String val = getStringValue(name);
		if (val != null && val.length() > 0) {
			return Integer.parseInt(val);
		}
		return -1;
	}
	
	/**
	 * Given the stats's name, return a double value from the database
	 */
	public double getDoubleValue(String name) throws NumberFormatException, PersistenceException {
		String val = getStringValue(name);
		// Here an absent value gives 0 rather than the -1 used by the long and int getters.
		if (val != null && val.length() > 0) {
			return Double.parseDouble(val);
		} else {
			return 0D;
		}
	}

	/**
	 * Given the stats's name, return a float value from the database
	 */
	public float getFloatValue(String name) throws NumberFormatException, PersistenceException {
		String val = getStringValue(name);
		if (val != null && val.length() > 0) {
			return Float.parseFloat(val);
		} else {
			return 0F;
		}
	}

	/**
	 * Given the stats's name, return a boolean value from the database
	 */
	public boolean getBooleanValue(String name) throws PersistenceException {
		String val = getStringValue(name);
		// The text is not trimmed before parsing, so only "true" in any letter case gives true; "
		// true" gives false.
		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		}
		return false;
	}
	
	/**
	 * Builds a new entity from only the name and value and updates the row by id. Returns the
	 * number of rows changed, which is 0 when no stat has that name. An SQLException is not
	 * wrapped here.
	 */
	public int update(String name, String value) throws Exception {
		StatsEntity entity = new StatsEntity(name, value);
		return this.update(entity);
	}
	
	/**
	 * Returns the row count from ORMLite create, normally 1.
	 */
	public int insert(StatsEntity stat) throws PersistenceException {
		try {
			return this.create(stat);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	
	public int updateEntity(StatsEntity stat) throws PersistenceException {
		try {
			return this.update(stat);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	
	public void delete(String name) throws PersistenceException {
		try {
			this.deleteById(name);
		} catch (SQLException e) {
			throw new PersistenceException("Error deleting stat '" + name + "'", e);
		}
	}
	
	public List<StatsEntity> get()  throws PersistenceException {
		try {
			return super.queryForAll();
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * deleteBuilder().delete() with no where clause removes every stats row.
	 */
	public void delete() throws PersistenceException {
		try {
			this.deleteBuilder().delete();
		} catch (SQLException e) {
			throw new PersistenceException("Failed to delete all stats", e);
		}		
	}
	
	@Override
	public void clearCache() {
		super.clearObjectCache();
	}
	
	@Override
	public void createNewOnly(Collection<StatsEntity> stats) {
		throw new RuntimeException();
	}
}
