/*
 * Float math primitives that TrigCalc calls through, so callers choose the implementation.
 */
package com.solmero.consia.math;

public interface NativeMath {

	public float sqrt(float value);

	public float cos(float angle);

	public float sin(float angle);

	public float ceil(float value);

	public float floor(float value);

}
