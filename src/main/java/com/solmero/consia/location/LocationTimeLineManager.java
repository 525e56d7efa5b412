/*
 * Turns location fixes and missed fixes into timeline state. On a fix it maps the coordinate to a
 * grid square, looks up the place stored for that grid, passes both to the feature capturer, asks
 * the place manager to record the visit unless the grid is unknown, and posts a PLACE context
 * change when the place id differs from the supplied current place. On a missed fix it rewrites
 * several key-value counters in one batch. Each method that takes the shared database handle
 * releases it in a finally block, including after a logged failure.
 */
package com.solmero.consia.location;

import com.google.common.base.Supplier;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.capture.FeatureCapturer;
import com.solmero.consia.client.utils.StaticUtil;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.jpa.entities.GridEntity;
import com.solmero.consia.data.jpa.entities.KeyValueEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class LocationTimeLineManager {
	
	public static final int ALARM_TYPE = 0;
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Offset from UTC taken once, at construction, from the default calendar, so every
	 * recordLocation call gets that same value even if the device zone changes later.
	 */
	private final int zoneOffset;

    private final PlaceManager placeManager;
    private final EventBus eventBus;
    private final Supplier<Place> currentPlaceSupplier;
    private final FeatureCapturer featureCapturer;

    @Inject
	public LocationTimeLineManager(PlaceManager placeManager, EventBus eventBus, Supplier<Place> currentPlaceSupplier,
                                   FeatureCapturer featureCapturer) {
        this.zoneOffset = DateUtil.offsetFromUTC(Calendar.getInstance());
        this.placeManager = placeManager;
        this.eventBus = eventBus;
        this.currentPlaceSupplier = currentPlaceSupplier;
        this.featureCapturer = featureCapturer;
    }

    /**
     * Convenience overload that treats the coordinate as a real fix, so the consecutive no-fix
     * count is reset.
     */
    public void updateForFix(LatLng latLng, long captureTime, long fixTime) {
        updateForFix(latLng, captureTime, true, fixTime);
    }

    /**
     * The fix flag only decides whether the no-fix counter is reset; the rest of the update runs
     * either way, and any exception is logged rather than thrown.
     */
    public void updateForFix(LatLng latLng, long captureTime, boolean fix, long fixTime) {
		try {
			ConsiaDatabase d = ConsiaDatabaseFactory.getInstance().getDb();
			resetNoFixStat(fix);
			// The grid is built from a fresh copy of the coordinate, while recordLocation below is
			// given the caller's original object.
			LatLng latLngCopy = new LatLng(latLng.getLatitude(), latLng.getLongitude());
            Grid grid = GridSquare.createFrom(latLngCopy);
            long currentGridId = grid.getId();
            Place p = d.getPlaceDao().getByGridIdRaw(currentGridId);
            featureCapturer.captureLocationFeatures(currentGridId, p, fixTime);

			logger.d("LocationTimeLineManager: Current placeId:%d, currentGridId:%d", p.getId(), currentGridId);
			// An unknown grid skips recording but still reaches the change notification, so
			// leaving a place is reported even when no grid could be resolved.
			if(currentGridId != Grid.UNKNOWN.getId()){
				placeManager.recordLocation(p, latLng, currentGridId, captureTime, fixTime, zoneOffset);
			}
            notifyPlaceChanged(p);
		}catch (Exception e){
			logger.e("LocationTimeLineManager: Error in updateForFix.",e);
		}finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

    protected void notifyPlaceChanged(Place place) {
        Place currentPlace = currentPlaceSupplier.get();
        // Places are compared by id, so two different objects for the same stored place do not
        // raise an event; Place.UNKNOWN has id -1.
        if(place.getId() != currentPlace.getId()) {
            eventBus.post(AppEnums.ContextChange.PLACE);
        }
    }

    /**
     * A stored value of -1 means no consecutive misses, and the write happens only when the count
     * is above that. Failures are logged here and never stop updateForFix.
     */
    private void resetNoFixStat(boolean fix) {
		try {
			ConsiaDatabase d = ConsiaDatabaseFactory.getInstance().getDb();
			//reset the consecutive no-fix count
			if (fix && d.getKeyValueDao().getIntValue("LOCATION_CONSECUTIVE_NO_FIX_COUNT") > -1) {
				d.getKeyValueDao().setValue("LOCATION_CONSECUTIVE_NO_FIX_COUNT", String.valueOf(-1));
			}
		}catch (Exception e){
			logger.e("LocationTimeLineManager: Error in resetNoFixStat.",e);
		}finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}

	/**
	 * CURRENT_GRID_INFO holds "gridId:count". If it reads "42:5" and 42 is not the unknown grid
	 * id, it becomes the unknown id with count 1, and grid 42 gets stats with 5 as the second
	 * argument. If it already holds the unknown id, only the count goes up.
	 */
	public void updateForNoFix(long captureTime) {
		logger.d("LocationTimeLineManager.updateForNoFix()");

        Collection<KeyValueEntity> batchInsertEntities = new ArrayList<KeyValueEntity>();
		KeyValueEntity kv;

		kv = new KeyValueEntity("CURRENT_LOCATION",LatLng.UNKNOWN.toString());
		batchInsertEntities.add(kv);
		try {
			ConsiaDatabase d = ConsiaDatabaseFactory.getInstance().getDb();

			//update current grid stat
			String[] ss = d.getKeyValueDao().getStringValue("CURRENT_GRID_INFO").split(":");
			long currentGridId = Long.parseLong(ss[0]);
			long currentFixCount = Long.parseLong(ss[1]);

			String vl;

			if(currentGridId == Grid.UNKNOWN.getId()){
				currentFixCount++;

				logger.d("LocationTimeLineManager.updateForNoFix: incrementing CURRENT_GRID_INFO stat fix count by 1 to %d", currentFixCount);
				vl = String.valueOf(currentGridId) + ":" + currentFixCount;
				kv = new KeyValueEntity("CURRENT_GRID_INFO",vl);
				batchInsertEntities.add(kv);
			}else {
				logger.d("LocationTimeLineManager.updateForNoFix: resetting CURRENT_GRID_INFO stat with UNKNOWN gridId, and fix count of 1");
				vl = String.valueOf(Grid.UNKNOWN.getId()) + ":" + "1";
				kv = new KeyValueEntity("CURRENT_GRID_INFO",vl);
				batchInsertEntities.add(kv);

				// If the previous grid has no stored entity, its stats are skipped, but the
				// counter is still reset.
				GridEntity previousGridEntity = d.getGridDao().get(currentGridId);

                if(previousGridEntity != null) {
				    placeManager.setGridStats(previousGridEntity, currentFixCount,captureTime);
				    //commit the grid stats to db
				    d.getGridDao().updateEntity(previousGridEntity);
                }
			}

			//update currentPlaceVisitStat
			ss = d.getKeyValueDao().getStringValue("CURRENT_PLACE_VISIT_START_TIME").split(":");
			long curPlaceId = Long.parseLong(ss[0]);

			// Ends a visit to a known place: the start record moves to the unknown place at this
			// capture time, and the location learning stats are reset.
			if(Place.UNKNOWN.getId() != curPlaceId){
				vl = String.valueOf(Place.UNKNOWN.getId()) + ":" + captureTime;
				kv = new KeyValueEntity("CURRENT_PLACE_VISIT_START_TIME",vl);
				batchInsertEntities.add(kv);
				StaticUtil.resetLocationMLStats(d.getKeyValueDao());
			}
			// The grid entity above is saved before this batch, so an exception between the two
			// leaves the grid stats written without the key-value changes.
			d.getKeyValueDao().batchUpdate(batchInsertEntities);

            notifyPlaceChanged(Place.UNKNOWN);

		} catch (Exception e){
		    logger.e("LocationTimeLineManager.updateForNoFix error.",e);
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}
}
