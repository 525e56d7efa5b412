package com.solmero.consia.data.jpa.entities;

import com.j256.ormlite.field.DatabaseField;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "Grid")
public class GridEntity implements Grid {

  /**
   * The id is assigned by the caller, not generated. It is the grid hash, and equals and hashCode
   * rely on it alone.
   */
  @Column(nullable = false)
  @Id
  private long id;

  /**
   * Accuracy and visit statistics start at -1 rather than 0, so a grid whose statistics were never
   * set can be told apart from one with a real zero.
   */
  @Column
  private int minAccuracy = -1;

  @Column
  private int maxAccuracy = -1;

  @Column
  private int avgAccuracy = -1;

  @Column(nullable = false)
  private long numFixes;

  @Column
  private long lastFixDate;

  @Column
  private int lastFixDateTz;

  @Column(nullable = false)
  private int wifi;

  @Column
  private long firstVisitDate;

  @Column
  private int firstVisitDateTz;

  @Column
  private long mostRecentVisitDate;

  @Column
  private int mostRecentVisitDateTz;

  @Column
  private float meanVisitTime = -1;

  @Column
  private long totalVisitTime = -1;

  @Column
  private long numberOfVisits = -1;

  @Column
  private float stdDevVisitTime = -1;

  @Column
  private long longestVisit = -1;

  @Column
  private long longestVisitDate = -1;

  /**
   * Has no column annotation, so bounds are not meant to be stored. A grid read back from the
   * database starts with an empty list.
   */
  private Collection<LatLng> bounds = Collections.emptyList();

  /**
   * foreignAutoRefresh is not set, so the place of a loaded grid carries only its id until it is
   * refreshed.
   */
  @DatabaseField(foreign = true, columnName = "placeId")
  private PlaceEntity place;

  // No-args constructor required for persistence.
  public GridEntity() {
  }

  public GridEntity(long gridId, long numberOfFixes) {
    this.id = gridId;
    this.numFixes = numberOfFixes;
  }

  @Override
  public long getId() {
    return this.id;
  }

  public void setId(long id) {
    this.id = id;
  }

  @Override
  public Collection<LatLng> getBounds() {
    // Callers get a read-only view, so bounds can change only through setBounds.
    return Collections.unmodifiableCollection(this.bounds);
  }

  /**
   * Get the number of fixes used to produce this grid.
   * 
   * @return The number of fixes used to produce this grid.
   */
  @Override
  public long getNumFixes() {
    return numFixes;
  }

  public void setNumFixes(long numFixes) {
    this.numFixes = numFixes;
  }

  /**
   * Get the latest fix time.
   * 
   * @return The most recent fix time for this grid.
   */
  public long getLastFixDate() {
    return lastFixDate;
  }

  public void setLastFixDate(long lastFixDate) {
    this.lastFixDate = lastFixDate;
  }

  public int getLastFixDateTz() {
    return lastFixDateTz;
  }

  public void setLastFixDateTz(int lastFixDateTz) {
    this.lastFixDateTz = lastFixDateTz;
  }

  /**
   * Get total amount of fixes that have valid wifi data associated them.
   * 
   * @return The total number of valid wifi scans that have been performed in this period.
   */
  @Override
  public int getWifi() {
    return wifi;
  }

  public void setWifi(int wifi) {
    this.wifi = wifi;
  }

  /**
   * A null or empty argument is ignored and the previous bounds are kept, so this method cannot
   * clear them. A non-empty argument is copied, so later changes to the caller's collection have
   * no effect here.
   */
  public void setBounds(Collection<LatLng> bounds) {
    if ((bounds != null) && (bounds.size() > 0)) {
      this.bounds = new ArrayList<LatLng>(bounds);
    }
  }

