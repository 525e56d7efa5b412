package com.solmero.consia.client.property.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.google.common.collect.Lists;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.client.handler.SettingsHandler;
import com.solmero.consia.client.property.SystemUpdate;
import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.consia.network.system.messagebeans.AuditLogBean;
import com.solmero.consia.network.system.messagebeans.EventBlacklistBean;
import com.solmero.consia.network.system.messagebeans.EventBlacklistItemBean;
import com.solmero.consia.network.system.messagebeans.PropertyBean;
import com.solmero.consia.network.system.messagebeans.PropertyListBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Consia system update impl
 *
 */
@SuppressWarnings("unchecked")
public class ConsiaSystemUpdateImpl implements SystemUpdate {

	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * Filled on first use by getListOfServicesNeedRescheduling and reused after that.
	 */
	private final List<String> servicesNeedReschedulingList = new ArrayList<String>();
	
	/**
	 * Returns true only when a watched property changed value. Errors are logged, not thrown. If
	 * the blacklist step fails, the flag from the property step is still returned.
	 */
	public boolean loadInitialPropertiesFromFile(Context context, PropertyDao propertyDao,
			EventBlacklistDao eventBlackList) {
		
		boolean rescheduleServices = false;
		// clear cached value
		propertyDao.clearCache();
		
		//Load the properties from the settings file to system props.
		final SettingsHandler settingsHandler = new SettingsHandler();
		// The debug directory is read first because the settings file lookup depends on it.
		try {
			String debugDir = getDebugDir(propertyDao);
			parseSettingsFile(context, settingsHandler, debugDir);
			rescheduleServices = saveProperties(context, propertyDao,
					settingsHandler.getProperties());
			// This list must be mutable, because local launcher entries are appended to it below.
			List<EventBlacklistEntity> blacklist = settingsHandler
					.getEventBlacklistItems();
			
			//Add local entries with the blacklist.
			blacklist.addAll(readLocalEntries(context));
			saveEventBlackList(eventBlackList, blacklist);
		} catch (Exception e) {
			logger.e("Error loadInitialPropertiesFromFile . ", e);
		}
		return rescheduleServices;
	}
	
	private String getDebugDir(PropertyDao propertyDao) {
		// An empty string is used when DEBUG_DIR cannot be read, and it is still passed on to the
		// file lookup.
		String debugDir="";
		try {
			debugDir = propertyDao.getStringValue("DEBUG_DIR");
		} catch (Exception e) {
			logger.e("Error getDebugDir:", e);
		}
		return debugDir;
	}
	
	/** 
	 * Loads the settings from the settings file
	 * to the database.
	 * @param context Application context.
	 * @param propertyDao DAO object for inserting the properties.
	 * @param eventBlackList DAO object for inserting event blacklist items.
	 */
	@Override
	public void parseSettingsFileAndSave(Context context, PropertyDao propertyDao,
			EventBlacklistDao eventBlackList) {
		// Never throws, so the broadcast below depends only on the returned flag.
		boolean rescheduleServices = loadInitialPropertiesFromFile(
				context, propertyDao,
				eventBlackList);
			//Inform relevant services of property changes.
			if (rescheduleServices) {
				rescheduleServices(context);
			}
	}	

	private void saveEventBlackList(EventBlacklistDao eventBlackList,
			List<EventBlacklistEntity> blacklist) throws PersistenceException {
		// A null or empty list leaves the stored blacklist untouched instead of clearing it.
		if (blacklist != null && blacklist.size() > 0) {
			eventBlackList.deleteAndReplaceAll(blacklist);
		}
	}

	/**
	 * @param context
	 * Application context.
	 * @param propertyDao
	 * property dao.
	 * @param propList
	 * List of properties from the XML file.
	 * @throws PersistenceException
	 * when DB Error.
	 */
	private boolean saveProperties(Context context, PropertyDao propertyDao,
			List<PropertyEntity> propList) throws PersistenceException {

		boolean rescheduleServices = false;
		// |= does not short-circuit, so every property is still saved after the flag becomes true.
		for (PropertyEntity prop : propList) {
			rescheduleServices |= updateInsertProperty(propertyDao,
					prop.getName(), prop.getServerValue());
		}
		return rescheduleServices;
	}

