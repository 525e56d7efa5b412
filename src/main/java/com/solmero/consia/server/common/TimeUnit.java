package com.solmero.consia.server.common;

/**
 * Define the data aggregation periods
 * 
 */
public enum TimeUnit {
  /**
   * Declared shortest period to longest. Shares its simple name with
   * java.util.concurrent.TimeUnit, so import the intended one explicitly.
   */
  HOUR, DAY, WEEK, MONTH, YEAR;
}
