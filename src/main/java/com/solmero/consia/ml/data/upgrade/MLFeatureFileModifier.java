/*
 * Runs the machine-learning feature file upgrade steps for a stored version, using the given
 * context and database.
 */
package com.solmero.consia.ml.data.upgrade;

import android.content.Context;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.exception.PersistenceException;

import java.io.IOException;

public interface MLFeatureFileModifier {
	public void onUpgrade(Context ctx, ConsiaDatabase db, long oldVersion)
			throws PersistenceException, IOException;
}