	/**
	 * Parses the consia_settings.xml file and loads the settings to the
	 * provided handler object.
	 * 
	 * @param context
	 *            Application context.
	 * @param settingsHandler
	 *            Handler receiving the parsed settings.
	 * @param debugDir
	 *            Debug directory passed on to the settings file lookup.
	 * @throws SAXException
	 * @throws IOException
	 */
	private static void parseSettingsFile(Context context,
			SettingsHandler settingsHandler, String debugDir) throws SAXException,
			IOException {
		logger.d("Parsing consia_settings.xml file and saving to the DB.");
		// is stays null if getSettingsFile throws. Close errors are ignored so they cannot hide a
		// parse exception.
		InputStream is = null;
		try {
			is = FileUtil.getSettingsFile(context, "consia_settings.xml",
					debugDir);
			Xml.parse(new InputStreamReader(is), settingsHandler);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (final Exception e) {
				// Do nothing.
			}
		}
	}

	/**
	 * Downloads properties from the server, and persists them to the database.
	 * 
	 * @param context
	 *            Application context.
	 * @param systemResource
	 *            Server resource to download from.
	 * @param propDao PropertyDao object for updating properties.
	 * @param deviceInfo
	 *            DeviceInfo object
	 */
	@Override
	public void downloadProps(Context context, SystemResource systemResource, PropertyDao propDao,
			DeviceInfo deviceInfo) {

		logger.d("Downloading properties from server.");
		boolean rescheduleServices = false;

		try {

			// When downloads are disabled, no server request is made.
			boolean downloadPropsEnabled = propDao
					.getBooleanValue("DOWNLOAD_PROPS_ENABLED");
			if (downloadPropsEnabled) {

				PropertyListBean propListBean = systemResource
						.getProperties(new AuditLogBean(
								deviceInfo.getTimezone(), SnapdragonSystemUtils
										.getDeviceId(deviceInfo), deviceInfo
										.getAppVersion(),
										SnapdragonSystemUtils
										.getMyVersion(context)));

				// A null response or property list saves nothing and does not trigger a
				// reschedule.
				if (propListBean != null && propListBean.getProperties() != null) {
					List<PropertyBean> properties = propListBean.getProperties();
					logger.d("Downloaded " + properties.size()
							+ " properties from server.");
					for (PropertyBean prop : properties) {
						// Every property is written even after the flag is set, for the same
						// reason as in saveProperties.
						rescheduleServices |= updateInsertProperty(propDao,
								prop.getName(), prop.getData());
					}
				} else {
					logger.d("No properties downloaded from server.");
				}
			} else {
				logger.d("Download props disabled.");
			}
		} catch (Exception e) {
			logger.e("Error downloading properties from server.", e);
		}
		//Inform relevant services of property changes.
		if (rescheduleServices) {
			// Properties written before an exception still trigger the broadcast, because the flag
			// keeps whatever was set before the failure.
			rescheduleServices(context);
		}
	}

	/**
	 * If the {@code context} is not null, this method broadcasts an intent with action:
	 * {@code com.solmero.consia.intent.action.INTERNAL_REBOOT} which tells the relevant services
	 * to get rescheduled, if needed.
	 * @param context
	 * Application context.
	 */
	private void rescheduleServices(Context context) {
		// A null context skips the broadcast, so services are not told of the change.
		if (context != null) {
			logger.d("Properties downloaded require a restart of services. Calling bootreceiver of Consia.");
			context.sendBroadcast(new Intent(
					"com.solmero.consia.intent.action.INTERNAL_REBOOT"));
		}
	}
	
	/**
	 * Updates the property with the given name and the value. If the value
	 * has changed, and the property is included in the list returned by
	 * {@code getListOfServicesNeedRescheduling} method, a boolean value of
	 * {@code true} is returned to indicate that some of the services have
	 * to be rescheduled.
	 * @param propDao
	 * Property dao.
	 * @param name
	 * name of the property.
	 * @param value
	 * value of the property.
	 * @return
	 * boolean value indicating whether services need to be rescheduled.
	 * @throws PersistenceException
	 * when DB error occurs.
	 */
	private boolean updateInsertProperty(PropertyDao propDao, String name,
			String value) throws PersistenceException {
		// The stored value is re-read after the write, so the comparison uses what the DAO holds,
		// not the raw input.
		String existingValue = propDao.getStringValue(name);
		propDao.setServerValue(name, value);
		String newValue = propDao.getStringValue(name);
		boolean rescheduleServices = checkIfServicesNeedRescheduling(getListOfServicesNeedRescheduling(),
				name, existingValue, newValue);
		logger.d("Successfully inserted or updated downloaded property "
				+ name + ": " + value + " in database.");
		return  rescheduleServices;
	}
	
