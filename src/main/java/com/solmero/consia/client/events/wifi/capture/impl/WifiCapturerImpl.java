/*
 * Samples the wifi state and keeps two series of WIFI events: a RADIO_ON event while the radio is
 * enabled, and a CONNECTED event per SSID while connected. Each captureWifi resets its per-call
 * state and then runs manageRadioOnOff followed by manageWifiConnectedDisconnected. These gather
 * new events into eventsToInsert and changed events into eventsToUpdate, and both collections are
 * written in one batch. An event is open while its duration is 0 and is extended by moving its end
 * date; setting a duration closes it. Key-value flags record when a series is closed, so the
 * database lookups can be skipped while wifi stays off.
 */
package com.solmero.consia.client.events.wifi.capture.impl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.events.wifi.capture.WifiCapturer;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.dao.EventTypeDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;

public class WifiCapturerImpl implements WifiCapturer {

	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Used as the minimum duration of a closed event, so a closed event never keeps duration 0 and
	 * looks open again.
	 */
	private final int ONE_SECOND = 1000;
	
	private final EventTypeDao eventTypeDao;
	private final EventDao eventDao;
	private final KeyValueInterface keyValueDao;
	private final Supplier<Place> currentPlaceSupplier;
	private final DeviceStatus deviceStatus;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;
	
	/**
	 * Built lazily by getPlace and reset at the start of each pass.
	 */
	private PlaceEntity placeEntity;
	/**
	 * The largest gap, strictly below which an open event's end date may be moved forward instead
	 * of starting a new event.
	 */
	private final long contiguousWifiEventInterval;
	/**
	 * Filled during one pass and written together by batchInsertAndUpdate at its end.
	 */
	private Collection<EventEntity> eventsToInsert = new ArrayList<EventEntity>();
	private Collection<EventEntity> eventsToUpdate = new ArrayList<EventEntity>();
	
	// cached per capture, reset at the start of each captureWifi call
	private Boolean wifiEnabled;
	
	@Inject
	public WifiCapturerImpl(EventDao eventDao, EventTypeDao eventTypeDao, KeyValueInterface keyValueDao, PropertyInterface propertyInterface,
		Supplier<Place> currentPlaceSupplier, DeviceStatus deviceStatus, 
		WifiManager wifiManager, ConnectivityManager connectivityManager, long contiguousWifiEventInterval) {
		
		this.eventTypeDao = eventTypeDao;
		this.eventDao = eventDao;
		this.keyValueDao = keyValueDao;
		this.currentPlaceSupplier = currentPlaceSupplier;
		this.deviceStatus = deviceStatus;
		this.wifiManager = wifiManager;
		this.connectivityManager = connectivityManager;
		
		this.contiguousWifiEventInterval = contiguousWifiEventInterval;
	}
	

	
	@Override
	public boolean captureWifi(long captureDate, int captureDateTz) {
		boolean ret = false;
		try {
			this.placeEntity = null;
			this.wifiEnabled = null;
			eventsToInsert.clear();
			eventsToUpdate.clear();
			// Both steps read the cached wifiEnabled value, so they agree on the radio state for
			// this pass.
			manageRadioOnOff(captureDate, captureDateTz);
			manageWifiConnectedDisconnected(captureDate, captureDateTz);
			// Any exception from the steps above skips this write and makes the pass return false.
			eventDao.batchInsertAndUpdate(eventsToInsert, eventsToUpdate);
			ret = true;
		} catch (PersistenceException e) {
			logger.e("Database problem capturing wifi:" + e.getMessage(), e);
		} catch (Exception e) {
			logger.e("Problem capturing wifi:" + e.getMessage(), e);
		}
		return ret;
	}

