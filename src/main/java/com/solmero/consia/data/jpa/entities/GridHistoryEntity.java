/*
 * One fix record for a grid: the grid id, when the record was created, the provider and source
 * strings, the fix age and accuracy, under a database identity key. gridId is a plain long column
 * rather than an ORMLite foreign field, so loading a record never loads a grid. The constructor
 * takes every value except id, which the database assigns on insert.
 */
package com.solmero.consia.data.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity(name = "GridHistory")
public class GridHistoryEntity {

  /**
   * IDENTITY generation leaves assigning the key to the database; the field holds Java's default 0
   * until then.
   */
  @Column(nullable = false)
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private int id;

  @Column
  private long gridId;

  @Column
  private long creationDate;

  @Column
  private String provider;

  @Column
  private long age;

  @Column
  private float accuracy;

  @Column
  private String fixFrom;

  // No-args constructor required for persistence.
  public GridHistoryEntity() {
  }

  /**
   * id is not set here; it stays 0 until the record is saved.
   */
  public GridHistoryEntity(long gridId, long creationDate, String provider, long age, float accuracy, String fixFrom) {
    this.gridId = gridId;
    this.creationDate = creationDate;
    this.provider = provider;
    this.age = age;
    this.accuracy = accuracy;
    this.fixFrom = fixFrom;
  }

  public long getGridId() {
    return gridId;
  }

  public void setGridId(long gridId) {
    this.gridId = gridId;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public long getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public long getAge() {
    return age;
  }

  public void setAge(long age) {
    this.age = age;
  }

  public float getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(float accuracy) {
    this.accuracy = accuracy;
  }

  public String getFixFrom() {
    return fixFrom;
  }

  public void setFixFrom(String fixFrom) {
    this.fixFrom = fixFrom;
  }

  @Override
  public String toString() {
    // creationDate is printed under the label date, and provider and fixFrom are quoted so empty
    // or null values stand out.
    final StringBuilder sb = new StringBuilder();
    sb.append("GridHistoryEntity");
    sb.append("{id=").append(id);
    sb.append(", gridId=").append(gridId);
    sb.append(", date=").append(creationDate);
    sb.append(", provider='").append(provider).append('\'');
    sb.append(", age=").append(age);
    sb.append(", accuracy=").append(accuracy);
    sb.append(", fixFrom='").append(fixFrom).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
