/*
 * Supplies each data-access object of the ConsiaDatabase interface through a GenericDaoFactory
 * that addDaoBindings builds. Every getter looks up its interface in that factory. Eleven
 * interfaces are bound lazily to Jpa implementation classes, which are instantiated by reflection
 * on first request, while the property DAO is built at binding time. initialiseCache installs a
 * shared object cache on SPBaseDao and then rebuilds the bindings, so DAO instances created
 * afterwards are built once the cache exists. Subclasses supply the connection source and the
 * release logic.
 */
package com.solmero.consia.data;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.cache.OrmLiteCacheWrapper;
import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.dao.GridDao;
import com.solmero.consia.data.dao.GridHistoryDao;
import com.solmero.consia.data.dao.GridTransitionsDao;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.dao.LogApiDao;
import com.solmero.consia.data.dao.PlaceDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.dao.RawEventDao;
import com.solmero.consia.data.dao.RawEventDataDao;
import com.solmero.consia.data.dao.jpa.JpaEventBlacklistDao;
import com.solmero.consia.data.dao.jpa.JpaEventDao;
import com.solmero.consia.data.dao.jpa.JpaEventTypeDao;
import com.solmero.consia.data.dao.jpa.JpaGridDao;
import com.solmero.consia.data.dao.jpa.JpaGridHistoryDao;
import com.solmero.consia.data.dao.jpa.JpaGridTransitionsDao;
import com.solmero.consia.data.dao.jpa.JpaLogApiDao;
import com.solmero.consia.data.dao.jpa.JpaPlaceDao;
import com.solmero.consia.data.dao.jpa.JpaRawEventDao;
import com.solmero.consia.data.dao.jpa.JpaRawEventDataDao;
import com.solmero.consia.data.dao.jpa.SPBaseDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.JpaKeyValueDao;
import com.solmero.consia.data.jpa.JpaPropertyDao;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.data.property.AbstractPropertyProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;

public abstract class DaoFactory implements ConsiaDatabase {

	private static final Logger logger = LoggerFactory.getLogger();

	// set by addDaoBindings(...)
	private GenericDaoFactory genericDaoFactory;

	/**
	 * Until addDaoBindings has run, the factory field is null, so this getter and every other one
	 * fails with a NullPointerException; initialiseCache is one caller that sets it up.
	 */
	@Override
	public RawEventDao getRawEventDao() {
		return genericDaoFactory.getDao(RawEventDao.class);
	}

	@Override
	public RawEventDataDao getRawEventDataDao() {
		return genericDaoFactory.getDao(RawEventDataDao.class);
	}

	@Override
	public GridDao getGridDao() {
		return genericDaoFactory.getDao(GridDao.class);
	}

	@Override
	public GridHistoryDao getGridHistoryDao() {
		return genericDaoFactory.getDao(GridHistoryDao.class);
	}

	@Override
	public PlaceDao getPlaceDao() {
		return genericDaoFactory.getDao(PlaceDao.class);
	}

	@Override
	public KeyValueDao getKeyValueDao() {
		return genericDaoFactory.getDao(KeyValueDao.class);
	}

	@Override
	public EventDao getEventDao() {
		return genericDaoFactory.getDao(EventDao.class);
	}

	@Override
	public EventTypeDao getEventTypeDao() {
		return genericDaoFactory.getDao(EventTypeDao.class);
	}

	@Override
	public EventBlacklistDao getEventBlacklistDao() {
		return genericDaoFactory.getDao(EventBlacklistDao.class);
	}

	@Override
	public PropertyDao getPropertyDao() {
		return genericDaoFactory.getDao(PropertyDao.class);
	}
	
	@Override
	public GridTransitionsDao getGridTransitionsDao() {
		return genericDaoFactory.getDao(GridTransitionsDao.class);
	}
	
	@Override
	public LogApiDao getLogApiDao() {
		return genericDaoFactory.getDao(LogApiDao.class);
	}

