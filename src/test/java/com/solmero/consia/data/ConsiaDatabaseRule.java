package com.solmero.consia.data;

import com.solmero.consia.data.exception.PersistenceException;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the Consia database of the test's application, as Consia does at start, and closes it after the test.
 */
public class ConsiaDatabaseRule extends ExternalResource {

	@Override
	protected void before() {
		ConsiaDatabaseFactory.initDb(RuntimeEnvironment.getApplication(), 0L, null);
	}

	@Override
	protected void after() {
		ConsiaDatabaseFactory factory = ConsiaDatabaseFactory.getInstance();
		factory.getDb();
		while (factory.getInstanceCount() > 0) {
			factory.release(true);
		}
	}

	public ConsiaDatabase db() {
		return ConsiaDatabaseFactory.getInstance().getDb();
	}

	/** Sets a property as the server does. */
	public void set(String name, String value) throws PersistenceException {
		db().getPropertyDao().setServerValue(name, value);
	}
}
