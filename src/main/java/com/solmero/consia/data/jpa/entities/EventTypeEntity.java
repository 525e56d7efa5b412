/*
 * Persistent lookup of an event's type and detail strings, both indexed by ORMLite, under a
 * generated id; EventEntity points at it through its eventTypeId foreign column. equals and
 * hashCode compare id, type and detail together, a null string matching only null.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "EventType")
public class EventTypeEntity {

  @Id
  @GeneratedValue
  private int id;

  @DatabaseField(index = true)
  private String type;

  @DatabaseField(index = true)
  private String detail;

  // No-args constructor required for persistence.
  public EventTypeEntity() {
  }

  public EventTypeEntity(String type, String detail) {
    this.type = type;
    this.detail = detail;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  @Override
  public String toString() {
    return "EventTypeEntity [id=" + id + ", type=" + type + ", detail=" + detail + "]";
  }

  /**
   * id takes part in the hash, so an entity whose id changes while it sits in a HashSet or as a
   * map key will no longer be found there.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((detail == null) ? 0 : detail.hashCode());
    result = prime * result + id;
    result = prime * result + ((type == null) ? 0 : type.hashCode());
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
    if (getClass() != obj.getClass()) {
      return false;
    }
    EventTypeEntity other = (EventTypeEntity) obj;
    // Null-safe comparison: a null detail equals only another null detail.
    if (detail == null) {
      if (other.detail != null) {
        return false;
      }
    } else if (!detail.equals(other.detail)) {
      return false;
    }
    if (id != other.id) {
      return false;
    }
    if (type == null) {
      if (other.type != null) {
        return false;
      }
    } else if (!type.equals(other.type)) {
      return false;
    }
    return true;
  }
}
