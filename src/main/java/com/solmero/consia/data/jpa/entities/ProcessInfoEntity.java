/*
 * Maps one ProcessInfo row: a process id, package name, CPU time, start and capture dates and an
 * importance label, set through the full constructor or the setters. Each row belongs to an
 * AppInfoEntity through the indexed appInfoId column. That column is also the link the parent's
 * eager foreign collection follows to load its children.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.ProcessInfoConstants;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "ProcessInfo")
public class ProcessInfoEntity implements ProcessInfoConstants {

  @Column
  private long captureDate;

  /**
   * The parent is refreshed when this row is read. The index serves lookups by appInfoId, such as
   * the parent's collection load.
   */
  @DatabaseField(columnName = "appInfoId", foreign = true, foreignAutoRefresh = true, index = true)
  private AppInfoEntity appInfoEntity;

  @Column
  private long cpuTime;

  @GeneratedValue
  @Id
  private int id;

  /**
   * Stored as free text, with no check against a fixed set of values.
   */
  @Column
  private String importance;

  @Column
  private String packageName;

  @Column
  private int pid;

  @Column
  private long startDate;

  public ProcessInfoEntity() {
    super();
  }

  /**
   * No id is taken here; it stays 0 until the database generates one on insert.
   */
  public ProcessInfoEntity(int pid, String packageName, long captureDate,
      long cpuTime, long startDate, String importance,
      AppInfoEntity appInfoEntity) {
    super();
    this.pid = pid;
    this.packageName = packageName;
    this.captureDate = captureDate;
    this.cpuTime = cpuTime;
    this.startDate = startDate;
    this.importance = importance;
    this.appInfoEntity = appInfoEntity;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public long getCaptureDate() {
    return captureDate;
  }

  public void setCaptureDate(long captureDate) {
    this.captureDate = captureDate;
  }

  public long getCpuTime() {
    return cpuTime;
  }

  public void setCpuTime(long cpuTime) {
    this.cpuTime = cpuTime;
  }

  public long getStartDate() {
    return startDate;
  }

  public void setStartDate(long startDate) {
    this.startDate = startDate;
  }

  public AppInfoEntity getAppInfoEntity() {
    return appInfoEntity;
  }

  public void setAppInfoEntity(AppInfoEntity appInfoEntity) {
    this.appInfoEntity = appInfoEntity;
  }

  public String getImportance() {
    return importance;
  }

  public void setImportance(String importance) {
    this.importance = importance;
  }

  /**
   * The parent is printed with AppInfoEntity.toString, which omits its process list, so the output
   * does not loop.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ProcessInfoEntity [id=").append(id).append(", pid=")
        .append(pid).append(", packageName=").append(packageName)
        .append(", captureDate=").append(captureDate).append(", cpuTime=")
        .append(cpuTime).append(", startDate=").append(startDate)
        .append(", importance=").append(importance)
        .append(", appInfoEntity=").append(appInfoEntity).append("]");
    return builder.toString();
  }

}