	/**
	 * Checks if the given changed property requires a reschedule to occur. This is done
	 * by checking if the {@code name} is in the given {@code changedProperties}
	 * list or not, and also comparing the two values {@code value1} and {@code value2} to find out if they
	 * differ or not.
	 * @param changedProperties
	 * List of property names that require rescheduling.
	 * @param name
	 * Name of the property
	 * @param value1
	 * Previous value of the property.
	 * @param value2
	 * New value of the property.
	 * @return
	 * boolean indicating whether services need to be rescheduled or not.
	 */
	private boolean checkIfServicesNeedRescheduling(
			List<String> changedProperties, String name, String value1, String value2) {
		// Comparison ignores case, and null versus non-null counts as a change. Both sides are
		// tested because equalsIgnoreCase(null) is false. Example: "TRUE"→"true" gives false,
		// null→"5" gives true, null→null gives false.
		return (changedProperties.contains(name) && 
				((value1 != null && !value1.equalsIgnoreCase(value2)) || 
						(value2 != null && !value2.equalsIgnoreCase(value1))));
	}
	
	/**
	 * Returns a list of changed properties that will cause a service to reschedule.
	 * @return
	 * A list of property names.
	 */
	private List<String> getListOfServicesNeedRescheduling() {
		// Populated only while empty, so the names are added once per instance.
		if (servicesNeedReschedulingList.size() <= 0) {
			servicesNeedReschedulingList.add("CAPTURE_SERVICE_ENABLED");
			servicesNeedReschedulingList.add("CAPTURE_INTERVAL");
			servicesNeedReschedulingList.add("WIFI_EVENT_SERVICE_ENABLED");
			servicesNeedReschedulingList.add("PROCESS_EVENT_SERVICE_ENABLED");
			servicesNeedReschedulingList.add("PROCESS_EVENT_INTERVAL");
			servicesNeedReschedulingList.add("LOCATION_SERVICE_ENABLED");
			servicesNeedReschedulingList.add("LOCATION_SERVICE_RUN_INTERVAL");
			servicesNeedReschedulingList.add("SYSTEM_UPDATE_INTERVAL");
		}
		return servicesNeedReschedulingList;
	}

	/**
	 * Downloads event black list from the server and stores them into DB.
	 * 
	 * @param context
	 *            Application context.
	 * @param propDao
	 *            Property dao.
	 * @param blackListDao
	 *            Event black list dao.
	 */
	@Override
	public void downloadEventBlacklist(Context context, SystemResource systemResource,
			PropertyDao propDao, EventBlacklistDao blackListDao) {

		try {
			boolean downloadBlacklistEnabled = propDao
					.getBooleanValue("DOWNLOAD_BLACKLIST_ENABLED");

			if (downloadBlacklistEnabled) {
				EventBlacklistBean eventBlackList = systemResource
						.getEventBlacklist();
				// A null response or list writes nothing to the blacklist table.
				if (eventBlackList != null
						&& eventBlackList.getBlacklist() != null) {
					List<EventBlacklistItemBean> blacklist = eventBlackList
							.getBlacklist();
					logger.d("Downloaded " + blacklist.size()
							+ " blacklist events from server.");

					// Convert the bean to an entity.
					List<EventBlacklistEntity> blackListEntities = new ArrayList<EventBlacklistEntity>();
					for (EventBlacklistItemBean item : blacklist) {
						EventBlacklistEntity entity = new EventBlacklistEntity(item.getName(),
								item.getCategory(), item.getDetail(),
								true, false);
						blackListEntities.add(entity);
					}
					blackListDao.batchInsert(blackListEntities);
				} else {
					logger.d("No event blacklist returned from server.");
				}
			} else {
				logger.d("Download event blacklist disabled.");
			}

		} catch (Exception e) {
			logger.e("Error downloading event blacklist from server.", e);
		}
	}
	
	/**
	 * Builds local blacklist entries for the launcher apps.
	 * @param context
	 * Application context.
	 * @return
	 * Local blacklist entries as a list of {@code EventBlacklistEntity} objects.
	 * @throws SAXException
	 * @throws IOException
	 */
	private List<EventBlacklistEntity> readLocalEntries(
			Context context) throws SAXException, IOException {
		final List<EventBlacklistEntity> list = Lists.newArrayList();
		final Iterable<String> launcherApps = AndroidSystemUtils.getLauncherApp(context);
		for (String item : launcherApps) {
			EventBlacklistEntity entity = new EventBlacklistEntity(item, item, true, false);
			list.add(entity);
		}
		return list;
	}

}
