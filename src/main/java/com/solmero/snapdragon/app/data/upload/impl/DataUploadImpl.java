/*
 * Gathers device, app-status, managed-app and event data into a DataUploadBean and sends it
 * through the network API. It also zips classifier files on disk and uploads them. The instance
 * field lastEventId carries state across one upload. uploadData seeds it from the stored id,
 * getEvents raises it to the highest event id sent, and saveUploadResult persists it only when the
 * server reports "success". Event, property and ML data come from a separately acquired Consia
 * database, and each helper releases its handle in a finally block.
 */
package com.solmero.snapdragon.app.data.upload.impl;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.client.predict.impl.MLPredictUtils;
import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.utils.CreateAnonymisedContacts;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.snapdragon.app.data.upload.DataUpload;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;
import com.solmero.snapdragon.app.utils.GlancePromotionUtils;
import com.solmero.snapdragon.app.utils.SystemUtil;
import com.solmero.snapdragon.app.utils.Util;
import com.solmero.snapdragon.network.SnapdragonResource;
import com.solmero.snapdragon.network.messagebeans.AppStatusBean;
import com.solmero.snapdragon.network.messagebeans.DataUploadBean;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.ManagedAppBean;
import com.solmero.snapdragon.network.messagebeans.SnapdragonEventBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;

import javax.inject.Named;

