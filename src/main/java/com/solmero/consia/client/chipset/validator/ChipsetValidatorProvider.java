/*
 * Builds a ChipsetValidator whose validate call reads the VALID_CHIPSET boolean from the
 * database's key-value store on every call.
 */
package com.solmero.consia.client.chipset.validator;

import com.google.inject.Provider;
import com.solmero.consia.app.common.chipset.validator.ChipsetValidator;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.LoggerFactory;

/**
 * Provides a {@link ChipsetValidator} based on data from the ConsiaDatabase
 * 
 */
public class ChipsetValidatorProvider implements Provider<ChipsetValidator> {
	
	@Override
	public ChipsetValidator get() {
		
		final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		
		try {
			return new ChipsetValidator() {
				
				@Override
				public boolean validate() {
					// Stays false when the lookup throws a PersistenceException, so a failed read
					// counts as an invalid chipset.
					boolean b = false;
					
					try {
						b = db.getKeyValueDao().getBooleanValue("VALID_CHIPSET");
					} catch (PersistenceException e) {
						LoggerFactory.getLogger().e("ChipsetValidatorProvider: failed to get VALID_CHIPSET stat", e);
					}
					
					return b;
				}
			};
		} finally {
			// The null check covers a factory that returns no database.
			if (db != null) {
				db.release();
			}
		}

	}
}
