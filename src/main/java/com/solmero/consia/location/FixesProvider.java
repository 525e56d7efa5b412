package com.solmero.consia.location;

/**
 * Source of a count of location fixes; Grid extends it.
 */
public interface FixesProvider {
  /**
   * Returns the number of fixes of the underlying instance
   */
  long getNumFixes();
}
