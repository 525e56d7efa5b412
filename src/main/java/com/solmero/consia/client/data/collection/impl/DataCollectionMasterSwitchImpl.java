package com.solmero.consia.client.data.collection.impl;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;

import com.google.common.base.Supplier;
import com.solmero.consia.AppEnums.ConnectionStatus;
import com.solmero.consia.AppEnums.DataStatus;
import com.solmero.consia.AppEnums.EventType;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.chipset.validator.ChipsetValidator;
import com.solmero.consia.client.chipset.validator.ChipsetValidatorProvider;
import com.solmero.consia.client.data.collection.DataCollectionMasterSwitch;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.CurrentPlaceSupplier;
import com.solmero.consia.location.Place;
import com.solmero.consia.location.impl.PlaceManagerImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.scheduler.Scheduler;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

/**
 * Implementation for a master switch for all data collection services.
 *
 */
public class DataCollectionMasterSwitchImpl implements DataCollectionMasterSwitch {

	private static final Logger logger = LoggerFactory.getLogger();
	private final ConnectivityManager connectivityManager;
	private final WifiManager wifiManager;
	private final Scheduler scheduler;
	private final Supplier<Place> currentPlaceSupplier;
	private final ChipsetValidator chipsetValidator;
    private DeviceStatus deviceStatus;

	/**
	 * Object used for synchronization.
	 */
	private final Object aLock = new Object();

	/**
	 * Creates an instance of the DataCollectionMasterSwitch class.
	 *
	 * @param context The current Android context
	 */
	public DataCollectionMasterSwitchImpl(Context context) {
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		scheduler = new Scheduler(alarmManager);
		currentPlaceSupplier = new CurrentPlaceSupplier(new PlaceManagerImpl(null));
		this.chipsetValidator = new ChipsetValidatorProvider().get();
        this.deviceStatus = new DeviceStatus(context);
	}

	/**
	 * Injected constructor. The Context constructor builds the same collaborators directly from
	 * system services.
	 */
	@Inject
	public DataCollectionMasterSwitchImpl(WifiManager wifiManager,
			ConnectivityManager connectivityManager, Scheduler scheduler,
			Supplier<Place> currentPlaceSupplier,
			ChipsetValidator chipsetValidator,
            DeviceStatus deviceStatus) {
		super();
		this.wifiManager = wifiManager;
		this.connectivityManager = connectivityManager;
		this.scheduler = scheduler;
		this.currentPlaceSupplier = currentPlaceSupplier;
		this.chipsetValidator = chipsetValidator;
        this.deviceStatus = deviceStatus;
	}

	/**
	 * Turn off all data collection.
	 *
	 * @param context	The current Android context
	 * @return			true if operation succeeds, false otherwise
	 */
	@Override
	public boolean turnOff(Context context) {
		// True only when APP_ON moved from on to off. It stays false if collection was already off
		// or if any step threw.
		boolean turnedOn = false;
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			// The lock makes the APP_ON read, check and write one step among turnOn, turnOff and
			// isDataCollectionEnabled on this instance.
			synchronized (aLock) {
				Boolean dataEnabled = db.getPropertyDao().getBooleanValue("APP_ON");

				if (dataEnabled) {
					logger.d("Consia STOPPING...");

					// Capture is cancelled before APP_ON is cleared. If a later step throws, the
					// exception is logged and false is returned, but the earlier steps stay in
					// effect.
					scheduler.cancelCoreCaptureServices(context);

					db.getPropertyDao().setUserValue("APP_ON", String.valueOf(false));

					// One timestamp is shared by the DATA/OFF event and LAST_SWITCH_TIME. The raw
					// stop events use this value plus one millisecond.
					long timeOfWrite = System.currentTimeMillis();
					int offset = DateUtil.offsetFromUTC(Calendar.getInstance());
					Place currentPlace = currentPlaceSupplier.get();

					EventTypeEntity dataStopEvent = db.getEventTypeDao()
							.getOrCreate(EventType.DATA.name(), DataStatus.OFF.name());

					EventEntity dataStopJpaEvent = new EventEntity(new PlaceEntity(
							currentPlace.getId(), currentPlace.getName(),
							currentPlace.getNumFixes()), timeOfWrite, 0,
							1L, dataStopEvent, offset);
					db.getEventDao().insert(dataStopJpaEvent);

					db.getPropertyDao().setUserValue("LAST_SWITCH_TIME", String.valueOf(timeOfWrite));
					stopOngoingEvents(context, currentPlace, timeOfWrite, db, offset);

					turnedOn = true;
					logger.d("Consia STOPPED");
				}
			}
		} catch (Exception e) {
			logger.e("Error stopping Consia: " + e.getMessage(), e);
		} finally {
			if (db != null) {
				db.release();
			}
		}

