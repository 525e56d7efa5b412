/*
 * Maps DAO interface classes to either a ready instance or a Callable that builds one. Subclasses
 * register entries through bind(...).to(instance) or bind(...).lazy(...). getDao rejects unbound
 * interfaces and returns stored instances directly. For a Callable it runs it once and stores the
 * result in its place, so later requests for the same interface get that same object. The
 * lazy-by-class form builds the implementation by reflection, passing the factory's connection
 * source and database to a two-argument constructor.
 */
package com.solmero.consia.data;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class GenericDaoFactory {

	private static final Logger logger = LoggerFactory.getLogger();

	private final ConnectionSource connectionSource;

	private final DatabaseBase db;

	private final Map<Class<?>, Object> daoBindings;

	public GenericDaoFactory(ConnectionSource connectionSource, DatabaseBase db) {
		this.connectionSource = connectionSource;
		this.db = db;
		this.daoBindings = new HashMap<Class<?>, Object>();
	}

	public <T> T getDao(Class<T> daoInterfaceClass) {
		checkDaoBinding(daoInterfaceClass);
		return getDaoForBinding(daoInterfaceClass, daoBindings.get(daoInterfaceClass));
	}

	private <T> void checkDaoBinding(Class<T> daoInterfaceClass) {
		if (!daoBindings.containsKey(daoInterfaceClass)) {
			throw new RuntimeException("No Dao implementation bound for class: " + daoInterfaceClass.getCanonicalName());
		}
	}

	/**
	 * Anything that is a Callable is treated as a pending builder; any other value is cast and
	 * returned as is.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getDaoForBinding(Class<T> daoInterfaceClass, Object bindingObject) {
		if (bindingObject instanceof Callable) {
			return (T) lazyLoadDao(daoInterfaceClass, (Callable<T>) bindingObject);
		} else {
			return (T) bindingObject;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T lazyLoadDao(Class<T> daoInterfaceClass, Callable<T> bindingObject) {
		T daoToReturnOnCurrentCall;
		try {
			daoToReturnOnCurrentCall = (T) bindingObject.call();
			daoBindings.put(daoInterfaceClass, daoToReturnOnCurrentCall);
			logger.d("Lazy loaded DAO: " + daoToReturnOnCurrentCall + " for interface class: " + daoInterfaceClass);
		} catch (Exception e) {
			throw new RuntimeException("Problem instantiating DAO for class: " + daoInterfaceClass.getCanonicalName(), e);
		}
		return daoToReturnOnCurrentCall;
	}

	/**
	 * Returns a builder holding only the interface. Nothing is stored until to or lazy is called
	 * on it, and binding the same interface again replaces the earlier entry.
	 */
	protected <T> Binder<T> bind(Class<T> daoInterfaceClass) {
		Binder<T> binder = new Binder<T>();
		binder.daoInterfaceClass = daoInterfaceClass;
		return binder;
	}

	protected class Binder<T> {

		private Class<T> daoInterfaceClass;

		public void to(T daoImplInstance) {
			addDao(daoInterfaceClass, daoImplInstance);
		}

		public void lazy(Callable<T> callable) {
			daoBindings.put(daoInterfaceClass, callable);
		}

		private void addDao(Class<T> daoInterfaceClass, T daoImplInstance) {
			daoBindings.put(daoInterfaceClass, daoImplInstance);
		}

		@SuppressWarnings("unchecked")
		public void lazy(Class<? extends T> daoImplementationClass) {
			lazy(new LazyCallable(daoImplementationClass));
		}

		// creates the DAO implementation via reflection on first use
		private final class LazyCallable implements Callable<T> {

			private final Class<? extends T> daoImplmentationClass;

			private LazyCallable(Class<? extends T> daoImplmentationClass) {
				this.daoImplmentationClass = daoImplmentationClass;
			}

			@SuppressWarnings("unchecked")
			@Override
			public T call() throws Exception {
				// getConstructors returns only public constructors, in no specified order, and the
				// first usable one wins. For example, with public constructors (String) and
				// (ConnectionSource, DatabaseBase), the first is logged and skipped and the second
				// receives connectionSource and db.
				Constructor<?>[] daoImplmentationConstructors = daoImplmentationClass.getConstructors();
				T daoToReturn = null;
				for (Constructor<?> daoImplmentationConstructor : daoImplmentationConstructors) {
					daoToReturn = instantiateDaoIfMatchingConstructorFound(daoImplmentationClass, daoImplmentationConstructors, daoImplmentationConstructor);
					if (daoToReturn != null) {
						break;
					}
				}
				if (daoToReturn == null) {
					throw new RuntimeException("Expected constructor not found on DAO implementation class: " + daoImplmentationClass);
				}
				return daoToReturn;
			}

			@SuppressWarnings("unchecked")
			private T instantiateDaoIfMatchingConstructorFound(Class<? extends T> daoImplmentationClass, Constructor<?>[] daoImplmentationConstructors, Constructor<?> daoImplmentationConstructor)
					throws InstantiationException, IllegalAccessException, InvocationTargetException {
				T daoToReturn = null;
				Class<?>[] ctorParams = daoImplmentationConstructor.getParameterTypes();
				// A no-argument constructor is used as is. Any other constructor is used only if
				// its parameters match the ConnectionSource, DatabaseBase pattern.
				if (ctorParams.length == 0) {
					daoToReturn = (T) daoImplmentationConstructor.newInstance();
				} else {
					if (matchesOrmLiteConstructorFormat(ctorParams)) {
						daoToReturn = (T) daoImplmentationConstructor.newInstance(new Object[] { connectionSource, db });
					} else {
						logger.d("Unrecognised constructor(" + daoImplmentationConstructor + ") for DAO implementation class: " + daoImplmentationClass);
					}
				}
				return daoToReturn;
			}

			private boolean matchesOrmLiteConstructorFormat(Class<?>[] ctorParams) {
				// isAssignableFrom accepts parameters declared as exactly these types or as their
				// subtypes.
				return ctorParams.length == 2 && ConnectionSource.class.isAssignableFrom(ctorParams[0]) && DatabaseBase.class.isAssignableFrom(ctorParams[1]);
			}

		}

	}

}