  /**
   * Equality of grids is based only on their grid hash.
   * 
   * @param o The second grid to test.
   * @return True if both grids belong to the same grid value.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }

    GridEntity that = (GridEntity) o;

    if (id != that.id) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the high 32 bits into the low 32 bits. For example, id 0x100000002 gives 0x100000003,
    // which becomes 3 after the int cast.
    return (int) (id ^ (id >>> 32));
  }

  /**
   * Override the to string method to provide more useful information for the grid entity.
   * 
   * @return More useful information for the grid entity.
   */
  @Override
  public String toString() {
    return "GridEntity [id=" + id + ", numFixes=" + numFixes + ", lastFixDate=" + lastFixDate + ", lastFixDateTz=" + lastFixDateTz + ", wifi=" + wifi + ", firstVisitDate="
        + firstVisitDate + ", firstVisitDateTz=" + firstVisitDateTz + ", mostRecentVisitDate=" + mostRecentVisitDate + ", mostRecentVisitDateTz=" + mostRecentVisitDateTz
        + ", minAccuracy=" + minAccuracy + ", maxAccuracy=" + maxAccuracy + ", avgAccuracy=" + avgAccuracy + ", place=" + place + "]";
  }

  public long getFirstVisitDate() {
    return firstVisitDate;
  }

  public void setFirstVisitDate(long firstVisitDate) {
    this.firstVisitDate = firstVisitDate;
  }

  public int getFirstVisitDateTz() {
    return firstVisitDateTz;
  }

  public void setFirstVisitDateTz(int firstVisitDateTz) {
    this.firstVisitDateTz = firstVisitDateTz;
  }

  public long getMostRecentVisitDate() {
    return mostRecentVisitDate;
  }

  public void setMostRecentVisitDate(long mostRecentVisitDate) {
    this.mostRecentVisitDate = mostRecentVisitDate;
  }

  public int getMostRecentVisitDateTz() {
    return mostRecentVisitDateTz;
  }

  public void setMostRecentVisitDateTz(int mostRecentVisitDateTz) {
    this.mostRecentVisitDateTz = mostRecentVisitDateTz;
  }

  public int getMinAccuracy() {
    return minAccuracy;
  }

  public void setMinAccuracy(int minAccuracy) {
    this.minAccuracy = minAccuracy;
  }

  public int getMaxAccuracy() {
    return maxAccuracy;
  }

  public void setMaxAccuracy(int maxAccuracy) {
    this.maxAccuracy = maxAccuracy;
  }

  @Override
  public int getAvgAccuracy() {
    return avgAccuracy;
  }

  public void setAvgAccuracy(int avgAccuracy) {
    this.avgAccuracy = avgAccuracy;
  }

  /**
   * Get the mean time spent in this grid.
   * 
   * @return The mean time spent in this grid.
   */
  @Override
  public float getMeanVisitTime() {
    return meanVisitTime;
  }

  public void setMeanVisitTime(float meanVisitTime) {
    this.meanVisitTime = meanVisitTime;
  }

  /**
   * Get the total amount of time spent in this grid.
   * 
   * @return The total amount of time spent in this grid.
   */
  public long getTotalVisitTime() {
    return totalVisitTime;
  }

  public void setTotalVisitTime(long totalVisitTime) {
    this.totalVisitTime = totalVisitTime;
  }

  /**
   * Get the total number of visits to this grid.
   * 
   * @return The total number of visits to this grid.
   */
  @Override
  public long getNumberOfVisits() {
    return numberOfVisits;
  }

  public void setNumberOfVisits(long numberOfVisits) {
    this.numberOfVisits = numberOfVisits;
  }

  /**
   * Get the standard deviation of the time spent per visit.
   * 
   * @return The standard deviation of the time spent per visit.
   */
  @Override
  public float getStdDevVisitTime() {
    return stdDevVisitTime;
  }

  public void setStdDevVisitTime(float stdDevVisitTime) {
    this.stdDevVisitTime = stdDevVisitTime;
  }

  /**
   * Get the amount of time for the longest visit to this grid.
   * 
   * @return The amount of time for the longest visit to this grid.
   */
  @Override
  public long getLongestVisit() {
    return longestVisit;
  }

  public void setLongestVisit(long longestVisit) {
    this.longestVisit = longestVisit;
  }

  public long getLongestVisitDate() {
    return longestVisitDate;
  }

  public void setLongestVisitDate(long longestVisitDate) {
    this.longestVisitDate = longestVisitDate;
  }

  public void setPlace(PlaceEntity place) {
    this.place = place;
  }
}