	private void manageRadioOnOff(long captureDate, int captureDateTz) throws Exception {
		boolean wifiEnabled =isWifiEnabled();
				
		// When the radio series is flagged closed and wifi is off, nothing is open to close and
		// nothing new should start, so the lookup is skipped.
		if (!keyValueDao.getBooleanValue("WIFI_RADIO_ON_EVENT_CLOSED")
				|| wifiEnabled
			) {
			EventEntity lastWifiEvent = 
					eventDao.getMostRecentRaw(AppEnums.EventType.WIFI, AppEnums.ConnectionStatus.RADIO_ON.name());
			if (isOngoingEvent(lastWifiEvent)) {
				if (wifiEnabled) {
					// Example: with an interval of 300000 and a last end of 1000000, a capture at
					// 1250000 (gap 250000) extends the event, while a capture at 1400000 (gap
					// 400000) closes it and starts a new one.
					if (isContiguousEvent(lastWifiEvent, captureDate)) {
						keepOpenLastWifiEvent(lastWifiEvent, captureDate, captureDateTz);
					} else {
						closeLastWifiEvent(lastWifiEvent, captureDate);
						createRadioOnEvent(captureDate, captureDateTz);
					}
				} else { // wifi turned off - close last wifi event
					// A non-forced close leaves the event open if the gap is still within the
					// interval.
					closeLastWifiEvent(lastWifiEvent, captureDate);
				}
			} else {
				if (wifiEnabled) {
					// last wifi event is closed.
					createRadioOnEvent(captureDate, captureDateTz);
				}
			}
		}
	}

	private void manageWifiConnectedDisconnected(long captureDate, int captureDateTz) throws Exception {
		boolean wifiEnabled = isWifiEnabled();
		// Same shortcut as the radio check, using the flag for the CONNECTED series.
		if (!keyValueDao.getBooleanValue("WIFI_CONNECTED_EVENT_CLOSED") 
			|| wifiEnabled
		) {
			EventEntity lastWifiStateEvent = 
					eventDao.getMostRecentRaw(AppEnums.EventType.WIFI, AppEnums.ConnectionStatus.CONNECTED.name());
			// Null when there is no connection info, and every branch that creates an event
			// requires a non-null value.
			String newConnectedSSID = getSSID();
			if (isOngoingEvent(lastWifiStateEvent)) {
				if (wifiEnabled) {
					if (isNetworkStateConnected() && newConnectedSSID != null) {
						// The event is extended only for the same SSID within the interval;
						// otherwise the old event is ended and a new event is started for the new
						// SSID.
						if (newConnectedSSID.equals(lastWifiStateEvent.getNetwork())
								&& isContiguousEvent(lastWifiStateEvent, captureDate)) {
							keepOpenLastWifiEvent(lastWifiStateEvent, captureDate, captureDateTz);
						} else {
							// Forced, because a change of SSID must end the old event even when
							// the gap is short.
							forceCloseLastWifiEvent(lastWifiStateEvent, captureDate);
							createWifiConnectionEvent(captureDate, captureDateTz, newConnectedSSID);
						}
					} else { //wifi is on but not connected - close last connection event
						closeLastWifiEvent(lastWifiStateEvent, captureDate);
					}
				} else { //wifi is not enabled - just close it
					closeLastWifiEvent(lastWifiStateEvent, captureDate);
				}
			} else {// lastWifiStateEvent is null or duration is nonzero 
				if (wifiEnabled && isNetworkStateConnected() && newConnectedSSID != null) {
					//no ongoing event and wifi is connected, new event
					createWifiConnectionEvent(captureDate, captureDateTz, newConnectedSSID);
				}
			}
		}
	}



	private void createRadioOnEvent(long captureDate, int captureDateTz) throws Exception{
		EventTypeEntity eventTypeEntity = eventTypeDao.getOrCreate(AppEnums.EventType.WIFI.name(), AppEnums.ConnectionStatus.RADIO_ON.name());
		// It starts open with duration 0 and an end date equal to its start, and later passes move
		// that end date forward.
		EventEntity wifiEvent =  new EventEntity(getPlace(), captureDate, 0L, 1L, eventTypeEntity, captureDateTz);
		wifiEvent.setEndDate(captureDate);
		wifiEvent.setEndDateTz(captureDateTz);
		eventsToInsert.add(wifiEvent);
		// Clearing the flag makes later passes look this event up even if wifi is then turned off,
		// so it can be closed.
		keyValueDao.setValue("WIFI_RADIO_ON_EVENT_CLOSED", String.valueOf(false));
	}
	
	private void createWifiConnectionEvent(long captureDate, int captureDateTz,
			String newConnectedSSID) throws Exception{
		EventTypeEntity eventTypeEntity = 
				eventTypeDao.getOrCreate(AppEnums.EventType.WIFI.name(), AppEnums.ConnectionStatus.CONNECTED.name());
		EventEntity event =  new EventEntity(getPlace(), captureDate, 0L, 1L, eventTypeEntity, captureDateTz);
		event.setEndDate(captureDate);
		event.setEndDateTz(captureDateTz);
		// The same reading is stored as both start and end; keepOpenLastWifiEvent later refreshes
		// the end value.
		long wifiData = deviceStatus.getWifiLevel();
		event.setStartWifiData(wifiData);
		event.setEndWifiData(wifiData);
		event.setNetwork(newConnectedSSID);
		eventsToInsert.add(event);
		keyValueDao.setValue("WIFI_CONNECTED_EVENT_CLOSED", String.valueOf(false));
	}

