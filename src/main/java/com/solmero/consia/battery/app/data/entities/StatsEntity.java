/*
 * Maps one stat as a JPA entity, with the name as the id and the value always held as a string.
 * The typed constructors convert numbers and booleans through String.valueOf. Equality and hashing
 * look only at the name, so hash-based collections treat two stats with the same name as
 * duplicates even when their values differ.
 */
package com.solmero.consia.battery.app.data.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "Stats")
public class StatsEntity {

  @Id
  @Column(nullable = false)
  private String name;

  @Column
  private String value;

  public StatsEntity() {
  }

  public StatsEntity(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * For example, 42L is stored as "42", 2.5 as "2.5" and true as "true".
   */
  public StatsEntity(String name, long value) {
    this.name = name;
    this.value = String.valueOf(value);
  }

  public StatsEntity(String name, int value) {
    this.name = name;
    this.value = String.valueOf(value);
  }

  public StatsEntity(String name, boolean value) {
    this.name = name;
    this.value = String.valueOf(value);
  }

  public StatsEntity(String name, double value) {
    this.name = name;
    this.value = String.valueOf(value);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the name contributes to the hash: a null name gives 31, and otherwise the result is 31
    // + name.hashCode().
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Because the exact classes are compared, an instance of a subclass is never equal to a plain
    // StatsEntity.
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    StatsEntity other = (StatsEntity) obj;
    // Values are ignored, so ("a","1") equals ("a","2").
    return name == null ? other.name == null : name.equals(other.name);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("StatsEntity [name=");
    builder.append(name);
    builder.append(", value=");
    builder.append(value);
    builder.append("]");
    return builder.toString();
  }

}
