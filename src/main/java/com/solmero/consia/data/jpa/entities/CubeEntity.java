/*
 * Maps one Cube row that ties a DOW value and a required POD to a place; both are foreign keys
 * that are refreshed on load. The public constructor stamps the creation time and its UTC offset
 * when an instance is built. The protected copy constructor keeps an existing row's id and
 * timestamps. CubeLogEntity rows reference cubes through their cubeId column.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.CubeConstants;
import com.solmero.consia.data.housekeep.HouseKeepingDate;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name="Cube")
public class CubeEntity implements CubeConstants {

  @Column
  private int DOW;

  @GeneratedValue
  @Id
  private int id;

  @HouseKeepingDate
  @Column
  private long creationDate;

  @Column
  private int creationDateTz;

  /**
   * canBeNull false declares the PODID column NOT NULL in a table ORMLite creates, so a cube with
   * a null POD cannot be stored there.
   */
  @DatabaseField(canBeNull = false, columnName = "PODID", foreign = true, foreignAutoRefresh = true)
  private PODEntity POD;

  @DatabaseField(columnName = "placeId", foreign = true, foreignAutoRefresh = true)
  private PlaceEntity place;

  public CubeEntity() {}

  /**
   * creationDate is the current epoch time in milliseconds, and creationDateTz is whatever
   * DateUtil.offsetFromUTC returns for a default Calendar.
   */
  public CubeEntity(final int DOW, final PODEntity POD,
      final PlaceEntity place) {
    this.DOW = DOW;
    this.POD = POD;
    this.creationDate = System.currentTimeMillis();
    this.creationDateTz = DateUtil.offsetFromUTC(Calendar.getInstance());
    setPlace(place);
  }

  /**
   * The copy shares the POD and place objects with the source rather than cloning them, and keeps
   * the id, so it refers to the same row.
   */
  protected CubeEntity(CubeEntity other) {
    this.id = other.id;
    this.POD = other.POD;
    this.DOW = other.DOW;
    setPlace(other.place);
    this.creationDate = other.creationDate;
    this.creationDateTz = other.creationDateTz;
  }

  public int getId() {
    return id;
  }

  public void setId(int myId) {
    this.id = myId;
  }

  public PODEntity getPOD() {
    return POD;
  }

  public void setPOD(PODEntity POD) {
    this.POD = POD;
  }

  public PlaceEntity getPlace() {
    return place;
  }

  public void setPlace(PlaceEntity place) {
    this.place = place;
  }

  public int getDOW() {
    return DOW;
  }

  public void setDOW(int DOW) {
    this.DOW = DOW;
  }

  public long getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
  }

  public int getCreationDateTz() {
    return creationDateTz;
  }

  public void setCreationDateTz(int creationDateTz) {
    this.creationDateTz = creationDateTz;
  }

  @Override
  public String toString() {
    return "CubeEntity [id=" + id + ", POD=" + POD + ", DOW=" + DOW
        + ", place=" + place + ", creationDate=" + creationDate
        + ", creationDateTz=" + creationDateTz + "]";
  }

}
