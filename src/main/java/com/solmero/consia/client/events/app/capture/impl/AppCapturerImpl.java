package com.solmero.consia.client.events.app.capture.impl;

import android.app.ActivityManager;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.solmero.consia.AppEnums;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.events.app.capture.AppCapturer;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.blacklist.Util;
import com.solmero.consia.data.constants.DefaultKeyValues;
import com.solmero.consia.data.constants.KeyValueConstants;
import com.solmero.consia.data.dao.RawEventDao;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.RawEventEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Captures the foreground app. Captures of the same app are kept in the queue
 * "pkg:firstCaptureDate:lastCaptureDate:captureDateTz:count" (KeyValue CAPTURE_EVENT_QUEUE_INFO)
 * and written as APP raw events (first and last capture) when the app changes, the queue is older
 * than APP_CAPTURE_EVENT_QUEUE_DURATION, or on flush.
 */
public class AppCapturerImpl implements AppCapturer, KeyValueConstants {

	private static final Logger logger = LoggerFactory.getLogger();

	private final RawEventDao rawEventDao;
	private final KeyValueInterface keyValueDao;
	private final ActivityManager activityManager;
	private final Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist;
	private final Supplier<Place> currentPlaceSupplier;
	private final DeviceStatus deviceStatus;
	private final long queueDuration;

	public AppCapturerImpl(RawEventDao rawEventDao, KeyValueInterface keyValueDao, ActivityManager activityManager,
			Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist,
			Supplier<Place> currentPlaceSupplier, DeviceStatus deviceStatus, long queueDuration) {
		this.rawEventDao = rawEventDao;
		this.keyValueDao = keyValueDao;
		this.activityManager = activityManager;
		this.appEventsBlacklist = appEventsBlacklist;
		this.currentPlaceSupplier = currentPlaceSupplier;
		this.deviceStatus = deviceStatus;
		this.queueDuration = queueDuration;
	}

	@Override
	public synchronized void captureApp(long captureDate) {
		try {
			List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
			String app = runningTasks != null && runningTasks.size() > 0 ? runningTasks.get(0).baseActivity.getPackageName() : null;
			if (app == null || Util.isBlackListed(app, appEventsBlacklist)) {
				logger.d("AppCapturer: no app or blacklisted app: %s", app);
				flushQueue();
				return;
			}
			String[] queue = readQueue();
			if (app.equals(queue[0]) && captureDate - Long.parseLong(queue[1]) < queueDuration) {
				queue[2] = String.valueOf(captureDate);
				queue[4] = String.valueOf(Integer.parseInt(queue[4]) + 1);
			} else {
				flushQueue();
				queue = new String[] { app, String.valueOf(captureDate), String.valueOf(captureDate),
						String.valueOf(DateUtil.offsetFromUTC(Calendar.getInstance())), "1" };
			}
			keyValueDao.setValue(CAPTURE_EVENT_QUEUE_INFO, Joiner.on(CAPTURE_EVENT_QUEUE_INFO_DELIM).join(queue));
		} catch (Exception e) {
			logger.e("AppCapturer: Error capturing app: " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized void flushQueue() {
		try {
			String[] queue = readQueue();
			int count = Integer.parseInt(queue[4]);
			if (count > 0) {
				long first = Long.parseLong(queue[1]);
				long last = Long.parseLong(queue[2]);
				int tz = Integer.parseInt(queue[3]);
				Place place = currentPlaceSupplier.get();
				insert(queue[0], first, place, tz);
				if (last != first) {
					insert(queue[0], last, place, tz);
				}
				logger.d("AppCapturer: flushed %d captures of %s", count, queue[0]);
			}
			keyValueDao.setValue(CAPTURE_EVENT_QUEUE_INFO, DefaultKeyValues.CAPTURE_EVENT_QUEUE_INFO_DFT);
		} catch (Exception e) {
			logger.e("AppCapturer: Error flushing queue: " + e.getMessage(), e);
		}
	}

	private String[] readQueue() throws Exception {
		String info = keyValueDao.getStringValue(CAPTURE_EVENT_QUEUE_INFO);
		String[] queue = (info != null ? info : DefaultKeyValues.CAPTURE_EVENT_QUEUE_INFO_DFT).split(CAPTURE_EVENT_QUEUE_INFO_DELIM);
		return queue.length == 5 ? queue : DefaultKeyValues.CAPTURE_EVENT_QUEUE_INFO_DFT.split(CAPTURE_EVENT_QUEUE_INFO_DELIM);
	}

	private void insert(String app, long captureDate, Place place, int tz) throws Exception {
		RawEventEntity event = new RawEventEntity(AppEnums.EventType.APP.name(), app, captureDate, place, tz);
		event.setMobileDataLevel(deviceStatus.getMobileLevel());
		event.setWifiDataLevel(deviceStatus.getWifiLevel());
		event.setBatteryCharge(deviceStatus.getBatteryStats().getPercentageLevel());
		rawEventDao.insert(event);
	}
}
