package com.solmero.consia.ml.data.timecapsule;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.MLFeatureUtils;
import com.solmero.consia.ml.data.feature.FeatureFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads collected samples from QFF files in mlFileDir and derives the start hour of a timeline
 * ending at timelineEndTime that spans numberOfDaysToLookBack days.
 */
public final class TimeCapsuleMlDataReader {

	private static final Logger logger = LoggerFactory.getLogger();

	private final File mlFileDir;

	private final long timelineEndTime;

	private final int numberOfDaysToLookBack;

	private static final int TZ_OFFSET_ATTR_INDEX = 2;

	/**
	 * Not final: the package-private prepareMlDataProcessor(String) replaces it, and the new name
	 * stays in effect for later calls on this reader.
	 */
	private String allQffFilename = MLFeatureUtils.getAllCasesSamplesFilename();

	public TimeCapsuleMlDataReader(File mlFileDir, long timelineEndTime, int numberOfDaysToLookBack) {
		this.mlFileDir = mlFileDir;
		this.timelineEndTime = timelineEndTime;
		this.numberOfDaysToLookBack = numberOfDaysToLookBack;
	}

	/**
	 * A missing file gives empty DataRecords, so the filters are still built and the timeline
	 * start hour is computed with a zero offset.
	 */
	public TimeCapsuleMlDataProcessor prepareMlDataProcessor() {
		TimeCapsuleMlDataProcessor mlDataProcessor = new TimeCapsuleMlDataProcessor();
		DataRecords readerData = new DataRecords();
		File qffFileToRead = new File(mlFileDir, allQffFilename);
		long queryStartTimeMs = System.currentTimeMillis();
		if (qffFileToRead.exists()) {
			FeatureFileReader reader = new FeatureFileReader();
			readerData = reader.readData(qffFileToRead, numberOfDaysToLookBack, timelineEndTime, -1, false);
		} else {
			logger.i("TimeCapsuleMlDataReader.prepareMlDataProcessor: %s QFF file does not exist, no Time Capsule data to process", allQffFilename);
		}

		long queryEndTimeMs = System.currentTimeMillis();
		logger.d("TimeCapsuleMlDataReader.prepareMlDataProcessor: FeatureFileReader.readData for %s QFF took (ms): %d", allQffFilename, (queryEndTimeMs - queryStartTimeMs));
		// Must run after the data is read, because the offset comes from the first loaded record.
		int startHrOfDay = getTimelineStartHrOfDay(readerData);

		// All three filters share the same records and start hour, so the file is read only once
		// per processor.
		mlDataProcessor.chargeReaderDataFilter = new BatteryChargeDataFilter(readerData, timelineEndTime, startHrOfDay);
		mlDataProcessor.wifiConnectDataFilter = new WifiConnectDataFilter(readerData, timelineEndTime, startHrOfDay);
		mlDataProcessor.wifiRadioOnDataFilter = new WifiRadioOnDataFilter(readerData, timelineEndTime, startHrOfDay);

		return mlDataProcessor;
	}

	/**
	 * Prepares TimeCapsuleMLDataProcessor with the given file as the QFF to load
	 * 
	 * @param inputFileNameToLoad will be loaded as QFF with collected data
	 */
	TimeCapsuleMlDataProcessor prepareMlDataProcessor(String inputFileNameToLoad) throws Exception {
		this.allQffFilename = inputFileNameToLoad;
		return prepareMlDataProcessor();
	}


