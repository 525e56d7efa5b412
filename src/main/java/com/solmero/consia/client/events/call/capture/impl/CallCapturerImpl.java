/*
 * Captures call and SMS records for a time window through content-provider readers, filtering them
 * by a blacklist from the property store and tagging each with the current place's id. writeEvents
 * sorts a batch by start time and seeds a two-slot queue from the text stored under
 * ML_SMSCALL_FEATURE. It pairs each outgoing event with the two events before it and appends that
 * sample to the positive-samples file. Finally it stores the queue back, so the next batch carries
 * on the history. Capture failures are logged and returned as an empty list instead of being
 * thrown.
 */
package com.solmero.consia.client.events.call.capture.impl;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.events.call.capture.CallCapturer;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.utils.LimitedSizeQueue;
import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.utils.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CallCapturerImpl implements CallCapturer {
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Directory for sample files, resolved once when the class loads and shared by all instances.
	 */
	private static File rootDir = MLPredictUtils.getRootDir();

	private final Context context;
	private final KeyValueInterface statsDao;
	private final Supplier<Place> currentPlaceSupplier;
	private final PropertyInterface propertyDao;
	/**
	 * Filled lazily by getPlace and then reused for the life of the instance.
	 */
	private PlaceEntity placeEntity;
	final PhoneNumberTool phoneNumberTool;

	@Inject
	public CallCapturerImpl(final Context context,
			final KeyValueInterface keyValueDao,
			final PropertyInterface propertyDao,
			final Supplier<Place> currentPlaceSupplier) {

		this.context = context;
		this.statsDao = keyValueDao;
		this.currentPlaceSupplier = currentPlaceSupplier;
		this.propertyDao = propertyDao;

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumberTool = new PhoneNumberTool(telephonyManager);

	}

	@Override
	public List<SmsCallFeature> captureCall(final long startTime, long endTime) {
		logger.d("CallCapturer: Capturing call...");
		// UTC offset of the device's default calendar, passed to the reader as its zone offset.
		int hours = DateUtil.offsetFromUTC(Calendar.getInstance());

		List<String> blackList = null;
		List<SmsCallFeature> events = null;

		try {

			blackList = getBlacklist();
			CallLogReader reader = new CallLogReader(
					context.getContentResolver(), blackList, hours, getPlace(),
					phoneNumberTool);

			events = reader.query(startTime, endTime);
		} catch (Exception e) {
			logger.e("Problem capturing call: %s", e, e.getMessage());
			// Any failure, including an error while reading the blacklist, yields an empty
			// immutable list rather than null.
			events = ImmutableList.of();
		}

		return events;
	}

	@Override
	public List<SmsCallFeature> captureSMS(final long startTime, long endTime) {
		logger.d("CallCapturer: Capturing SMS...");
		int hours = DateUtil.offsetFromUTC(Calendar.getInstance());

		List<String> blackList = null;

		List<SmsCallFeature> events = null;

		try {
			blackList = getBlacklist();
			SmsLogReader reader = new SmsLogReader(
					context.getContentResolver(), blackList, hours, getPlace(),
					phoneNumberTool);

			events = reader.query(startTime, endTime);
		} catch (Exception e) {
			logger.e("Problem capturing SMS: %s", e, e.getMessage());
			events = ImmutableList.of();
		}

		return events;
	}

	private List<String> getBlacklist() throws PersistenceException {
		List<String> blackList = null;

		// Holds comma-separated numbers; when the property is absent the method returns null and
		// the readers skip the blacklist check.
		String blackListStr = propertyDao.getStringValue("CALL_EVENT_SERVICE_BLACKLIST");
		if (blackListStr != null) {
			String[] list = blackListStr.split(",");
			blackList = new ArrayList<String>(Arrays.asList(list));
		}

		return blackList;
	}

	@Override
	public void writeEvents(Iterable<SmsCallFeature> collectedEvents)
			throws Exception {
		List<SmsCallFeature> events = Lists.newArrayList(collectedEvents);

		// Sorting first keeps predecessors in time order, because the SMS reader returns inbox and
		// sent records grouped by folder rather than interleaved.
		Collections.sort(events, SmsCallFeature.BY_DATE_COMPARATOR);

		LimitedSizeQueue<SmsCallFeature> smsCallFeatureCache = getCachedChats(2);

		for (int idx = 0; idx < events.size(); ++idx) {
			final SmsCallFeature feature = events.get(idx);

			// Only outgoing events produce samples, but every event, incoming ones included, is
			// offered to the queue below and can serve as a predecessor.
			if (AppEnums.CallType.OUTGOING.name().equals(feature.getContactType())) {
				// The sample's current time is the event's own start, so the gaps to its
				// predecessors are measured up to the moment this event began.
				AttributeList sample = feature.asAttributeList(
						feature.getStartTime(), feature.getInContacts(),
						smsCallFeatureCache.peekLast(),
						smsCallFeatureCache.peek2ndLast());
				String filename = MLFeatureUtils
						.getPositiveSamplesFilename(
								ClassifierConstants.PredictionType.CONTACTS,
								"");
				sample.writeToFile(CallCapturerImpl.rootDir, filename);
			}

			// Offered after the sample is built so that an event is never its own predecessor; the
			// next event sees it through peekLast.
			smsCallFeatureCache.offer(feature);
		}

		// Rewrite the cache
		writeCachedChats(smsCallFeatureCache);
	}

	private void writeCachedChats(List<SmsCallFeature> events)
			throws Exception {
		StringBuffer buf = new StringBuffer();

		for (SmsCallFeature event : events) {
			buf.append(event.toString());
			buf.append(";");
		}

		// Joins each feature's text form with semicolons, so two features a and b are stored as
		// a;b; and getCachedChats splits them back apart.
		statsDao.setValue("ML_SMSCALL_FEATURE", buf.toString());
	}

	private LimitedSizeQueue<SmsCallFeature> getCachedChats(int size)
			throws PersistenceException {

		LimitedSizeQueue<SmsCallFeature> llist = new LimitedSizeQueue<SmsCallFeature>(
				size);

		String elements = statsDao.getStringValue("ML_SMSCALL_FEATURE");

		if (elements != null) {
			// fromString returns null for an empty or short segment, and such segments are
			// skipped.
			String loc[] = elements.split(";");
			for (int i = 0; i < loc.length; i++) {
				SmsCallFeature event = SmsCallFeature.fromString(loc[i]);
				if (event != null) {
					llist.add(event);
				}
			}
		}

		return llist;
	}

	private PlaceEntity getPlace() {
		// Only the first place returned by the supplier is used; later changes of place do not
		// reach this instance.
		if (placeEntity == null) {
			Place place = currentPlaceSupplier.get();
			placeEntity = new PlaceEntity(place.getId(), place.getName(),
					place.getNumFixes());
		}

		return placeEntity;
	}
}