import roboguice.inject.ContextScopedProvider;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class DataUploadImpl extends ContextScopedProvider<DataUpload> implements DataUpload {

	private static final Logger logger = LoggerFactory.getLogger();
	@Inject
	private DeviceStatus deviceStatus;
	@Inject
	@Named("SnapdragonAppVersion")
	private String snapdragonAppVersion;
	@Inject
	private DeviceInfo deviceInfo;
	@Inject
	private LoadingCache<String, Optional<PackageInfo>> appPackageInfoCache;
	@Inject
	private NetworkApi networkApi;
	private static final String SYS_PROP_POWER_SUPPLY_CURRENT_NOW = "POWER_SUPPLY_CURRENT_NOW";
	private static final String SYS_PROP_POWER_SUPPLY_ENERGY_FULL = "POWER_SUPPLY_ENERGY_FULL";

	/**
	 * Valid only between the start of uploadData and its saveUploadResult call; getDataUploadBean
	 * alone also updates it when asked for events.
	 */
	private long lastEventId = 0;

	/**
	 * This method takes all of the data from the user and pushes it to the cloud.
	 *
	 * @param db      handle
	 * @param context
	 * @return the upload result returned by the remote resource
	 * @throws Exception
	 */
	@Override
	public DataUploadResultBean uploadData(BatteryAppDatabase db, Context context) throws Exception {
		DataUploadResultBean result = new DataUploadResultBean();
		// Seeded first, so that if events are not included, the same stored id is written back on
		// success.
		lastEventId = db.getKeyValueDao().getLongValue("SDA_LAST_UPLOADED_EVENT_ID");
		DataUploadBean d = getDataUploadBean(db, context, isIncludeEvents(db));
		d.setCiid(Util.getCiid(db, context));

		logger.d("DataUploadImpl.uploadData: uploading data");
		SnapdragonResource res = networkApi.getSnapdragonResource();
		// With no resource available, the freshly constructed result bean is what gets saved and
		// returned.
		if (res != null) {
			result = res.uploadData(d, getQueryStringParameters());
		} else {
			logger.d("DataUploadImpl.uploadData: cannot upload data, SnapdragonResource is null");
		}

		saveUploadResult(db, result);

		return result;
	}

	/**
	 * Saves the data upload result into State
	 *
	 * @param db     handle
	 * @param result info about the data upload result
	 * @throws PersistenceException
	 */
	private void saveUploadResult(BatteryAppDatabase db, DataUploadResultBean result) throws PersistenceException {
		// The string literal comparison tolerates a null result code. Any other value leaves the
		// stored event id unchanged, so the same events are offered again next time.
		if ("success".equals(result.getResult())) {
			// update last event id only if data upload was successful.
			db.getKeyValueDao().setValue("SDA_LAST_UPLOADED_EVENT_ID", String.valueOf(lastEventId));
		} else {
			logger.d("DataUploadService.uploadData: data upload failed, status code: " + result);
		}
	}

	/**
	 * Determines whether events should be included in the data upload
	 *
	 * @param db handle
	 * @return true if the events should be included in data upload, false otherwise
	 * @throws PersistenceException
	 */
	private boolean isIncludeEvents(BatteryAppDatabase db) throws PersistenceException {
		// Events are sent when either the property is set or ML data upload is enabled.
		boolean res = db.getPropertyDao().getBooleanValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS") || MLUtils.isMLDataUploadEnabled();
		return res;
	}

	@Override
	public DataUploadBean getDataUploadBean(BatteryAppDatabase db, Context context, boolean getEvents) throws Exception {

		String timeZoneOffset = this.deviceInfo.getTimezone();
		String deviceId = SnapdragonSystemUtils.getDeviceId(this.deviceInfo);

		// The cache's Optional must hold a value: Optional.get() throws when it is absent, and
		// LoadingCache.get can throw if loading fails.
		PackageInfo packageInfo = appPackageInfoCache.get(context.getPackageName()).get();

		DataUploadBean d = new DataUploadBean();
		d.setSnapdragonAppVersion(snapdragonAppVersion);
		// Upload time is epoch milliseconds taken when the bean is built.
		d.setTime(new java.util.Date().getTime());
		d.setTimeZone(timeZoneOffset);
		d.setDeviceId(deviceId);
		d.setFirstInstallTime(new Date(packageInfo.firstInstallTime).getTime());
		d.setFirstInstallTimeTz(db.getPropertyDao().getStringValue("SDA_FIRST_INSTALL_TIMEZONE"));
		d.setAppStatus(getAppStatus(db, context));
		d.setManagedApps(getManagedApps(db));
		// When false, setEvents is never called, so the bean's events stay at whatever the bean
		// defaults to.
		if (getEvents) {
			d.setEvents(getEvents(db));
		}
		d.setGpsEnabled(deviceStatus.isGPSEnabled());
		d.setScreenBrightnessLevel(deviceStatus.getSystemScreenBrightness());
		d.setLocationUnavailable(deviceStatus.isLocationUnavailabe());
		d.setGlsCapable(SystemUtil.isGoogleServicesInstalled(context));
		d.setAppVersionCode(packageInfo.versionCode);
		d.setGlanceCandidate(GlancePromotionUtils.isGlanceCandidate(context));
		d.setInstalledGlance(GlancePromotionUtils.isGlanceInstalled(context));

		// Runs last; its IO or number-format exceptions propagate out of getDataUploadBean.
		attachBatteryMah(d);

		return d;
	}

	private void attachBatteryMah(DataUploadBean d) throws FileNotFoundException, IOException {
		File uEvenetFile = new File("/sys/class/power_supply/battery/uevent");

		// A missing file is only logged, and neither battery field is set.
		if (!uEvenetFile.exists()) {
			logger.d("Required battery stat file does not exist - "
					+ "/sys/class/power_supply/battery/uevent");
		} else {
			// The uevent file holds KEY=VALUE lines, which is the format Properties.load parses.
			Properties prop = new Properties();
			FileInputStream instream = new FileInputStream(uEvenetFile);
			prop.load(instream);
			instream.close();

			if (prop.containsKey(SYS_PROP_POWER_SUPPLY_CURRENT_NOW)) {
				// Integer.parseInt throws NumberFormatException for a non-integer value, which
				// aborts the whole upload bean.
				d.setBatteryCurrentNow(Integer.parseInt(prop.getProperty(SYS_PROP_POWER_SUPPLY_CURRENT_NOW)));
			} else {
				logger.d("Battery stat property does not exist - " + SYS_PROP_POWER_SUPPLY_CURRENT_NOW);
			}

			if (prop.containsKey(SYS_PROP_POWER_SUPPLY_ENERGY_FULL)) {
				// The ENERGY_FULL value is stored as capacity exactly as read, with no unit
				// conversion.
				d.setBatteryCapacityMah(Integer.parseInt(prop.getProperty(SYS_PROP_POWER_SUPPLY_ENERGY_FULL)));
			} else {
				logger.d("Battery stat property does not exist - " + SYS_PROP_POWER_SUPPLY_ENERGY_FULL);
			}
		}
	}

	private Set<Map.Entry<String, String>> getQueryStringParameters() {
		// create the upload parameters.  use a map to help build URL
		Map<String, String> uploadParams = new HashMap<String, String>();
		// The result is a single entry, dataUploadVers=1, passed to the resource as a set of
		// entries.
		uploadParams.put(DATA_UPLOAD_PARAM_NAME_VERSION, "1");

		return uploadParams.entrySet();
	}

	private AppStatusBean getAppStatus(BatteryAppDatabase db, Context context) throws Exception {
		AppStatusBean appStatusBean = new AppStatusBean();

		// Most values come from the property DAO (settings), and the AR_*, SDA_VIDEO*,
		// SDA_SUBSCRIBE* and PROMOTE_* ones from the key-value DAO.
		appStatusBean.setMainAppOn(db.getPropertyDao().getBooleanValue("GLOBAL_ENABLED"));

		appStatusBean.setWifiOn(db.getPropertyDao().getBooleanValue("WIFI_MGMT_ENABLED"));
		appStatusBean.setAppRefreshOn(db.getPropertyDao().getBooleanValue("REFRESH_MGMT_ENABLED"));
		appStatusBean.setInactivityShutdownMode(db.getPropertyDao().getStringValue("INACTIVITY_SHUTDOWN"));
		appStatusBean.setBenefit(db.getKeyValueDao().getIntValue("AR_USER_BENEFIT"));
		appStatusBean.setBenefitTime(db.getKeyValueDao().getLongValue("AR_USER_BENEFIT_GENERATED_TIME"));
		appStatusBean.setOngoingNotificationOn(db.getPropertyDao().getBooleanValue("ONGOING_NOTIFICATION"));
		appStatusBean.setLpmEnabled(db.getPropertyDao().getBooleanValue("LPM_ENABLED"));
		appStatusBean.setLpmPercentage(db.getPropertyDao().getIntValue("LPM_PERCENTAGE_THRESHOLD"));
		appStatusBean.setArBgDataOffInactiveLongDuration(db.getPropertyDao().getLongValue("AR_BGDATA_OFF_INACTIVE_LONG_DURATION"));
		appStatusBean.setArSkipConnectedChargingRule(db.getPropertyDao().getBooleanValue("APP_REFRESH_SKIP_CONNECTED_CHARGING_RULE"));
		appStatusBean.setWifiUserOverrideMinDuration(db.getPropertyDao().getLongValue("WIFI_USER_OVERRIDE_MINIMUM_DURATION"));
		appStatusBean.setArShowConnectedState(db.getPropertyDao().getBooleanValue("SDA_APP_REFRESH_SHOW_CONNECTED_STATE"));

		appStatusBean.setWidgetInstalledBatteryLevel(AppWidgetController.isBatteryPresent(context));
		appStatusBean.setWidgetInstalledMobileData(AppWidgetController.isMobileRadioPresent(context));
		appStatusBean.setWidgetInstalledMulti(AppWidgetController.isSwitch5Present(context));
		appStatusBean.setWidgetInstalledLPM(AppWidgetController.isLPMPresent(context));
		// Learning-mode state is computed from the battery database, not read as a stored flag.
		appStatusBean.setInIlm(IlmUtils.isInLearningMode(db));

		appStatusBean.setNumLaunches(db.getPropertyDao().getIntValue("SDA_SPLASH_SCREEN_DISPLAY_COUNT"));

		appStatusBean.setNumWifiUserChanges(db.getPropertyDao().getIntValue("WIFI_USER_OVERRIDE_CHANGE_COUNT"));

		appStatusBean.setCrRegularEnabled(db.getPropertyDao().getStringValue("CR_REGULAR_ENABLED"));
		appStatusBean.setCrRegularTime(db.getPropertyDao().getLongValue("CR_REGULAR_TIME"));
		appStatusBean.setCrExtraEnabled(db.getPropertyDao().getStringValue("CR_EXTRA_ENABLED"));
		appStatusBean.setCrRegularShowCount(db.getPropertyDao().getLongValue("CR_REGULAR_SHOW_COUNT"));
		appStatusBean.setCrExtraShowCount(db.getPropertyDao().getLongValue("CR_EXTRA_SHOW_COUNT"));

		appStatusBean.setVideosLaunched(db.getKeyValueDao().getIntValue("SDA_VIDEO_LAUNCH_NUMBER"));
		appStatusBean.setVideosSubscribed(db.getKeyValueDao().getBooleanValue("SDA_SUBSCRIBE_CLICKED"));
		appStatusBean.setGlancePromoResp(db.getKeyValueDao().getStringValue("PROMOTE_GLANCE_PROMOTION_RESPONSE"));

		// Consia data is added last, and its lookup failures do not fail the whole status bean.
		attachConsiaData(appStatusBean);

		return appStatusBean;
	}

	/**
	 * Attaches Consia data to AppStatusBean
	 *
	 * @param appStatusBean
	 */
	private void attachConsiaData(AppStatusBean appStatusBean) {
		// On PersistenceException the proximity flag is simply left unset.
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		try {
			appStatusBean.setWifiProximityCheck(consiaDb.getPropertyDao().getBooleanValue("LOCATION_SERVICE_CHECK_FOR_WIFI_IN_PROXIMITY"));
		} catch (PersistenceException pe) {
			logger.e("Unabled to get location wifi proximity information", pe);
		} finally {
			if (consiaDb != null) {
				consiaDb.release();
			}
		}
	}


	private Collection<ManagedAppBean> getManagedApps(BatteryAppDatabase db) throws Exception {

		Collection<ManagedAppBean> apps = new ArrayList<ManagedAppBean>();
		// A null collection yields an empty list, not null.
		Collection<AppRefreshStateEntity> appRefreshStates = db.getAppRefreshStateDao().get();

		if (appRefreshStates != null) {
			for (AppRefreshStateEntity appRefreshState : appRefreshStates) {
				ManagedAppBean managedAppBean = new ManagedAppBean();
				managedAppBean.setPackageName(appRefreshState.getPkg());

				// A null mode becomes "", so the learning suffix is added without a separator.
				String setting = appRefreshState.getMode() != null ? appRefreshState.getMode() : "";
				// Read once per managed app, inside the loop.
				boolean ilmEnabled = db.getPropertyDao().getBooleanValue("ILM_ENABLED");
				// For example, mode "OFF" with learning and ILM enabled gives "OFF_ILM". A null
				// mode with learning and ILM disabled gives "NALM".
				if (appRefreshState.isLearning()) {
					if (ilmEnabled) {
						setting += setting.length() > 0 ? "_" + BatteryAppConstants.LearningMode.ILM.toString() : BatteryAppConstants.LearningMode.ILM.toString();
					}else {
						setting += setting.length() > 0 ? "_" + BatteryAppConstants.LearningMode.NALM.toString() : BatteryAppConstants.LearningMode.NALM.toString();
					}
				}
				managedAppBean.setArSetting(setting);

				managedAppBean.setAllowedSyncTime(appRefreshState.getNumberMinsAllowedSync());
				apps.add(managedAppBean);
			}
		}

		return apps;
	}


	/**
	 * This grabs all of the events recorded for this phone that may benefit
	 * from being uploaded to the remote resource.  Not all events are uploaded, but rather just those that
	 * the remote resource has data use for.
	 *
	 * @param db handle
	 * @return Collection of SnapdragonEventBeans to be uploaded
	 * @throws Exception
	 */
	private Collection<SnapdragonEventBean> getEvents(BatteryAppDatabase db) throws Exception {

		// grab the last event that was uploaded (last time data was uploaded)
		long lastUploadedEvent = db.getKeyValueDao().getLongValue("SDA_LAST_UPLOADED_EVENT_ID");

		//Get a  list of all new events since the last event uploaded
		long daysBack = db.getPropertyDao().getLongValue("SDA_DATA_UPLOAD_EVENTS_MAX_DAYS_BACK");
		// daysBack is passed straight to the DAO together with the id cursor.
		List<EventEntity> events = loadEventsToUpload(lastUploadedEvent, daysBack);

		// Stays null when the loader returns null; an empty list yields an empty collection
		// instead.
		Collection<SnapdragonEventBean> eventBeans = null;

		if (events != null) {
			eventBeans = new ArrayList<SnapdragonEventBean>();
			// Reset to the stored cursor before scanning, so it never moves backwards. For
			// example, stored 40 and ids 41, 45, 43 give 45.
			lastEventId = lastUploadedEvent;
			for (EventEntity eventEntity : events) {
				eventBeans.add(copyEventEntity(eventEntity));
				// A running maximum is kept because the loop does not depend on event order.
				if (eventEntity.getId() > lastEventId) {
					lastEventId = eventEntity.getId();
				}
			}
		}

		return eventBeans;
	}

	/**
	 * Copies fields of the <code>eventEntity</code> into a corresponding bean object
	 *
	 * @param eventEntity an event entity to copy fields from
	 * @return a new instance of a bean object with copied values
	 */
	private SnapdragonEventBean copyEventEntity(EventEntity eventEntity) {
		SnapdragonEventBean sEvent = new SnapdragonEventBean();
		sEvent.setDetail(eventEntity.getEventType().getDetail());
		sEvent.setEndCharge(eventEntity.getEndCharge());
		sEvent.setStartCharge(eventEntity.getStartCharge());
		sEvent.setEndDate(eventEntity.getEndDate());
		sEvent.setEndDateTz(convertOffsetToGMT(eventEntity.getEndDateTz()));
		sEvent.setEndMobileData(eventEntity.getEndMobileData());
		sEvent.setStartMobileData(eventEntity.getStartMobileData());
		sEvent.setEndWifiData(eventEntity.getEndWifiData());
		sEvent.setStartWifiData(eventEntity.getStartWifiData());
		sEvent.setEventId(eventEntity.getId());
		sEvent.setStartDate(eventEntity.getStartDate());
		sEvent.setStartDateTz(convertOffsetToGMT(eventEntity.getStartDateTz()));
		sEvent.setType(eventEntity.getEventType().getType());
		sEvent.setCpuStart(eventEntity.getStartCpuTime());
		sEvent.setCpuEnd(eventEntity.getEndCpuTime());

		return sEvent;
	}

	/**
	 * Loads from the Consia database with its own handle, released in finally whether the load
	 * succeeds or fails.
	 */
	private List<EventEntity> loadEventsToUpload(long lastUploadedEvent, long daysBack) throws PersistenceException {
		ConsiaDatabase consiaDatabase = ConsiaDatabaseFactory.getInstance().getDb();
		List<EventEntity> events;
		try {
			events = consiaDatabase.getEventDao().getEventsSince(lastUploadedEvent, daysBack);
			// A null result makes size() throw, and that exception is wrapped below like any DAO
			// failure.
			logger.d("Loaded " + events.size() + " events to upload.");
		} catch (Exception e) {
			// Every failure surfaces as a PersistenceException carrying the starting id.
			throw new PersistenceException("Failed to load events since " + lastUploadedEvent, e);
		} finally {
			if (consiaDatabase != null) {
				consiaDatabase.release();
			}
		}
		return events;
	}

	// cache objects for speed for next method
	static final Calendar cal = new GregorianCalendar();
	/**
	 * Pattern "Z" formats a zone as a sign plus four digits, for example +0100.
	 */
	static final DateFormat df = new SimpleDateFormat("Z");

	/**
	 * The offset is in milliseconds, as SimpleTimeZone takes it. For example, 3600000 gives
	 * "+0100" and -18000000 gives "-0500".
	 */
	private static String convertOffsetToGMT(int offset) {

		// speed it up a bit - use static objects and reset them
		cal.set(Calendar.ZONE_OFFSET, offset);
		// The printed zone comes from the formatter's time zone, which is replaced on every call
		// because the formatter is shared.
		df.setTimeZone(new SimpleTimeZone(offset, "GMT"));
		// intern() returns the canonical instance, so repeated offsets share one string.
		return df.format(cal.getTime()).intern();
	}


	/**
	 * Processes/prepares machine learning data to be uploaded
	 * and transfers it to the remote resource
	 *
	 * @param db      Handle to the App Database
	 * @param context Activity Context
	 * @return <code>false</code> if the CIID is not set and nothing was uploaded, <code>true</code> otherwise
	 * @throws Exception
	 */
	@Override
	public boolean uploadMlData(BatteryAppDatabase db, Context context) throws Exception {
		String ciid = Util.getCiid(db, context);

		// A blank or whitespace-only CIID counts as missing, and no files are touched.
		if (ciid == null || ciid.trim().length() == 0) {
			logger.d("CIID not set. ML data upload was skipped.");
			return false;
		}

		File classifierDataDir = MLPredictUtils.getRootDir();
		File tmpDir = MLPredictUtils.getTempDir();

		String contactsFileName = ClassifierConstants.PredictionType.CONTACTS.getName().concat(".qff");
		File contactsFilePath = new File(classifierDataDir, contactsFileName);
		List<File> zipFiles;
		// Contacts data is included only when the accepted EULA version is exactly 2 and the
		// contacts file exists. Otherwise, files named for contacts are passed as an exclusion.
		if (Util.getEULAAcceptedVersion(db) == 2
				&& contactsFilePath.exists()) {

			// create a anonymised version of the classifier data files
			CreateAnonymisedContacts anonymiser = new CreateAnonymisedContacts(classifierDataDir);
			// The anonymised copy must exist before zipping so that it is picked up by the
			// extension filter.
			anonymiser.createAnonymisedFile();

			// A null exclusion list is passed here, unlike the other branch. A null extension from
			// getUploadFileExt is passed through unchanged.
			zipFiles = FileUtil.zipFilesInDir(classifierDataDir, getUploadFileExt(), tmpDir,
					2000000L, null);

			// Runs only after a successful zip; an exception from zipping skips it.
			anonymiser.cleanUp();
		} else {
			zipFiles =
					FileUtil.zipFilesInDir(classifierDataDir, getUploadFileExt(), tmpDir,
							2000000L, new String[]{ClassifierConstants.PredictionType.CONTACTS.getName()});
		}

		// A null or empty zip list skips the network entirely, yet the method still returns true.
		if (null != zipFiles && zipFiles.size() > 0) {
			SnapdragonResource res = networkApi.getSnapdragonResource();
			for (File zipFile : zipFiles) {
				// An exception here stops the loop, and the remaining zips are neither uploaded
				// nor deleted.
				res.upload(zipFile, zipFile.getName(), ciid);
				logger.d("File " + zipFile.getName() + " was uploaded successfully");
				// Each zip is deleted right after its own upload, and the boolean result of delete
				// is ignored.
				zipFile.delete();
			}
		}

		return true;
	}

	/**
	 * Return extension of the samples file to be uploaded.
	 *
	 * @return the extension without a leading dot, or null if it could not be read
	 */
	private String getUploadFileExt() {
		ConsiaDatabase consiaDatabase = ConsiaDatabaseFactory.getInstance().getDb();
		String fileExt = null;
		try {
			fileExt = consiaDatabase.getPropertyDao().getStringValue("SAMPLES_FILE_EXTENSION");
			// Only one leading dot is removed; for example, ".dat" becomes "dat".
			if (fileExt != null && fileExt.startsWith(".")) {
				fileExt = fileExt.substring(1, fileExt.length());
			}
		} catch (PersistenceException e1) {
			// The failure is only printed, and null is returned.
			e1.printStackTrace();
		} finally {
			if (consiaDatabase != null) {
				consiaDatabase.release();
			}
		}
		return fileExt;
	}
}
