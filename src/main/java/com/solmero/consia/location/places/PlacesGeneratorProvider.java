/*
 * Guice provider creating a fresh PlacesGenerator on each get() from the field-injected TrigCalc
 * and the value 50.
 */
package com.solmero.consia.location.places;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solmero.consia.math.TrigCalc;

public class PlacesGeneratorProvider implements Provider<PlacesGenerator> {

	@Inject
	private TrigCalc trigCalc;

    public PlacesGeneratorProvider() {
    }

    @Override
	public PlacesGenerator get() {
        return new PlacesGenerator(trigCalc, 50);
    }
	
}
