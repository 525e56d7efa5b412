package com.solmero.consia.learning;

/**
 * Decides whether learning mode may be left, with one check per exit reason.
 */
public interface LearningModeAuthority {
  boolean canExitInitialLearningMode();

  boolean canExitBatteryLearningMode();

  /**
   * This method can be used to check whether we can exit learning mode for the specified reason
   * @param reason - a free-form string for documentation/diagnostics
   * @return true if learning mode can be exited.
   */
  boolean canExitLearningMode(final String reason);
}
