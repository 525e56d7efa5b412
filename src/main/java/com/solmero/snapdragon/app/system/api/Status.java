/*
 * Immutable pairing of an integer result code with a description. Only the code decides success,
 * and STATUS_OK is a shared success instance.
 */
package com.solmero.snapdragon.app.system.api;

public class Status {
  private String description;
  private int code;

  public static final int OK = 200;
  public static final int INVALID_ARGUMENT = 300;
  public static final int UNAUTHORIZED = 401;
  public static final int API_NOT_IMPLEMENTED = 404;
  public static final int INTERNAL_SERVICE_ERROR = 500;

  /**
   * Default (ok) status.
   */
  public static final Status STATUS_OK = new Status(OK, "Success");

  /**
   * The arguments are code first, then description, which is the reverse of the field declaration
   * order.
   */
  public Status(final int code, final String description) {
    this.description = description;
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  public String getDescription() {
    return this.description;
  }

  /**
   * Identifies whether the status has no errors.
   *
   * @return true if okay
   */
  public boolean isOk() {
    // Any code other than 200 is treated as a failure, including codes not listed above.
    return this.code == OK;
  }
}