		return turnedOn;
	}

	@Override
	public boolean turnOn(Context context) {
		boolean turnedOn = false;
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			synchronized (aLock) {
				Boolean dataEnabled = db.getPropertyDao().getBooleanValue("APP_ON");

				if (!dataEnabled) {
					logger.d("Consia STARTING...");

					// Make sure we only turn on when the chipset is valid.
					if (this.chipsetValidator.validate()) {

						// Reached only when the chipset check passes. Otherwise nothing is
						// scheduled and APP_ON stays off.
						scheduler.scheduleCoreServices(context, true);

						db.getPropertyDao().setUserValue("APP_ON", "TRUE");

						int offset = DateUtil.offsetFromUTC(Calendar.getInstance());
						long timeOfWrite = System.currentTimeMillis();
						db.getPropertyDao().setUserValue("LAST_SWITCH_TIME", String.valueOf(timeOfWrite));
						Place currentPlace = currentPlaceSupplier.get();
						EventTypeEntity dataStartEvent = db.getEventTypeDao()
								.getOrCreate(EventType.DATA.name(), DataStatus.ON.name());

						EventEntity dataStartJpaEvent = new EventEntity(new PlaceEntity(
								currentPlace.getId(), currentPlace.getName(),
								currentPlace.getNumFixes()), timeOfWrite, 0,
								1L, dataStartEvent, offset);
						db.getEventDao().insert(dataStartJpaEvent);

						// Failures inside startOngoingEvents are logged and swallowed, so turnOn
						// still reports success if these raw events are lost.
						startOngoingEvents(context, currentPlace, timeOfWrite, db, offset);

						turnedOn = true;
					} else {
						logger.d("turnOn() routine not turning on data capture because the chipset is not qualcomm");
					}

				} else {
					logger.d("Consia already ON...");
					// Returns before the final log line. The finally block still releases the
					// database.
					return false;
				}
			}
		} catch (Exception e) {
			logger.e("Error starting Consia: " + e.getMessage(), e);
		} finally {
			if (db != null) {
				db.release();
			}
		}

		logger.d("Consia " + (turnedOn ? "STARTED..." : "-NOT- STARTED..."));

		return turnedOn;
	}

	@Override
	public boolean isDataCollectionEnabled() {
		boolean isEnabled = false;
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

		try {
			synchronized (aLock) {
				isEnabled = db.getPropertyDao().getBooleanValue("APP_ON");
			}
		} catch (Exception e) {
			logger.e("Error " + e.getMessage(), e);
		} finally {
			if (db != null) {
				db.release();
			}
		}

		// False both when collection is off and when the read fails.
		return isEnabled;
	}

	/**
	 * Inserts raw events marking wifi as disconnected and off and the
	 * battery as disconnected when data collection stops.
	 *
	 * @param context
	 * @param currentPlace
	 * @param timeOfWrite the time the event occurred
	 * @param db the consia database context
	 * @param offset the local timezone offset
	 */
	private void stopOngoingEvents(Context context, Place currentPlace, long timeOfWrite,
			ConsiaDatabase db, int offset) {

		// Set the timestamp to one millisecond in the future.
		timeOfWrite++;
		// Stop always records wifi as disconnected and radio off, whatever the actual radio state,
		// unlike start, which queries it.
		List<RawEventEntity> events = new ArrayList<RawEventEntity>();

		events.add(new RawEventEntity(EventType.WIFI.name(),
				ConnectionStatus.DISCONNECTED.name(), timeOfWrite, currentPlace, offset));

		events.add(new RawEventEntity(EventType.WIFI.name(),
				ConnectionStatus.RADIO_OFF.name(), timeOfWrite, currentPlace, offset));

        // Populate the battery status portion
		RawEventEntity e = new RawEventEntity(EventType.BATTERY.name(),
				ConnectionStatus.DISCONNECTED.name(), timeOfWrite, currentPlace, offset);
        // DeviceStatus exceptions are not caught here. They reach turnOff's handler, which returns
        // false after APP_ON has already been cleared.
        e.setMobileDataLevel(deviceStatus.getMobileLevel());
        e.setWifiDataLevel(deviceStatus.getWifiLevel());
        e.setBatteryCharge(deviceStatus.getBatteryStats().getPercentageLevel());
        events.add(e);

		insertRawEvents(events, db);
	}

	/**
	 * Inserts raw events recording the current wifi and battery status when
	 * data collection starts.
	 *
	 * @param context
	 * @param currentPlace
	 * @param timeOfWrite the time the event occurred
	 * @param db the consia database context
	 * @param offset the local timezone offset
	 */
	private void startOngoingEvents(Context context, Place currentPlace, long timeOfWrite,
			ConsiaDatabase db, int offset) {

		try {
			// Set the timestamp to one millisecond in the future.
			timeOfWrite++;
			List<RawEventEntity> events = new ArrayList<RawEventEntity>();

			//
			// Insert raw events to preload monitoring tables.
			//

			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				events.add(new RawEventEntity(EventType.WIFI.name(),
						ConnectionStatus.RADIO_ON.name(), timeOfWrite, currentPlace, offset));
				// A null NetworkInfo counts as disconnected, so a RADIO_ON row is always followed
				// by exactly one connection row.
				NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null && NetworkInfo.State.CONNECTED.equals(info.getState())) {
					events.add(new RawEventEntity(EventType.WIFI.name(),
							ConnectionStatus.CONNECTED.name(), timeOfWrite, currentPlace, offset));
				} else {
					events.add(new RawEventEntity(EventType.WIFI.name(),
							ConnectionStatus.DISCONNECTED.name(), timeOfWrite, currentPlace, offset));
				}
			}
            else {
				// A null WifiManager is treated as wifi being off.
				events.add(new RawEventEntity(EventType.WIFI.name(),
						ConnectionStatus.DISCONNECTED.name(), timeOfWrite, currentPlace, offset));
				events.add(new RawEventEntity(EventType.WIFI.name(),
						ConnectionStatus.RADIO_OFF.name(), timeOfWrite, currentPlace, offset));
			}
			// A null result only drops the battery row; the wifi rows are still inserted.
			RawEventEntity e = getBatteryStatusEvent(context, currentPlace,
					timeOfWrite, offset, db);

			if (e != null) {
                e.setMobileDataLevel(deviceStatus.getMobileLevel());
                e.setWifiDataLevel(deviceStatus.getWifiLevel());
                e.setBatteryCharge(deviceStatus.getBatteryStats().getPercentageLevel());
				events.add(e);
			}

			insertRawEvents(events, db);
		} catch (Exception e) {
			logger.e("Error inserting start-up events. " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the {@code RawEventEntity} indicating current battery charge
	 * status, or null if the status can not be determined.
	 *
	 * @param context
	 * @param currentPlace
	 * @param timeOfWrite
	 * @param offset
	 * @return the battery charge status event or null if it can not be
	 * determined
	 */
	private RawEventEntity getBatteryStatusEvent(Context context, Place currentPlace,
			long timeOfWrite, int offset, ConsiaDatabase db) {
		RawEventEntity batteryEvent = null;

		try {
			// With a null receiver this returns the sticky battery broadcast without registering
			// anything. If no broadcast is available, getIntExtra throws, and the method returns
			// null.
			Intent intent = context
					.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// -1 is used when the extra is absent. Only AC and USB count as CONNECTED; any other
			// value, including -1, is recorded as DISCONNECTED.
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean batteryStatus = plugged == BatteryManager.BATTERY_PLUGGED_AC
					|| plugged == BatteryManager.BATTERY_PLUGGED_USB;

			ConnectionStatus chargeEventStatus = ConnectionStatus.DISCONNECTED;

			if (batteryStatus) {
				chargeEventStatus = ConnectionStatus.CONNECTED;
			}

			batteryEvent = new RawEventEntity(EventType.BATTERY.name(),
					chargeEventStatus.name(), timeOfWrite, currentPlace, offset);

		} catch (Exception e) {
			logger.e("Battery status event error: " + e.getMessage(), e);
		}

		return batteryEvent;
	}

	/**
	 * Inserts the raw event entities, which write the events to the jpa data
	 * store.
	 *
	 * @param rawEvents The list of raw event entities to be inserted
	 * @param db jpa data access object
	 */
	private void insertRawEvents(List<RawEventEntity> rawEvents, ConsiaDatabase db) {
		// The try wraps the whole loop, so one failed insert skips the remaining events, while
		// earlier inserts are kept.
		try {
			for (RawEventEntity r : rawEvents) {
				db.getRawEventDao().insert(r);
				logger.i("inserted " + r.getType() + " rawEvent\tstatus: " + r.getDetail()
						+ "\tplaceId:" + r.getPlace().getId());
			}
		} catch (PersistenceException e) {
			logger.e("Error inserting new connection status raw events", e);
		}
	}

    @Override
    public boolean sampleMLDataUpload(Context context) {
        boolean turnedOn = false;
        try {
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

            /**
             * Sample Seed defines the probability of uploading data: the
             * upload is enabled only when the current timestamp is a
             * multiple of the sampleSeed.
             */

            long sampleSeed = db.getPropertyDao().getLongValue("PREDICT_ML_DATA_CAPTURE_SAMPLE_SEED");
            long timeNow = System.currentTimeMillis();
            // The model is only checked for being non-null; its value plays no part in the
            // decision.
            String model = Build.MODEL;

            // With seed 1000, uploads are enabled only when the millisecond clock ends in 000,
            // roughly one call in a thousand. Seed 1 always enables, and a seed of zero or below
            // never does. This method only ever sets the flag to true, never back to false.
            if (sampleSeed > 0 && model != null &&  timeNow % sampleSeed == 0) {
                db.getPropertyDao().setUserValue("PREDICT_ML_UPLOAD_DATA_ENABLED", String.valueOf(true));
                turnedOn = true;
            }
            logger.d(
                    "DataCollectionMasterSwitch.sampleMLDataCapture: sampleSeed:%s, timeNow:%s, model:%s, turnedOn:%s",
                    sampleSeed, timeNow, model, turnedOn);
            return turnedOn;
        } catch (Exception e) {
            logger.e(
                    "Error in DataCollectionMasterSwitch.sampleMLDataCapture()", e);
            // True only if the flag write completed before the failure.
            return turnedOn;
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }
}
