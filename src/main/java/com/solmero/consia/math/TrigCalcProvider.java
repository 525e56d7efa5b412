/*
 * Guice Provider that builds a TrigCalc in metres using the Haversine function on first get and
 * returns that cached instance on later calls to the same provider.
 */
package com.solmero.consia.math;

import com.google.inject.Provider;
import com.solmero.consia.location.DistanceUnit;

public class TrigCalcProvider implements Provider<TrigCalc> {

	/**
	 * Each method widens its float argument to double, calls java.lang.Math and casts the result
	 * back, so TrigCalc's trig runs at float precision.
	 */
	private static final NativeMath NATIVE_MATH = new NativeMath() {

		@Override
		public float ceil(float value) {
			return (float) Math.ceil(value);
		}

		@Override
		public float cos(float angle) {
			return (float) Math.cos(angle);
		}

		@Override
		public float floor(float value) {
			return (float) Math.floor(value);
		}

		@Override
		public float sin(float angle) {
			return (float) Math.sin(angle);
		}

		@Override
		public float sqrt(float value) {
			return (float) Math.sqrt(value);
		}

	};

	private TrigCalc trigCalc;

	@Override
	public TrigCalc get() {
		if (trigCalc == null) {
			trigCalc = TrigCalc.create(NATIVE_MATH, DistanceUnit.Metre, TrigCalc.DistanceFunction.Haversine);
		}
		return trigCalc;
	}

}
