package com.solmero.consia.client.events.app.capture;

import android.app.ActivityManager;

import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.client.events.app.capture.impl.AppCapturerImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.blacklist.EventBlacklistCacheKey;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;

public class AppCapturerProvider implements Provider<AppCapturer> {
	private static final Logger logger = LoggerFactory.getLogger();

	@Inject
	private ActivityManager activityManager;
	@Inject
	private Supplier<Place> currentPlaceSupplier;
	@Inject
	private DeviceStatus deviceStatus;
	@Inject
	@Named("AppEventBlacklistCache")
	private Cache<EventBlacklistCacheKey, List<EventBlacklistEntity>> appEventsBlacklist;

	@Override
	public AppCapturer get() {
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			long queueDuration = db.getPropertyDao().getLongValue("APP_CAPTURE_EVENT_QUEUE_DURATION");
			return new AppCapturerImpl(db.getRawEventDao(), db.getKeyValueDao(), activityManager,
					appEventsBlacklist, currentPlaceSupplier, deviceStatus, queueDuration);
		} catch (PersistenceException e) {
			String msg = "Failed accessing db: " + e.getMessage();
			logger.e(msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			if (db != null) {
				db.release();
			}
		}
	}
}