	/**
	 * @return - series for app refresh rates for the input timeline end time and duration 
	 */
	private List<Integer> getAppRefreshUsageSeries(final String appName) {
		List<Integer> dataSeries = Collections.emptyList();
		DataRecords readerData = new DataRecords();
		// File name is the APP prediction type's name, an underscore, appName and ".qff", looked
		// up in mlFileDir.
		String qffFileToReadName = ClassifierConstants.PredictionType.APP.getName().concat("_").concat(appName).concat(".qff");
		File qffFileToRead = new File(mlFileDir, qffFileToReadName);
		long queryStartTimeMs = System.currentTimeMillis();
		if (qffFileToRead.exists()) {
			FeatureFileReader reader = new FeatureFileReader();
			readerData = reader.readData(qffFileToRead, numberOfDaysToLookBack, timelineEndTime, -1, false);
		} else {
			logger.i("TimeCapsuleMlDataReader.getAppRefreshUsageSeries: %s QFF file does not exist, no Time Capsule data to process", appName);
		}

		// A non-numeric offset in the first record makes parseInt throw out of this method;
		// processAppRefreshUsageSeries catches it.
		int startHrOfDay = getTimelineStartHrOfDay(readerData);
		AppUsageDataFilter usageDataFilter = new AppUsageDataFilter(readerData, timelineEndTime, startHrOfDay);
		dataSeries = usageDataFilter.getDataSeries();

		// The logged time covers both reading and filtering.
		long queryEndTimeMs = System.currentTimeMillis();
		logger.d("TimeCapsuleMlDataReader.getAppRefreshUsageSeries: reading and filtering %s took (ms): %d", qffFileToReadName, (queryEndTimeMs - queryStartTimeMs));

		return dataSeries;
	}

	/**
	 * Determines filter start time based on the timeline's end time and
	 * time duration (2 days, 1 week etc) and the TZ offset of that device with 
	 * respect to  UTC when collecting those data
	 * 
	 * This operation needs to be done before the filters are used to extract relevant subsets
	 * of data from readerData.
	 * 
	 * The TZ offset is required since timeline is based on comparing the start hr and end hr of the
	 * same day the data was collected.
	 * 
	 * @param readerData  - data from with TZ timestamp value for the first record
	 * @return the hour of day at which the timeline starts
	 */
	private int getTimelineStartHrOfDay(DataRecords readerData) {
		int rawTZOffset = 0;
		List<DataRecord> dataRecords = readerData.getDataRecords();

		// With no records the offset stays 0, so the start hour is taken at UTC.
		if (dataRecords.size() > 0) {
			String rawOffsetStr = dataRecords.get(0).getAttributeValue(TZ_OFFSET_ATTR_INDEX);
			rawTZOffset = Integer.parseInt(rawOffsetStr);
		}

		// the first record's TZ offset determines the start hour of the timeline
		TimeZone defaultTimeZone = TimeZone.getDefault();
		defaultTimeZone.setRawOffset(rawTZOffset);
		Calendar c = Calendar.getInstance();
		c.setTimeZone(defaultTimeZone);

		// Long arithmetic keeps large day counts from overflowing int; for example, 7 days is 7 *
		// 86400000 = 604800000 ms before the end time.
		long startTs = timelineEndTime - (numberOfDaysToLookBack * 86400000L);
		c.setTimeInMillis(startTs);
		int hr = c.get(Calendar.HOUR_OF_DAY);
		return hr;
	}

	/**
	 * Inner class so that app series can be loaded lazily through the enclosing reader's
	 * directory, end time and look-back. The private constructor means only prepareMlDataProcessor
	 * creates it.
	 */
	public final class TimeCapsuleMlDataProcessor {

		/**
		 * Caches each app's series, including the zero series stored after a failure, so every app
		 * file is read at most once.
		 */
		private final Map<String, List<Integer>> appRefreshAppUseSeriesMap = new HashMap<String, List<Integer>>();
		private List<Integer> wifiRadioOnSeries, wifiConnectionSeries;
		private List<Integer> batteryLevelSeries;
		/**
		 * -1 means not yet computed. A failure stores 0, so a failing summary is never retried.
		 */
		private long durationForOnChargingBattery = -1;
		private long durationForWifiConnection = -1;
		private long durationForWifiRadioOn = -1;

		// filters
		private DataFilter chargeReaderDataFilter;

		private DataFilter wifiConnectDataFilter;

		private DataFilter wifiRadioOnDataFilter;

		private TimeCapsuleMlDataProcessor() {
		}

