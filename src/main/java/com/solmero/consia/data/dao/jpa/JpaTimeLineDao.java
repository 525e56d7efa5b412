/*
 * Reads and writes TimeLine rows through an ORMLite DAO base, and turns each SQLException into a
 * PersistenceException that keeps the cause. Simple lookups use the generated query methods. The
 * raw-SQL methods build a query string and read rows as Object arrays, typed by a DataType array
 * in column order, then copy each slot into a TimeLineEntity by index. Entities built from raw
 * rows get a partial PlaceEntity with an id and, where the query joins Place, a name; its fix
 * count is 0. Exit times and place ids are changed with raw UPDATE statements that return the
 * number of rows touched.
 */
package com.solmero.consia.data.dao.jpa;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.TimeLineDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.TimeLineEntity;
import com.solmero.consia.location.Place;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JpaTimeLineDao extends SPBaseDao<TimeLineEntity, Integer> implements
    TimeLineDao {

  public JpaTimeLineDao(ConnectionSource connectionSource,
      ConsiaDatabase consiaDatabase) throws SQLException {
    super(connectionSource, TimeLineEntity.class, consiaDatabase);
  }

  /**
   * The delete builder is prepared with no where clause, so every TimeLine row is removed.
   */
  @Override
  public void delete() throws PersistenceException {
    try {
      delete(deleteBuilder().prepare());
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    }
  }



  @Override
  public void insert(TimeLineEntity timeLine) throws PersistenceException {
    try {
      create(timeLine);
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  /**
   * Returns what queryForId yields, which is null rather than an exception when no row has that
   * id.
   */
  @Override
  public TimeLineEntity get(int id) throws PersistenceException {
    try {
      return queryForId(id);
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  /**
   * Reads one row by id. The place holds only the stored placeId, with an empty name and 0 fixes,
   * and the result is null when no row matches. Each field is read by index and cast to the boxed
   * type its DataType produces, so the six DataType entries must stay in the same order as the
   * selected columns.
   */
  @Override
  public TimeLineEntity getRaw(int id) throws PersistenceException {
    String q = "SELECT ";
    q += "id";
    q += ", ";
    q += "placeId";
    q += ", ";
    q += "entryDate";
    q += ", ";
    q += "exitDate";
    q += ", ";
    q += "entryDateTz";
    q += ", ";
    q += "exitDateTz";
    q += " FROM ";
    q += "TimeLine";
    q += " WHERE ";
    q += "id";
    // The id is written inside single quotes, e.g. id 7 gives WHERE id = '7'.
    q += " = '";
    q += id;
    q += "'";
    GenericRawResults<Object[]> rawResults = null;
    TimeLineEntity result = null;
    try {
      rawResults = queryRaw(q, new DataType[] {DataType.INTEGER, DataType.LONG, DataType.LONG,
          DataType.LONG, DataType.INTEGER, DataType.INTEGER});
      List<Object[]> lstResults = rawResults.getResults();
      if (lstResults != null && lstResults.size() > 0) {
        Object[] fields = lstResults.get(0);
        result = new TimeLineEntity();
        result.setId(((Integer) fields[0]).intValue());
        result.setPlace(new PlaceEntity(((Long)fields[1]).longValue(), "", 0L));
        result.setEntryDate(((Long)fields[2]).longValue());
        result.setExitDate(((Long)fields[3]).longValue());
        result.setEntryDateTz(((Integer)fields[4]).intValue());
        result.setExitDateTz(((Integer)fields[5]).intValue());
      }
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    } finally {
      // Closing in finally releases the results on both the normal and the exception path. A
      // failure while closing is ignored, so it cannot replace the returned value or the exception
      // already thrown.
      if (rawResults != null) {
        try {
          rawResults.close();
        } catch (Exception e) {

        }
      }
    }
    return result;
  }


  /*
   * Returns the time line for the given date
   */
  @Override
  public TimeLineEntity getTimeLineForDate(long dateInMillis)
      throws PersistenceException {
    // Both bounds are inclusive, so a stored stay with entryDate 500 and exitDate 1000 matches
    // 500, 1000 or anything between. With no ORDER BY, only the id of the first row returned is
    // used. The full entity, with its place refreshed, is then loaded through queryForId.
    TimeLineEntity timeLine = null;
    StringBuilder query = new StringBuilder();
    query.append("SELECT ").append("id").append(" FROM ")
        .append("TimeLine").append(" WHERE ").append("entryDate")
        .append(" <= ").append(dateInMillis).append(" AND ")
        .append("exitDate").append(" >= ").append(dateInMillis);
    GenericRawResults<Object[]> rawResults = null;
    try {
      rawResults = queryRaw(query.toString(), new DataType[] {DataType.INTEGER});
      List<Object[]> lstResults = rawResults.getResults();
      if (lstResults != null && lstResults.size() > 0) {
        Object[] resultArray = lstResults.get(0);
        int timeLineId = ((Integer) resultArray[0]).intValue();
        timeLine = queryForId(timeLineId);
      }
      rawResults.close();
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    }
    // return a time line with unknown place
    if (timeLine == null) {
      // With no match the method does not return null. It builds an unsaved entity at the unknown
      // place, with entry and exit dates and offsets of 0 and an id of 0.
      timeLine =
          new TimeLineEntity(new PlaceEntity(Place.UNKNOWN.getId(), Place.UNKNOWN.getName(), Place.UNKNOWN.getNumFixes()), 0, 0);
    }
    return timeLine;
  }

  /**
   * Builds one entity per joined TimeLine and Place row, so a stay whose placeId has no Place row
   * is left out. An empty table gives an empty list, not null.
   */
  @Override
  public Collection<TimeLineEntity> getTimeLine()
      throws PersistenceException {
    Collection<TimeLineEntity> timeLineEntities =
        new ArrayList<TimeLineEntity>();
    StringBuilder query =
        new StringBuilder(
            "select tl.id as timelineId, tl.entryDate, tl.exitDate, tl.entryDateTz, tl.exitDateTz, pl.name, pl.id from Timeline tl, Place pl where tl.placeid = pl.id;");
    GenericRawResults<Object[]> rawResults = null;
    try {
      rawResults =
          queryRaw(query.toString(), new DataType[] {DataType.INTEGER,
              DataType.LONG, DataType.LONG, DataType.INTEGER,
              DataType.INTEGER, DataType.STRING, DataType.INTEGER});
      List<Object[]> lstResults = rawResults.getResults();
      if (lstResults != null && lstResults.size() > 0) {
        TimeLineEntity timeLineEntity = null;
        int timeLineId = 0;
        long entryDate = 0;
        long exitDate = 0;
        int entryDateTz = 0;
        int exitDateTz = 0;
        String placeName = null;
        int placeId = 0;
        for (Object[] resultArray : lstResults) {
          timeLineId = ((Integer) resultArray[0]).intValue();
          entryDate = ((Long) resultArray[1]).longValue();
          exitDate = ((Long) resultArray[2]).longValue();
          entryDateTz = ((Integer) resultArray[3]).intValue();
          exitDateTz = ((Integer) resultArray[4]).intValue();
          placeName = ((String) resultArray[5]);
          placeId = ((Integer) resultArray[6]).intValue();
          // The constructor copies the entry date and offset into the exit fields, so the stored
          // exit values must be set after it. The place gets the joined id and name with 0 fixes.
          timeLineEntity =
              new TimeLineEntity(new PlaceEntity(placeId, placeName, 0L), entryDate, entryDateTz);
          timeLineEntity.setId(timeLineId);
          timeLineEntity.setExitDate(exitDate);
          timeLineEntity.setExitDateTz(exitDateTz);
          timeLineEntities.add(timeLineEntity);
        }
      }
      rawResults.close();
    } catch (SQLException e) {
      throw new PersistenceException("Exception encountered getCustom Timelines", e);
    }
    return timeLineEntities;
  }

  /**
   * placeId is bound as the query parameter. Each result's place id comes from
   * Long.parseLong(placeId), not from the row, so once any row is returned a value that is not a
   * decimal long throws an unwrapped NumberFormatException.
   */
  @Override
  public Collection<TimeLineEntity> getTimeLinesForPlace(String placeId) throws PersistenceException {
    Collection<TimeLineEntity> timeLineEntities = new ArrayList<TimeLineEntity>();
    StringBuilder query = new StringBuilder("select tl.id as timelineId, tl.entryDate, tl.exitDate, tl.entryDateTz, tl.exitDateTz, pl.name, pl.id from Timeline tl, Place pl where tl.placeid = pl.id and tl.placeid = ?;");
    GenericRawResults<Object[]> rawResults = null;
    try {
      rawResults =
          queryRaw(query.toString(), new DataType[] {DataType.INTEGER,
              DataType.LONG, DataType.LONG, DataType.INTEGER,
              DataType.INTEGER, DataType.STRING}, String.valueOf(placeId));
      List<Object[]> lstResults = rawResults.getResults();
      if (lstResults != null && lstResults.size() > 0) {
        TimeLineEntity timeLineEntity = null;
        int timeLineId = 0;
        long entryDate = 0;
        long exitDate = 0;
        int entryDateTz = 0;
        int exitDateTz = 0;
        String placeName = null;
        long placeIdLong = 0;
        for (Object[] resultArray : lstResults) {
          timeLineId = ((Integer) resultArray[0]).intValue();
          entryDate = ((Long) resultArray[1]).longValue();
          exitDate = ((Long) resultArray[2]).longValue();
          entryDateTz = ((Integer) resultArray[3]).intValue();
          exitDateTz = ((Integer) resultArray[4]).intValue();
          placeName = ((String) resultArray[5]);
          placeIdLong = Long.parseLong(placeId);
          timeLineEntity =
              new TimeLineEntity(new PlaceEntity(placeIdLong,
                  placeName, 0L),
                  entryDate, entryDateTz);
          timeLineEntity.setId(timeLineId);
          timeLineEntity.setExitDate(exitDate);
          timeLineEntity.setExitDateTz(exitDateTz);
          timeLineEntities.add(timeLineEntity);
        }
      }
      rawResults.close();
    } catch (SQLException e) {
      throw new PersistenceException("JpaTimeLineDao: Exception encountered getTimeLinesForPlace. ", e);
    }
    return timeLineEntities;
  }

  /**
   * Sets exitDate and exitDateTz on one row and returns the updated-row count, which is 0 when no
   * row has that id.
   */
  @Override
  public int updateExitTimeRaw(int id, long time, int timezoneOffset)
      throws PersistenceException {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("update ").append("TimeLine").append(" set ")
        .append("exitDate").append("=").append(time).append(", ")
        .append("exitDateTz").append("=").append(timezoneOffset).append(" where ")
        .append("id").append("=").append(id);
    try {
      return updateRaw(stringBuilder.toString());
    } catch (SQLException e) {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  /**
   * Runs one update per old place id and sums the counts: old ids 3 and 4 with 2 and 1 rows give
   * 3. With no old ids it returns 0. If one update fails, the ones before it are not undone by
   * this method.
   */
  @Override
  public int replaceTimeLinesPlaceId(long newPlaceId, long... oldPlaceIds) throws PersistenceException {
    try {
      String query = "update TimeLine set placeId = " + newPlaceId + " where placeId = ?";
      int updatedRows = 0;
      for (long l : oldPlaceIds) {
        updatedRows += updateRaw(query, "" + l);
      }
      return updatedRows;
    } catch (SQLException e) {
      throw new PersistenceException("Exception encountered replacing time lines place ID", e);
    }
  }
}
