/*
 * Maps one AppInfo row: a capture date, a traffic figure and an indexed userId, plus the
 * ProcessInfo rows that point back to it through their appInfoId column. The foreign collection is
 * eager, so those children are loaded with the parent. Children are added through
 * addProcessInfoEntity or by replacing the whole collection with the setter.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.solmero.consia.data.constants.AppInfoConstants;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "AppInfo")
public class AppInfoEntity implements AppInfoConstants {

  @GeneratedValue
  @Id
  private int id;

  @Column
  private long captureDate;

  @Column
  private long dataTraffic;

  @DatabaseField(index = true)
  private int userId;

  /**
   * Starts as an empty list so a new entity can take children before it is ever saved or loaded.
   */
  @ForeignCollectionField(eager = true)
  private Collection<ProcessInfoEntity> processInfoEntities =
      new ArrayList<ProcessInfoEntity>();

  public AppInfoEntity() {

  }

  public AppInfoEntity(int userId, long captureDate, long dataTraffic) {
    super();
    this.userId = userId;
    this.captureDate = captureDate;
    this.dataTraffic = dataTraffic;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public long getCaptureDate() {
    return captureDate;
  }

  public void setCaptureDate(long captureDate) {
    this.captureDate = captureDate;
  }

  public long getDataTraffic() {
    return dataTraffic;
  }

  public void setDataTraffic(long dataTraffic) {
    this.dataTraffic = dataTraffic;
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public Collection<ProcessInfoEntity> getProcessInfoEntities() {
    return processInfoEntities;
  }

  public void setProcessInfoEntities(
      Collection<ProcessInfoEntity> processInfoEntities) {
    this.processInfoEntities = processInfoEntities;
  }

  /**
   * The setter accepts null, so the list is recreated here before the add.
   */
  public void addProcessInfoEntity(ProcessInfoEntity processInfoEntity) {
    if (processInfoEntities == null) {
      processInfoEntities = new ArrayList<ProcessInfoEntity>();
    }
    processInfoEntities.add(processInfoEntity);
  }

  /**
   * The process list is left out, so this does not recurse with ProcessInfoEntity.toString, which
   * prints its parent.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AppInfoEntity [id=").append(id).append(", userId=")
        .append(userId).append(", captureDate=").append(captureDate)
        .append(", dataTraffic=").append(dataTraffic).append("]");
    return builder.toString();
  }

}
