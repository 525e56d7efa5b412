/*
 * Maps one CubeLog row: a named long value recorded for a required cube, with an int capture time
 * and a week number. The cube is a foreign key in the cubeId column and is refreshed when the log
 * row is read.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.CubeLogConstants;
import com.solmero.consia.data.housekeep.HouseKeepingDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "CubeLog")
public class CubeLogEntity implements CubeLogConstants {

  /**
   * An int holds at most 2147483647, so a current epoch time in milliseconds does not fit here.
   */
  @HouseKeepingDate
  @Column
  private int captureTime;

  @DatabaseField(columnName = "cubeId", canBeNull = false, foreign = true, foreignAutoRefresh = true)
  private CubeEntity cube;

  @GeneratedValue
  @Id
  private int id;

  @Column
  private String name;

  @Column
  private int weekNum;

  @Column
  private long value;

  public CubeLogEntity() {}

  public CubeLogEntity(final CubeEntity cube, final int captureTime,
      final int weekNum, final String name, final long value) {
    this.cube = cube;
    this.captureTime = captureTime;
    this.weekNum = weekNum;
    this.name = name;
    this.value = value;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public CubeEntity getCube() {
    return cube;
  }

  public void setCube(CubeEntity cube) {
    this.cube = cube;
  }

  public int getCaptureTime() {
    return captureTime;
  }

  public void setCaptureTime(int captureTime) {
    this.captureTime = captureTime;
  }

  public int getWeekNum() {
    return weekNum;
  }

  public void setWeekNum(int weekNum) {
    this.weekNum = weekNum;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getValue() {
    return value;
  }

  public void setValue(long value) {
    this.value = value;
  }

  /**
   * The cube is printed through its own toString, which also prints its POD and place.
   */
  @Override
  public String toString() {
    return "CubeLogEntity [id=" + id + ", cube=" + cube + ", captureTime="
        + captureTime + ", weekNum=" + weekNum + ", name=" + name + ", value="
        + value + "]";
  }

}
