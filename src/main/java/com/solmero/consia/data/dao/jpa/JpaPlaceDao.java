package com.solmero.consia.data.dao.jpa;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.cache.DaoCacheBuilder;
import com.solmero.consia.data.dao.PlaceDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.geometry.ConvexHull;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class JpaPlaceDao implements PlaceDao {
  /**
   * Returns one row per grid of the place that owns grid ?, and never the place with id -1. The
   * column order must match the DataType array in getByGridIdRaw.
   */
  private static final String GET_PLACE_BY_ID_SQL = "SELECT "
      + "  place.id AS place_id, "
      + "  place.name, "
      + "  place.numfixes AS place_numfixes, "
      + "  grid.id AS grid_id, "
      + "  grid.numfixes AS grid_numfixes "
      + "FROM "
      + "  place INNER JOIN "
      + "  grid ON "
      + "  grid.placeid = place.id "
      + "WHERE place.id = (SELECT g.placeid FROM grid g WHERE g.id = ?) AND place.id != -1";

  /**
   * There is no WHERE clause, so every grid row is unlinked from its place.
   */
  private static final String SQL_UPDATE_PLACE_ID = "UPDATE Grid SET placeId = -1";

  private static final Logger logger = LoggerFactory.getLogger();

  // The predicate used for filtering the Unknown Place
  private final static Predicate<PlaceEntity> isKnownPlace = Predicates
      .not( Predicates.equalTo( PlaceEntity.UNKNOWN ) );

  // The function used to transform a place object into place
  // object with bounds.
  private static final Function<PlaceEntity, PlaceEntity> setPlaceBounds = new Function<PlaceEntity, PlaceEntity>() {

    @Override
    public PlaceEntity apply( PlaceEntity input ) {
      // getBounds changes the entity in place, so the same object comes back with its bounds set.
      JpaPlaceDao.getBounds( Collections.singletonList( input ) );
      return input;
    }
  };

  // The sql for getting the grids that have been visited since a
  // particular date.
  private static final StringBuilder selectGridsVisitedSince = new StringBuilder().append( "SELECT " ).append(
      "id" ).append( " FROM " ).append( "Grid" ).append( " WHERE " ).append(
      "mostRecentVisitDate" ).append( " > " );

  private final ConnectionSource connectionSource;

  /**
   * The batch insert and update dao.
   */
  private final SPBaseDao<PlaceEntity, Long> spBaseDao;

  private boolean cachingDisabled;

  private final Dao<PlaceEntity, Long> dao;

  private final JpaGridDao gridDao;

  public JpaPlaceDao( ConnectionSource connectionSource, final ConsiaDatabase database ) throws SQLException {
    this.connectionSource = connectionSource;

    this.spBaseDao = new SPBaseDao<PlaceEntity, Long>(
        this.connectionSource,
        PlaceEntity.class,
        database );

    // Get the cache invalidation time
    final long cacheInvalidationTime = getCacheTimeout( database );
    // A timeout of zero or less turns caching off. get() and get(long) then apply the bounds and
    // the known-place filter themselves.
    if ( cacheInvalidationTime <= 0 ) {
      this.cachingDisabled = true;
    }
    this.dao = DaoCacheBuilder
        .cache( this.spBaseDao, cacheInvalidationTime,
            TimeUnit.MINUTES )
        .postProcess( setPlaceBounds )
        .filter( isKnownPlace )
        .build();
    this.gridDao = new JpaGridDao( this.connectionSource, database );
  }

  @Override
  public void clearObjectCache() {
    this.dao.clearObjectCache();
  }

  @Override
  public void delete() throws PersistenceException {
    // First update all place ids in the grid to -1, then delete every
    // place except the unknown one.
    try {

      // Unlinking the grids and deleting the places run in one transaction, so either both happen
      // or neither does.
      TransactionManager.callInTransaction( this.connectionSource, new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // Grids are unlinked before the places are deleted, so no grid is left pointing at a
          // deleted place.
          dao.executeRaw( SQL_UPDATE_PLACE_ID );
          DeleteBuilder<PlaceEntity, Long> db = dao.deleteBuilder();
          db.where().ne( "id", Place.UNKNOWN.getId() );
          dao.delete( db.prepare() );
          return null;
        }
      } );

    } catch ( SQLException e ) {
      throw new PersistenceException( e.getMessage(), e );
    }

  }

  @Override
  public PlaceEntity getByGridIdRaw( final long gridId ) throws PersistenceException {
    PlaceEntity place = null;

    // The unknown grid is never queried. It gets a new unknown-place entity.
    if ( gridId == Grid.UNKNOWN.getId() ) {
      return getUnknownPlaceEntity();
    }

    final DataType[] dataTypes = { DataType.LONG, DataType.STRING, DataType.LONG, DataType.LONG, DataType.LONG };

    GenericRawResults<Object[]> rawResults = null;
    try {
      // The grid id is bound to the single ? in the SQL. The join repeats the place columns on
      // every row.
      rawResults = this.dao.queryRaw( GET_PLACE_BY_ID_SQL, dataTypes, String.valueOf( gridId ) );

      final List<Object[]> results = rawResults.getResults();
      if ( results != null && results.size() > 0 ) {
        // The place columns are read from the first row only, since they are the same on every
        // row. Columns 3 and 4 of each row hold one grid.
        place = new PlaceEntity(
            ( Long ) results.get( 0 )[0], ( String ) results.get( 0 )[1], ( Long ) results.get( 0 )[2] );

        // Building a list of grid entities
        final Collection<GridEntity> gridEntities = Lists.newArrayList();

        for ( Object[] result : results ) {
          gridEntities.add( new GridEntity(
              ( Long ) result[3], ( Long ) result[4] ) );
        }
        place.setGridEntities( gridEntities );

        JpaPlaceDao.getBounds( Collections.singletonList( place ) );
      } else {
        // No rows means the grid has no place, or its place is -1. The finally block still closes
        // the results.
        return getUnknownPlaceEntity();
      }
    } catch ( Exception e ) {
      logger.e( "JpaPlaceDao.getByGridId() Error: ", e );
      // Any failure is wrapped here, including a bad cast of a column value.
      throw new PersistenceException( "No place found with grid id: " + gridId, e );
    } finally {
      if ( rawResults != null ) {
        try {
          rawResults.close();
        } catch ( Exception e ) {
          logger.e( "JpaPlaceDao.getByGridId() Error: ", e );
        }
      }
    }
    return place;
  }

  @Override
  public List<PlaceEntity> getByNumFixes( final long numFixes ) throws PersistenceException {
    List<PlaceEntity> entities;
    // A count equal to the unknown place's count returns only the unknown place, without a query.
    if ( numFixes == Place.UNKNOWN.getNumFixes() ) {
      entities = Collections.singletonList( getUnknownPlaceEntity() );
    } else {
      try {
        final QueryBuilder<PlaceEntity, Long> queryBuilder = this.dao.queryBuilder();

        // Only places with strictly more fixes are returned, sorted from most to fewest.
        queryBuilder.where().gt( "numFixes", numFixes );

        queryBuilder.orderBy( "numFixes", false );

        entities = queryBuilder.query();
        getBounds( entities );

      } catch ( SQLException e ) {
        throw new PersistenceException( e.getMessage(), e );
      }
    }
    return entities;
  }

  @Override
  public void insert( final Collection<PlaceEntity> places ) throws PersistenceException {

    try {
      TransactionManager.callInTransaction( this.connectionSource, new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // Each place is created before its grids are linked and updated, all in one transaction.
          for ( PlaceEntity place : places ) {
            dao.create( place );

            for ( GridEntity gridEntity : place.getGridEntities() ) {
              gridEntity.setPlace( place );
              gridDao.update( gridEntity );
            }
          }
          return null;
        }
      } );
    } catch ( SQLException e ) {
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  @Override
  public int insert( final PlaceEntity place ) throws PersistenceException {
    try {
      return this.dao.create( place );
    } catch ( SQLException e ) {
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  @Override
  public int updatePlace( final PlaceEntity place ) throws PersistenceException {
    try {
      return this.dao.update( place );
    } catch ( SQLException e ) {
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  @Override
  public PlaceEntity get( long placeId ) throws PersistenceException {
    PlaceEntity placeEntity;

    // If the place is unknown then return place entity for unknown else query
    // the database
    if ( placeId == Place.UNKNOWN.getId() ) {
      placeEntity = getUnknownPlaceEntity();
    } else {
      try {
        placeEntity = this.dao.queryForId( placeId );

        if ( this.cachingDisabled ) {
          // queryForId gives null when no row matches. getBounds skips null, so null is returned.
          placeEntity = setPlaceBounds.apply( placeEntity );
        }
      } catch ( SQLException e ) {
        throw new PersistenceException( e.getMessage(), e );
      }
    }

    return placeEntity;
  }

  @Override
  public Collection<PlaceEntity> get() throws PersistenceException {
    try {
      final Collection<PlaceEntity> places = this.dao.queryForAll();
      // With caching on, the cached dao has already filtered and set the bounds.
      if ( !this.cachingDisabled ) {
        return places;
      } else {
        // These are lazy views, so the bounds are worked out again each time the result is
        // iterated.
        return Collections2.transform(
            Collections2.filter( places, isKnownPlace ),
            setPlaceBounds );
      }
    } catch ( SQLException e ) {
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  /**
   * Helper method to set the bounds for a list of places entity
   * 
   * @param places the list of places
   */
  private static void getBounds( Collection<PlaceEntity> places ) {
    for ( final PlaceEntity place : places ) {
      if ( place != null && place.getGridEntities() != null && !place.getGridEntities().isEmpty() ) {
        final List bounds = new ArrayList<>();
        for ( final GridEntity grid : place.getGridEntities() ) {
          // Grids with an id of zero or less add no points.
          if ( grid.getId() > 0 ) {
            final GridSquare gs = GridSquare.create( grid.getId() );
            bounds.addAll( gs.getBounds() );
          }
        }

        // Adding it to the place object only if it is not empty
        if ( !bounds.isEmpty() ) {
          // The bounds are the convex hull of the corners of all the place's grid squares.
          place.setBounds( new ArrayList<>( new ConvexHull( bounds ).getPoints() ) );
        }
      }
    }
  }

  @Override
  public boolean isWifiAvailable( long placeId ) throws PersistenceException {
    PlaceEntity placeEntity = get( placeId );

    boolean result = false;
    if ( placeEntity != null ) {
      final Collection<GridEntity> gridEntities = placeEntity.getGridEntities();

      if ( gridEntities != null ) {
        for ( final GridEntity gridEntity : gridEntities ) {
          // Checking the wifi flag of each of the grid entities. If one of the
          // value is true return true.
          if ( gridEntity.getWifi() == 1 ) {
            result = true;
          } else {
            result = false;
          }
          if ( result ) {
            break;
          }
        }
      }
    }
    return result;
  }

  @Override
  public boolean isFirstVisit( long placeId ) throws PersistenceException {

    // The unknown place is never treated as a first visit.
    if ( placeId != getUnknownPlaceEntity().getId() ) {
      PlaceEntity place = get( placeId );
      // A place whose firstVisitDate is not positive never counts as a first visit.
      if ( place != null && place.getFirstVisitDate() > 0 ) {
        Collection<GridEntity> gridEntities = place.getGridEntities();
        // It is a first visit only if none of the place's grids was visited after its first visit
        // date.
        if ( gridEntities != null && !gridEntities.isEmpty() && !isRepeatVisit( gridEntities, place.getFirstVisitDate() ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Method to get the list of grids that have been visited since a particular
   * date
   * 
   * @param time
   * @return the list of grid ids that have been visited since {@code time}
   * @throws PersistenceException
   */
  private List<Object[]> getGridsVisitedSince( final long time ) throws PersistenceException {
    // Copy the shared prefix so repeated calls do not append to it
    final StringBuilder sb = new StringBuilder( selectGridsVisitedSince ).append( time );

    GenericRawResults<Object[]> rawResults = null;
    try {
      final DataType[] dataTypes = { DataType.LONG };
      rawResults = this.dao.queryRaw( sb.toString(), dataTypes );
      // All rows are read into the list before the finally block closes the results.
      final List<Object[]> gridList = rawResults.getResults();

      return gridList;
    } catch ( SQLException e ) {
      throw new PersistenceException( e.getMessage(), e );
    } finally {
      closeResultSet( rawResults );
    }
  }

  /**
   * Helper method to close the raw result set
   * 
   * @param rawResults
   */
  private static void closeResultSet( final GenericRawResults<Object[]> rawResults ) {
    if ( rawResults != null ) {
      try {
        rawResults.close();
      } catch ( SQLException e ) {
        logger.e( "JpaPlaceDao.isFirstVisit() Error: ", e );
      }
    }
  }

  /**
   * Method to check if any of a list of grid entities has been visited since a
   * particular time
   * 
   * @param gridEntities
   * @param time
   * @return the boolean value flag representing the status of the grids
   * @throws PersistenceException
   */
  private boolean isRepeatVisit( final Collection<GridEntity> gridEntities, final long time ) throws PersistenceException {
    final List<Object[]> gridsVisitedSince = getGridsVisitedSince( time );
    if ( gridsVisitedSince != null && !gridsVisitedSince.isEmpty() ) {
      for ( Object[] visitedGrid : gridsVisitedSince ) {
        // The value is a Long because the column was read as DataType.LONG.
        final long gridId = ( Long ) visitedGrid[0];
        if ( isGridInPlace( gridEntities, gridId ) ) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Helper method to check if a grid is in a place
   * 
   * @param gridEntities
   * @param mostRecentGrid
   * @return the boolean
   */
  private static boolean isGridInPlace( final Collection<GridEntity> gridEntities, long mostRecentGrid ) {
    for ( GridEntity gridEntity : gridEntities ) {
      // Grids are matched on id only.
      if ( mostRecentGrid == gridEntity.getId() ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Helper method to get the pace entity object, for the unknown place.
   * 
   * @return the place entity.
   */
  private static PlaceEntity getUnknownPlaceEntity() {
    // Each call builds a new instance, so callers may change it freely.
    return new PlaceEntity(
        Place.UNKNOWN.getId(),
        Place.UNKNOWN.getName(),
        Place.UNKNOWN.getNumFixes() );
  }

  @Override
  public int batchInsert( Collection<PlaceEntity> places ) throws PersistenceException {
    return this.spBaseDao.batchInsert( places );
  }

  @Override
  public void batchUpdate(
      Collection<PlaceEntity> bulkInsertBatch ) throws PersistenceException {
    this.spBaseDao.batchUpdate( bulkInsertBatch );
  }

  @Override
  public void batchInsertAndUpdate( Collection<PlaceEntity> insertPlaces,
                                    Collection<PlaceEntity> updatePlaces ) throws PersistenceException {
    this.spBaseDao.batchInsertAndUpdate( insertPlaces, updatePlaces );
  }

  @Override
  public void performTableHouseKeeping() throws PersistenceException {
    this.spBaseDao.performTableHouseKeeping();
  }

  @Override
  public List<Object> performTableHouseKeepingAndReturnDeletedIds()
      throws PersistenceException {
    return this.spBaseDao.performTableHouseKeepingAndReturnDeletedIds();
  }

  /**
   * Helper method to get the cache invalidation time from the database
   * 
   * @param database
   * @return the cache invalidation time.
   */
  private static long getCacheTimeout( final ConsiaDatabase database ) {
    // This default of 120 minutes is used only when reading the property throws. A stored zero or
    // negative value is returned as it is and turns caching off.
    long cacheInvalidationTime = 120L;
    try {
      cacheInvalidationTime = database.getPropertyDao().getLongValue(
          "PLACE_DAO_CACHE_INVALIDATION_TIME_MINS" );
    } catch ( Exception e ) {
      // Using the default cache invalidation time if some exception occured
    }
    return cacheInvalidationTime;
  }
}
