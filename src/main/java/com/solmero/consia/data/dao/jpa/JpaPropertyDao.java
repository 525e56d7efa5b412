/*
 * Backs the property store with an SPBaseDao held as a field, because this class already extends
 * AbstractPropertyDao. The parent's typed getters and dump reach the table only through findById
 * and get here. The other methods hand off to the wrapped DAO or turn its SQLException into
 * PersistenceException.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class JpaPropertyDao extends AbstractPropertyDao {

	protected final SPBaseDao<PropertyEntity, String> dao;

	public JpaPropertyDao(ConnectionSource connectionSource, ConsiaDatabase database) throws SQLException {
		dao = new SPBaseDao<PropertyEntity, String>(
				connectionSource, PropertyEntity.class, database, true);
	}

	/**
	 * Returns 1 after a createOrUpdate that did not throw and 0 for a null property; this is not
	 * the row count from the database.
	 */
	@Override
	public int insertOrUpdate(PropertyEntity property) throws PersistenceException {
		int i = 0;
		if (property != null) {
			try {
				dao.createOrUpdate(property);
				i = 1;
			} catch (SQLException e) {
				throw new PersistenceException("Exception encountered insertOrUpdate", e);
			}
		}
		return i;
	}
	
	/**
	 * Same 0 or 1 result: 1 means the update ran without error, even if no row had this id.
	 */
	@Override
	public int update(PropertyEntity property) throws PersistenceException {
		int i = 0;
		if (property != null) {
			try {
				dao.update(property);
				i = 1;
			} catch (SQLException e) {
				throw new PersistenceException("Exception encountered update", e);
			}
		}
		return i;
	}
	
	@Override
	public List<PropertyEntity> get() throws PersistenceException {
		try {
			return dao.queryForAll();
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns null for an unknown name, which AbstractPropertyDao treats as a missing value.
	 */
	@Override
	public PropertyEntity findById(String id) throws PersistenceException {
		try {
			return dao.queryForId(id);
		} catch (SQLException e) {
			throw new PersistenceException("Exception encountered finding property:" + id, e);
		}
	}
	
	@Override
	public void delete(String id) throws PersistenceException {
		try {
			dao.deleteById(id);
		} catch (SQLException e) {
			throw new PersistenceException("Error deleting property '" + id + "'", e);
		}
	}
	
	
	@Override
	public void performTableHouseKeeping() throws PersistenceException {
		dao.performTableHouseKeeping();
	}
	
	@Override
	public int batchInsert(final Collection<PropertyEntity> insertValues) throws PersistenceException {
		return dao.batchInsert(insertValues);
	}
	
	@Override
	public void batchUpdate(final Collection<PropertyEntity> updateValues) throws PersistenceException {
		dao.batchUpdate(updateValues);
	}
	
	@Override
	public void batchInsertAndUpdate(final Collection<PropertyEntity> insertValues, final Collection<PropertyEntity> updateValues) throws PersistenceException {
		dao.batchInsertAndUpdate(insertValues, updateValues);
	}
	
	@Override
	public List<Object> performTableHouseKeepingAndReturnDeletedIds() throws PersistenceException {
		return dao.performTableHouseKeepingAndReturnDeletedIds();
	}

	
	/**
	 * Drops any entities held in the wrapped DAO's object cache.
	 */
	@Override
	public void clearCache() {
		dao.clearObjectCache();
	}

	/**
	 * Reads first, then writes. An unknown name creates a row built from the name, null and the
	 * user value; a known name keeps its other fields and only the user value is replaced. Any
	 * exception, checked or not, comes back as PersistenceException naming the name and value.
	 */
	@Override
	public void insertOrUpdateUserValue(String name, String userValue) throws PersistenceException {
		try {
			PropertyEntity p = dao.queryForId(name);
			
			if(p == null ){
				p = new PropertyEntity(name, null, userValue);
				dao.create(p);
			}else{
				p.setUserValue(userValue);
				dao.update(p);
			}
		} catch (Exception e) {
			throw new PersistenceException("Exception encountered updating userValue: "
					+ name + "=" + userValue, e);
		}
	}
}
