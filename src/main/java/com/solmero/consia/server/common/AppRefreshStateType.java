package com.solmero.consia.server.common;

/**
 * NEVER is the default; FALSE means disabled after having been enabled.
 */
public enum AppRefreshStateType {
  //default state
  NEVER,
  // Disabled, but was previously enabled.
  FALSE,
  // Enabled
  TRUE

}
