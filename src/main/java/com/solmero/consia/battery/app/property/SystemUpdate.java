/*
 * Contract for refreshing stored configuration in two ways: pulling properties and the app refresh
 * list from the server, and loading them from the bundled settings file. Implementations get the
 * DAOs, context and network access as call arguments rather than holding them.
 */
package com.solmero.consia.battery.app.property;

import android.content.Context;

import com.solmero.consia.battery.app.data.dao.AppRefreshInfoDao;
import com.solmero.consia.battery.app.data.dao.AppRefreshSyncProviderToAppDao;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.dao.PropertyDao;

public interface SystemUpdate {

    void downloadProperties(Context context, PropertyDao propertyDao, NetworkApi networkApi);

    void downloadAppRefreshInfo(AppRefreshInfoDao appRefreshInfoDao, PropertyDao propertyDao, NetworkApi networkApi);

    void parseSettingsFileAndSave(Context context, PropertyDao propertyDao, AppRefreshInfoDao appRefreshInfoDao, AppRefreshSyncProviderToAppDao appRefreshSyncProviderToAppDao);
}
