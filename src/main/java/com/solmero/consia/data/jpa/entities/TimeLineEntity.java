/*
 * Maps one TimeLine row: a stay at a place from entryDate to exitDate, with a UTC offset stored
 * beside each date. A new stay starts with zero length, and its exit can then be set later, as
 * JpaTimeLineDao.updateExitTimeRaw does in the database. The place is a foreign key in the placeId
 * column and is refreshed on load.
 */
package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.data.constants.TimeLineConstants;
import com.solmero.consia.data.housekeep.HouseKeepingDate;
import com.solmero.consia.location.Place;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity(name = "TimeLine")
public class TimeLineEntity implements TimeLineConstants {

  @Column
  private long entryDate;
  @Column
  private int  entryDateTz;

  @GeneratedValue
  @Id
  private int  id;

  /**
   * The HouseKeepingDate mark is on exitDate, not entryDate.
   */
  @HouseKeepingDate
  @Column
  private long exitDate;
  @Column
  private int  exitDateTz;

  @DatabaseField(columnName = "placeId", foreign = true, foreignAutoRefresh = true)
  private PlaceEntity place;

  public TimeLineEntity() {}

  /**
   * The place's id, name and fix count are copied into a new PlaceEntity. The exit is set equal to
   * the entry, so entry 1000 with offset 60 also gives exit 1000 with offset 60.
   */
  public TimeLineEntity(Place place, long entryDate, int entryDateTz) {
    setPlace(
        new PlaceEntity(place.getId(), place.getName(),
            place.getNumFixes()));
    this.entryDate = entryDate;
    this.entryDateTz = entryDateTz;
    this.exitDate = entryDate;
    this.exitDateTz = entryDateTz;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public PlaceEntity getPlace() {
    return place;
  }

  public void setPlace(PlaceEntity place) {
    this.place = place;
  }

  public long getEntryDate() {
    return entryDate;
  }

  public void setEntryDate(long entryDate) {
    this.entryDate = entryDate;
  }

  public long getExitDate() {
    return exitDate;
  }

  public void setExitDate(long exitDate) {
    this.exitDate = exitDate;
  }

  public int getEntryDateTz() {
    return entryDateTz;
  }

  public void setEntryDateTz(int entryDateTz) {
    this.entryDateTz = entryDateTz;
  }

  public int getExitDateTz() {
    return exitDateTz;
  }

  public void setExitDateTz(int exitDateTz) {
    this.exitDateTz = exitDateTz;
  }

  /**
   * Dates are formatted with Date.toString in the JVM's default time zone. The stored offsets are
   * printed on their own and not applied.
   */
  @Override
  public String toString() {
    return "TimeLineEntity [id=" + id + ", place=" + place
        + ", entryDate=" + new Date(entryDate).toString()
        + ", entryDateTz=" + entryDateTz + ", exitDate="
        + new Date(exitDate).toString() + ", exitDateTz=" + exitDateTz
        + "]";
  }

}
