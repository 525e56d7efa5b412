/*
 * Maps one Stats row, a name and value pair keyed by name, with each value stored as a string.
 */
package com.solmero.consia.data.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "Stats")
public class StatsEntity {

  @Column(nullable = false)
  @Id
  private String name;

  @Column
  private String value;

  public StatsEntity() {
    super();
  }

  public StatsEntity(String name, String value) {
    super();
    this.name = name;
    this.value = value;
  }

  /**
   * The typed overloads convert with String.valueOf: 5L gives "5", true gives "true" and 1.5 gives
   * "1.5". Reading a typed value back means parsing this text.
   */
  public StatsEntity(String name, long value) {
    super();
    this.name = name;
    this.value = String.valueOf(value);
  }

  public StatsEntity(String name, int value) {
    super();
    this.name = name;
    this.value = String.valueOf(value);
  }

  public StatsEntity(String name, boolean value) {
    super();
    this.name = name;
    this.value = String.valueOf(value);
  }

  public StatsEntity(String name, double value) {
    super();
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

  /**
   * Uses only name, to match equals: a null name gives 31, otherwise the result is 31 plus the
   * name's hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result =
        prime * result
            + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  /**
   * Two stats with the same name but different values are equal, so a HashSet keeps only the first
   * one added. Comparing getClass means a subclass instance never equals a plain StatsEntity.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    StatsEntity other = (StatsEntity) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("StatsEntity [name=").append(name)
        .append(", value=").append(value).append("]");
    return builder.toString();
  }


}
