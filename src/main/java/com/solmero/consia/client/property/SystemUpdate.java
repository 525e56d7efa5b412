package com.solmero.consia.client.property;

import android.content.Context;

import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.consia.network.system.SystemResource;

/**
 * System App update interface
 *
 */
public interface SystemUpdate {

	/**
	 * Method to download properties from the server and write to database.
	 * @param context
	 * Application context.
	 * @param systemResource
	 * Server resource to download from.
	 * @param propDao
	 * Property dao for saving properties.
	 * @param deviceInfo
	 * Device information.
	 */
	void downloadProps(Context context, SystemResource systemResource,
			PropertyDao propDao, DeviceInfo deviceInfo);

	/**
	 * Downloads latest event black list from server.
	 * @param context
	 *          Application context.
	 * @param systemResource
	 *          Server resource to download from.
	 * @param propDao
	 *          Property dao.
	 * @param eventBlackList
	 *          Event black list dao.
	 */
	void downloadEventBlacklist(Context context,
			SystemResource systemResource, PropertyDao propDao,
			EventBlacklistDao eventBlackList);

	/**
	 * Reads settings file and stores the values in the property table.
	 */
	void parseSettingsFileAndSave(Context context,
			PropertyDao propertyDao, EventBlacklistDao EventBlackListDao);
	
}
