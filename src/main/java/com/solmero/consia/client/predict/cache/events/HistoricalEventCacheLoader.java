package com.solmero.consia.client.predict.cache.events;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.algs.predict.HistoricalEvent;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.EventDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.data.jpa.entities.EventTypeEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@VisibleForTesting
public class HistoricalEventCacheLoader extends CacheLoader<EventTypeEntity, Collection<HistoricalEvent>> {
	private static final Logger logger = LoggerFactory.getLogger();

	private static final Predicate<EventTypeEntity> isApp = new Predicate<EventTypeEntity>() {
		@Override
		public boolean apply(EventTypeEntity key) {
			return key.getType().equals(AppEnums.EventType.APP.name());
		}
	};

	private static final Function<ImmutableList.Builder<HistoricalEvent>, Collection<HistoricalEvent>> buildImmutableLists =
			new Function<ImmutableList.Builder<HistoricalEvent>, Collection<HistoricalEvent>>() {
				@Override
				public Collection<HistoricalEvent> apply(ImmutableList.Builder<HistoricalEvent> input) {
					return input.build();
				}
			};

	private final PropertyManager pp;
	private final long maxAppEventDuration;
	private final long maxScreenEventDuration;
	private final int maxDaysBackScreen;
	private final int maxDaysBackApp;

	@Inject
	public HistoricalEventCacheLoader(final PropertyManager pp) {
		this.pp = pp;
		maxAppEventDuration = Long.parseLong(pp.getStringProperty("PREDICT_MAX_APP_EVENT_DURATION"));
		maxScreenEventDuration = Long.parseLong(pp.getStringProperty("PREDICT_MAX_SCREEN_EVENT_DURATION"));
		maxDaysBackScreen = Integer.parseInt(pp.getStringProperty("PREDICT_MAX_NUM_DAYS_PRIOR_SCREEN"));
		maxDaysBackApp = Integer.parseInt(pp.getStringProperty("PREDICT_MAX_NUM_DAYS_PRIOR_APP"));
	}

	@Override
	public Collection<HistoricalEvent> load(EventTypeEntity key) throws Exception {
		Collection<EventEntity> events = getEvents(key, getEventDao());
		Collection<HistoricalEvent> result;

		if (events.isEmpty()) {
			logger.d("PredictManagerImpl::loadEventsFromDb: there are no events in db for key: %s", key);
			result = Collections.emptyList();
		} else {
			logger.d("PredictManagerImpl::loadEventsFromDb: loaded %d events from db for key: %s", events.size(), key);
			result = getHistoricalEvents(events, key);
		}
		return result;
	}

	@Override
	public Map<EventTypeEntity, Collection<HistoricalEvent>> loadAll(final Iterable<? extends EventTypeEntity> keys)
			throws Exception {
		long now = System.currentTimeMillis();
		List<String> apps = getAppsFromKeys(keys);
		Collection<EventEntity> events = getEventDao().getMultipleAppEvents(apps, null);
		logger.d("PredictManagerImpl::loadMultipleAppEventsFromDb: loaded %d events from db for apps: %s",
				events.size(),
				apps);
		Map<EventTypeEntity, Collection<HistoricalEvent>> result = convertHistoricalAppEvents(events, keys);
		long took = System.currentTimeMillis() - now;
		logger.d("PredictManagerImpl::loadMultipleAppEventsFromDb: took " + took + "ms");
		return result;
	}

	@VisibleForTesting
	protected EventDao getEventDao() {
		return ConsiaDatabaseFactory.getInstance().getDb().getEventDao();
	}


	private static List<String> getAppsFromKeys(final Iterable<? extends EventTypeEntity> keys) {
		Iterable<? extends EventTypeEntity> apps = Iterables.filter(keys, isApp);
		return ImmutableList.copyOf(Iterables.transform(apps, new Function<EventTypeEntity, String>() {
			@Override
			public String apply(EventTypeEntity key) {
				return key.getDetail();
			}
		}));
	}

	private static void setCacheValuesForAppsWithNoEvent(final Iterable<? extends EventTypeEntity> keys,
			final Map<EventTypeEntity, ImmutableList.Builder<HistoricalEvent>> map) {
		Set<EventTypeEntity> requestedApps = Sets.newHashSet(keys);
		Set<EventTypeEntity> appsWithoutEvents = Sets.difference(requestedApps, map.keySet());
		logger.d("Cache queried for %d apps, %d of which have no events: %s",
				requestedApps.size(),
				appsWithoutEvents.size(),
				appsWithoutEvents);
		for (EventTypeEntity app : appsWithoutEvents) {
			putIntoMultiMap(map, Optional.<HistoricalEvent>absent(), app);
		}
	}