	/**
	 * Replaces the whole binding table, so DAO instances handed out by the previous factory are no
	 * longer returned, and each interface is created afresh on its next request. It is
	 * synchronized so two rebinds cannot interleave, but the getters are not and read whichever
	 * factory is current. The database argument is what two-argument DAO constructors receive as
	 * their DatabaseBase.
	 */
	protected synchronized void addDaoBindings(final ConsiaDatabase database) {

		final ConnectionSource connectionSource = getConnectionSource();

		// The bindings are registered in an instance initializer of an anonymous subclass because
		// bind is protected in GenericDaoFactory. Any failure there is rethrown as a
		// RuntimeException from this method.
		this.genericDaoFactory = new GenericDaoFactory(connectionSource, database) {
			
			{
				try {
					bind(EventTypeDao.class).lazy(JpaEventTypeDao.class);
					bind(EventDao.class).lazy(JpaEventDao.class);
					bind(PlaceDao.class).lazy(JpaPlaceDao.class);
					bind(GridHistoryDao.class).lazy(JpaGridHistoryDao.class);
					bind(RawEventDataDao.class).lazy(JpaRawEventDataDao.class);
					bind(RawEventDao.class).lazy(JpaRawEventDao.class);
					bind(GridDao.class).lazy(JpaGridDao.class);
					bind(GridTransitionsDao.class).lazy(JpaGridTransitionsDao.class);
					bind(EventBlacklistDao.class).lazy(JpaEventBlacklistDao.class);
					bind(LogApiDao.class).lazy(JpaLogApiDao.class);
					bind(KeyValueDao.class).lazy(JpaKeyValueDao.class);
					
					// Inside the initializer, getConnectionSource resolves to the enclosing
					// DaoFactory's abstract method, and this local shadows the outer one of the
					// same name only within this try block.
					ConnectionSource connectionSource = getConnectionSource();
					try {
						// the property DAO is bound eagerly as a ready-made instance
						JpaPropertyDao propertyDao = new JpaPropertyDao(connectionSource);
						bind(PropertyDao.class).to(propertyDao);
					} finally {
						if (connectionSource != null) {
							try {
								connectionSource.close();
							} catch (SQLException e) {
								// just swallow
							}
						}
					}
					
				} catch (Exception e) {
					throw new RuntimeException("Problem encountered while initialising DAO bindings", e);
				} finally {
					try {
						if (connectionSource != null) {
							connectionSource.close();
						}
					} catch (SQLException e) {
						// just swallow
					}
				}
			}
			
		};

	}

	@Override
	public void initialiseCache(final long cacheTimeout, final long maxCacheSize) {
		// The provider reads values through getPropertyDao, so any property lookup it makes needs
		// bindings to exist; on the first call they are only created by addDaoBindings on the next
		// line.
		SPBaseDao.setDefaultObjectCache(new OrmLiteCacheWrapper(cacheTimeout, maxCacheSize, new ConsiaDbPropertyProvider(), PropertyEntity.class));
		logger.d("Initialised new shared cache: " + SPBaseDao.getDefaultObjectCache());
		// Rebinding after the cache is set means lazily created DAOs are constructed with the new
		// default cache already in place. Passing this makes the factory itself the DatabaseBase
		// given to those DAOs.
		addDaoBindings(this);
		logger.d("Rebound DAOs to use new cache where configured");
	}
	
	@Override
	public abstract ConnectionSource getConnectionSource();

	@Override
	public abstract void release();
	
	/**
	 * Bridges the cache's property lookups to the property DAO. A PersistenceException is logged
	 * and turned into a null value rather than propagated, so users of the provider see it as a
	 * missing property.
	 */
	private final class ConsiaDbPropertyProvider extends AbstractPropertyProvider {
		@Override
		protected String getPropertyFromDatabase(String propertyName) {
			String value = null;
			try {
				value = DaoFactory.this.getPropertyDao().getStringValue(propertyName);
			} catch (PersistenceException e) {
				logger.e("Problem reading property from DB: " + e.getMessage(), e);
			}
			return value;
		}
	}
	
}
