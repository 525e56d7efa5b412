package com.solmero.consia.server.common;

/**
 * Define the more specific event's type
 * 
 */
public enum EventType {

  /**
   * Declaration order fixes each constant's ordinal(), so reordering changes any ordinal-based
   * value.
   */
  URL, HOST, APP, CALL, SMS, PROC;
}