	private Map<EventTypeEntity, Collection<HistoricalEvent>> convertHistoricalAppEvents(
			final Collection<EventEntity> events, final Iterable<? extends EventTypeEntity> keys) {
		Map<EventTypeEntity, ImmutableList.Builder<HistoricalEvent>> map = Maps.newHashMap();
		long startTime = TimelineEventsCacheLoader.getStartTime(pp);

		for (EventEntity event : events) {
			Optional<HistoricalEvent> histEvent = convertEvent(startTime, event, maxAppEventDuration);
			if (histEvent.isPresent()) {
				EventTypeEntity type = event.getEventType();
				putIntoMultiMap(map, histEvent, type);
			}
		}
		setCacheValuesForAppsWithNoEvent(keys, map);
		return Maps.transformValues(map, buildImmutableLists);
	}

	private ImmutableList<HistoricalEvent> getHistoricalEvents(final Collection<EventEntity> events,
			EventTypeEntity key) {
		ImmutableList.Builder<HistoricalEvent> builder = ImmutableList.builder();
		long maxEventDuration = getMaxEventDurationForEvent(key);
		long startTime = TimelineEventsCacheLoader.getStartTime(pp);
		logger.d("PredictManagerImpl::loadEventsFromDb: loaded " + events.size() + " events from db");
		for (EventEntity event : events) {
			Optional<HistoricalEvent> histEvent = convertEvent(startTime, event, maxEventDuration);
			if (histEvent.isPresent()) {
				builder.add(histEvent.get());
			}
		}
		return builder.build();
	}

	private static void putIntoMultiMap(final Map<EventTypeEntity, ImmutableList.Builder<HistoricalEvent>> map,
			final Optional<HistoricalEvent> histEvent, final EventTypeEntity type) {
		if (!map.containsKey(type)) {
			map.put(type, ImmutableList.<HistoricalEvent>builder());
		}
		if (histEvent.isPresent()) {
			map.get(type).add(histEvent.get());
		}
	}

	private static Optional<HistoricalEvent> convertEvent(final long startTime, final EventEntity event,
			final long maxEventDuration) {
		if (event.getDuration() > maxEventDuration) {
			event.setDuration(maxEventDuration);
		}
		final long startDate = event.getStartDate();
		final long startDateLocal = startDate + event.getStartDateTz();
		final long endDateLocal = startDateLocal + event.getDuration();
		final long duration = endDateLocal - startDateLocal;
		return (isValidEvent(startTime, startDateLocal, duration)) ?
				Optional.of(buildHistoricalEvent(event, startDateLocal, endDateLocal)) :
				Optional.<HistoricalEvent>absent();
	}

	private static HistoricalEvent buildHistoricalEvent(EventEntity event, long fromDate, long toDate) {
		EventTypeEntity eventType = event.getEventType();
		String placeId = String.valueOf(event.getPlace().getId());
		HistoricalEvent histEvent = new HistoricalEvent(event.getId(), placeId, fromDate, toDate);
		if (!Strings.isNullOrEmpty(eventType.getDetail())) {
			histEvent.setEventName(eventType.getDetail());
		} else {
			histEvent.setEventName(eventType.getType());
		}
		return histEvent;
	}

	private Collection<EventEntity> getEvents(final EventTypeEntity key, final EventDao dao) throws PersistenceException {
		final AppEnums.EventType type = Enum.valueOf(AppEnums.EventType.class, key.getType().toUpperCase());
		int maxDaysBack = 100;
		if (type == AppEnums.EventType.SCREEN) {
			maxDaysBack = maxDaysBackScreen;
		} else if (type == AppEnums.EventType.APP) {
			maxDaysBack = maxDaysBackApp;
		}
		return dao.getEvents(type, key.getDetail(), null, maxDaysBack);
	}

	private static boolean isValidEvent(final long startTime, final long startDate, final long duration) {
		return (duration > 0 && startDate > startTime);
	}

	private long getMaxEventDurationForEvent(EventTypeEntity type) {
		return isApp.apply(type) ? maxAppEventDuration : maxScreenEventDuration;
	}
}
