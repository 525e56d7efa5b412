package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * PropertyEntity is a valued key which can be accessed via the
 * Properties collection interface.
 * 
 * PropertyEntity contains a server defined property value and a user
 * defined property value. A non-blank user defined property overrides
 * the server property.
 * 
 */
@Entity(name = "Property")
public class PropertyEntity {

  @Id
  @Column(nullable = false)
  private String name;

  /**
   * Server-supplied value. The column is named value while the accessors call it serverValue.
   */
  @Column
  private String value;

  @Column
  private String userValue;

  public PropertyEntity() {
  }

  /**
   * userValue stays null, so getValue returns this server value.
   */
  public PropertyEntity(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public PropertyEntity(String name, String serverValue, String userValue) {
    this.name = name;
    this.value = serverValue;
    this.userValue = userValue;
  }

  /**
   * Primitives are stored as text, e.g. true becomes "true" and 30L becomes "30".
   */
  public PropertyEntity(String name, boolean serverValue, String userValue) {
    this.name = name;
    this.value = String.valueOf(serverValue);
    this.userValue = userValue;
  }

  public PropertyEntity(String name, long serverValue, String userValue) {
    this.name = name;
    this.value = String.valueOf(serverValue);
    this.userValue = userValue;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getServerValue() {
    return value;
  }

  public void setServerValue(String serverValue) {
    this.value = serverValue;
  }

  public String getUserValue() {
    return userValue;
  }

  public void setUserValue(String userValue) {
    this.userValue = userValue;
  }

  /**
   * Returns the user entered value over the server value if present,
   * else just uses the server value
   * 
   * @return value
   */
  public String getValue() {
    // A whitespace-only user value counts as blank, but a non-blank one is returned untrimmed. For
    // example, userValue " 5 " wins over server "7" and comes back as " 5 ".
    return userValue != null && userValue.trim().length() != 0 ? userValue : value;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PropertyEntity:");
    builder.append("{name='").append(this.name).append('\'');
    builder.append(", serverValue='").append(this.value).append('\'');
    builder.append(", userValue='").append(this.userValue).append('\'');
    builder.append('}');
    return builder.toString();
  }
}