		/**
		 * @return duration battery was on charger for the timeline. Returns 0 if any error occurs during data summarization,
		 *         errors are ignored
		 */
		public long processBatteryChargingDuration() {
			// The first call computes the value and later calls return the cached result.
			if (durationForOnChargingBattery == -1) {
				try {
					durationForOnChargingBattery = chargeReaderDataFilter.getDurationSummary();
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processBatteryChargingDuration: error processing duration", e);
					durationForOnChargingBattery = 0;
				}
			}
			return durationForOnChargingBattery;
		}

		/**
		 * @return  list of 24 hourly entries for battery level
		 */
		public List<Integer> processBatteryLevelSeries() {
			// null means not yet computed. After a failure the zero series is cached and returned
			// from then on.
			if (batteryLevelSeries == null) {
				try {
					batteryLevelSeries = chargeReaderDataFilter.getDataSeries();
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processBatteryLevelSeries: error processing data series", e);
					batteryLevelSeries = getZeroDataSeries();
				}
			}

			return batteryLevelSeries;
		}


		/**
		 * @return duration that the wifi connection was available during the last N days. Returns 0 if any error occurs during data summarization,
		 *         errors are ignored
		 * 
		 */
		public long processWifiConnectionDuration() {
			if (durationForWifiConnection == -1) {
				try {
					durationForWifiConnection = wifiConnectDataFilter.getDurationSummary();
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processWifiConnectionDuration: error processing duration", e);
					durationForWifiConnection = 0;
				}
			}
			return durationForWifiConnection;
		}


		/**
		 * Calculates the series for wifi availability/connectivity for the duration of N days ending at the timeline end-time
		 * 
		 * @return a 24-value series of hourly wifi connectivity summary
		 */
		public List<Integer> processWifiConnectionSeries() {
			if (wifiConnectionSeries == null) {
				try {
					wifiConnectionSeries = wifiConnectDataFilter.getDataSeries();
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processWifiConnectionSeries: error processing data series", e);
					wifiConnectionSeries = getZeroDataSeries();
				}
			}
			return wifiConnectionSeries;
		}

		/**
		 * Returns app usage data series for a given app
		 * 
		 * @param appName - app to check for usage
		 * @return 24 entries for app usage by every hour
		 */
		public List<Integer> processAppRefreshUsageSeries(String appName) {
			List<Integer> dataSeries = appRefreshAppUseSeriesMap.get(appName);
			if (dataSeries == null) {
				try {
					// Any exception here, including a bad offset in the app file, is logged and
					// replaced by a zero series.
					dataSeries = getAppRefreshUsageSeries(appName);
					appRefreshAppUseSeriesMap.put(appName, dataSeries);
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processAppRefreshUsageSeries: error processing usage series", e);
					dataSeries = getZeroDataSeries();
					appRefreshAppUseSeriesMap.put(appName, dataSeries);
				}
			}

			return dataSeries;
		}

		/**
		 * @return duration wifi radio was on for the timeline. Returns 0 if any error occurs during data summarization,
		 *         errors are ignored
		 */
		public long processWifiRadioOnDuration() {
			if (durationForWifiRadioOn == -1) {
				try {
					durationForWifiRadioOn = wifiRadioOnDataFilter.getDurationSummary();
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processWifiRadioOnDuration: error processing duration", e);
					durationForWifiRadioOn = 0;
				}
			}
			return durationForWifiRadioOn;
		}

		/**
		 * Calculates the series for wifi radio-on state for the duration of N days ending at the timeline end-time
		 * 
		 * @return a 24-value series of hourly wifi radio-on summary
		 */
		public List<Integer> processWifiRadioOnSeries() {
			if (wifiRadioOnSeries == null) {
				try {
					wifiRadioOnSeries = wifiRadioOnDataFilter.getDataSeries();
				} catch (Exception e) {
					logger.e("TimeCapsuleMlDataProcessor.processWifiRadioOnSeries: error processing data series", e);
					wifiRadioOnSeries = getZeroDataSeries();
				}
			}
			return wifiRadioOnSeries;
		}

		/**
		 * Returns a new mutable list of 24 zeros on each call, one per hour of the day.
		 */
		private List<Integer> getZeroDataSeries() {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < 24; i++) {
				list.add(0);
			}
			return list;
		}

	}
}