	/**
	 * Built once per pass from the current place and shared by every event created in that pass.
	 */
	private PlaceEntity getPlace() {
		if (placeEntity == null) {
			Place currentPlace = currentPlaceSupplier.get();
			placeEntity = new PlaceEntity(currentPlace.getId(), currentPlace.getName(), currentPlace.getNumFixes());
		}
		return placeEntity;
	}
	
	
	private void forceCloseLastWifiEvent(EventEntity lastWifiStateEvent, long captureDate) throws Exception {
		closeLastWifiEvent(lastWifiStateEvent, captureDate, true);
	}
	
	private void closeLastWifiEvent(EventEntity lastWifiStateEvent, long captureDate) throws Exception {
		closeLastWifiEvent(lastWifiStateEvent, captureDate, false);
	}
	
	private void closeLastWifiEvent(EventEntity lastWifiStateEvent, long captureDate, boolean forceClose) throws Exception {
		// A non-forced close within the interval changes nothing, but the event is still queued
		// for update.
		if (forceClose || ! isContiguousEvent(lastWifiStateEvent, captureDate)) {
			// The duration runs to the last recorded end date, not to captureDate; for example,
			// start 5000 and end 5000 give 0, which is replaced by ONE_SECOND.
			long duration = lastWifiStateEvent.getEndDate() - lastWifiStateEvent.getStartDate();
			lastWifiStateEvent.setDuration(duration == 0L ? ONE_SECOND : duration);
			// The event type's detail selects which series flag is set to closed.
			if (AppEnums.ConnectionStatus.CONNECTED.name().equals(lastWifiStateEvent.getEventType().getDetail())) {
				keyValueDao.setValue("WIFI_CONNECTED_EVENT_CLOSED", String.valueOf(true));
			} else {
				keyValueDao.setValue("WIFI_RADIO_ON_EVENT_CLOSED", String.valueOf(true));
			}
		}
		eventsToUpdate.add(lastWifiStateEvent);
	}
	
	private boolean isContiguousEvent(EventEntity lastWifiStateEvent, long captureDate) {
		// Strict comparison: a gap exactly equal to the interval counts as not contiguous.
		return captureDate - lastWifiStateEvent.getEndDate() < contiguousWifiEventInterval;
	}
	
	private boolean isOngoingEvent(EventEntity lastWifiStateEvent) {
		// Null means no event of that kind has been recorded yet.
		return lastWifiStateEvent!= null 
				&& lastWifiStateEvent.getDuration() == 0L ;
	}
	
	private void keepOpenLastWifiEvent(EventEntity lastWifiStateEvent,
			long captureDate, int captureDateTz) throws PersistenceException {
		if (isOngoingEvent(lastWifiStateEvent)) { 
			// no need to check sameEventType, it's only invoked for a new event of same type as last
			lastWifiStateEvent.setEndDate(captureDate);
			lastWifiStateEvent.setEndDateTz(captureDateTz);
			if (AppEnums.ConnectionStatus.CONNECTED.name().equals(lastWifiStateEvent.getEventType().getDetail())) {
				// Only CONNECTED events track wifi data, matching createWifiConnectionEvent.
				lastWifiStateEvent.setEndWifiData(deviceStatus.getWifiLevel()); 
			}
			eventsToUpdate.add(lastWifiStateEvent);
		}
	}
			
	private boolean isNetworkStateConnected() {
		NetworkInfo mWifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	
		// A null NetworkInfo for TYPE_WIFI is treated as not connected.
		return (mWifiInfo != null) && (NetworkInfo.State.CONNECTED.equals(mWifiInfo.getState()));
	}

	private String getSSID() {
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		String ssid = null;
		if (connectionInfo != null) {
			ssid = connectionInfo.getSSID();
		}
		logger.d("WiFiCapturerImpl handling connected WIFI event for SSID: " + ssid);
		return ssid;
	}

	private boolean isWifiEnabled() {
		// Queried once per pass, because captureWifi resets the cache to null.
		if (wifiEnabled == null) {
			wifiEnabled = wifiManager.isWifiEnabled();
		}
		return wifiEnabled;
	}
}
