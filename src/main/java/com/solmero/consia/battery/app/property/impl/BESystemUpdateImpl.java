/*
 * Keeps the property table and the two app refresh tables in step with two sources:
 * be_settings.xml, parsed through SettingsHandler, and the server's system resource. Every
 * property write goes through updateInsertProperty, which compares the stored value before and
 * after setServerValue and reports a change only for keys in the rescheduling list. Any reported
 * change makes the caller broadcast the internal reboot action once, so scheduled services are set
 * up again. App refresh rows are replaced as a whole, and the DefaultSettings rows are written
 * back after each replacement. Each public entry point catches and logs exceptions from the
 * database, parsing and network work instead of throwing them.
 */
package com.solmero.consia.battery.app.property.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.google.common.collect.Lists;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.battery.app.data.dao.AppRefreshInfoDao;
import com.solmero.consia.battery.app.data.dao.AppRefreshSyncProviderToAppDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.battery.app.handler.SettingsHandler;
import com.solmero.consia.battery.app.property.DefaultSettings;
import com.solmero.consia.battery.app.property.SystemUpdate;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.consia.network.system.messagebeans.AppRefreshInfoBean;
import com.solmero.consia.network.system.messagebeans.AppRefreshInfoListBean;
import com.solmero.consia.network.system.messagebeans.AuditLogBean;
import com.solmero.consia.network.system.messagebeans.PropertyBean;
import com.solmero.consia.network.system.messagebeans.PropertyListBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class BESystemUpdateImpl implements SystemUpdate {

    private static final Logger logger = LoggerFactory.getLogger();

    // if any property in this list is modified, the BE services are rescheduled
    private final List<String> servicesNeedReschedulingList = new ArrayList<String>();

    /**
     * Runs parse, property save, app refresh save and sync-provider save in that order. An
     * exception at any step skips the remaining steps and is only logged. The result is what
     * saveProperties reported, or false if it was never reached, for example when the file cannot
     * be parsed.
     */
    public boolean loadInitialPropertiesFromFile(final Context ctx,
                                                 final PropertyDao propertyDao,
                                                 final AppRefreshInfoDao appRefreshInfoDao,
                                                 final AppRefreshSyncProviderToAppDao appRefreshSyncProviderToAppDao) {
        boolean needToInvokeBootRcvr = false;

        // Runs before the parse and before the reads in updateInsertProperty, so those reads start
        // from an emptied cache.
        propertyDao.clearCache();

        // The handler collects properties, app refresh items and sync-provider items while the
        // parser runs; its getters are read only after parsing finishes.
        final SettingsHandler handler = new SettingsHandler();
        try {
            // Must complete before any save below, since every save reads what the handler
            // gathered.
            parseSettingsFile(ctx, handler);

            // insert or update properties into DB
            needToInvokeBootRcvr = saveProperties(propertyDao, handler.getProperties());

            // This is to overwrite the appRefreshInfo database table with the table defined in the
            // be_settings.xml
            saveAppRefreshInfoList(appRefreshInfoDao, handler.getAppRefreshInfoItems());
            // This table is emptied even when the file lists no sync-provider items.
            saveAppRefreshSyncProviderToAppList(appRefreshSyncProviderToAppDao, handler.getAppRefreshSyncProviderToAppItems());
        } catch (Exception e) {
            logger.e("Error loadInitialPropertiesFromFile . ", e);
        }

        // True only when at least one key in the rescheduling list changed value.
        return needToInvokeBootRcvr;
    }

    @Override
    public void parseSettingsFileAndSave(final Context ctx,
                                         final PropertyDao propertyDao,
                                         final AppRefreshInfoDao appRefreshInfoDao,
                                         final AppRefreshSyncProviderToAppDao appRefreshSyncProviderToAppDao) {
        // Rescheduling is decided only after all saves, so at most one broadcast follows a file
        // load.
        boolean needToInvokeBootRcvr = loadInitialPropertiesFromFile(ctx, propertyDao, appRefreshInfoDao, appRefreshSyncProviderToAppDao);

        if (needToInvokeBootRcvr) {
            rescheduleServices(ctx);
        }
    }

    @Override
    public void downloadProperties(final Context ctx, final PropertyDao propertyDao, final NetworkApi networkApi) {
        boolean rescheduleServices = false;
        try {
            // Gate: when this property is false, nothing is requested and nothing is written.
            boolean enabled = propertyDao.getBooleanValue("DOWNLOAD_PROPS_ENABLED");
            if (!enabled) {
                logger.d("Download props disabled.");
                return;
            }

            final DeviceInfo info = DeviceInfoProvider.getInstance().get();
            // The request carries audit data: timezone, device id, app version and this app's own
            // version.
            PropertyListBean propListBean = networkApi.getSystemResource().getProperties(
                    new AuditLogBean(info.getTimezone(),
                            SnapdragonSystemUtils.getDeviceId(info),
                            info.getAppVersion(),
                            SnapdragonSystemUtils.getMyVersion(ctx)));
            // A null response or a null property list leaves the stored properties unchanged.
            if (propListBean != null && propListBean.getProperties() != null) {
                for (PropertyBean prop : propListBean.getProperties()) {
                    // Uses |= instead of || so every downloaded property is still written after an
                    // earlier one has already asked for rescheduling.
                    rescheduleServices |= updateInsertProperty(propertyDao, prop.getName(), prop.getData());
                }
                if (rescheduleServices) {
                    // One broadcast per download, however many rescheduling keys changed.
                    rescheduleServices(ctx);
                }
            } else {
                logger.d("No properties downloaded from server.");
            }
        } catch (Exception e) {
            logger.e("SystemUpdateService.downloadProperties error:" + e.getMessage(), e);
        }
    }

    @Override
    public void downloadAppRefreshInfo(final AppRefreshInfoDao appRefreshInfoDao,
                                       final PropertyDao propertyDao,
                                       final NetworkApi networkApi) {
        try {
            // Gate: when this property is false, the app refresh table is left untouched.
            boolean enabled = propertyDao.getBooleanValue("DOWNLOAD_APP_REFRESH_INFO_LIST_ENABLED");
            if (!enabled) {
                logger.d("Download AppRefreshInfoList disabled.");
                return;
            }

            AppRefreshInfoListBean appRefreshInfoListBean = networkApi.getSystemResource().getAppRefreshInfoList();

            // An empty server list also leaves the table untouched rather than shrinking it to the
            // defaults.
            if (appRefreshInfoListBean != null &&
                    appRefreshInfoListBean.getAppRefreshInfoList() != null &&
                    appRefreshInfoListBean.getAppRefreshInfoList().size() > 0) {
                // Get list of existing AppRefreshInfos
                Collection<AppRefreshInfoEntity> nonDownloadItems = appRefreshInfoDao.get();
                // Package names written in this pass, from the defaults and the server; existing
                // rows with these packages are not kept. Example: old rows A and B, server sends B
                // and C, default GSF: the table ends as GSF, server B, C and old A.
                Collection<String> downloadedPkgNames = new HashSet<String>();

                // Delete all current AppRefreshInfos
                appRefreshInfoDao.delete();

                // Create default rows
                appRefreshInfoDao.create(DefaultSettings.getDefaultAppRefreshInfo());
                // A second call builds a fresh list, but it holds the same packages that were just
                // created.
                for (AppRefreshInfoEntity defaultItem : DefaultSettings.getDefaultAppRefreshInfo()) {
                    downloadedPkgNames.add(defaultItem.getPkg());
                }

                // Save values from server
                for (AppRefreshInfoBean bean : appRefreshInfoListBean.getAppRefreshInfoList()) {
                    // Server fields map in the same order the DefaultSettings constructor call
                    // uses.
                    appRefreshInfoDao.create(new AppRefreshInfoEntity(
                            bean.getName(),
                            bean.getPkg(),
                            bean.getDefaultState(),
                            bean.getReprieveFrequency(),
                            bean.getReprieveDuration()));
                    downloadedPkgNames.add(bean.getPkg());
                }

                // Re-insert previous values which were not overwritten by download values
                Iterator<AppRefreshInfoEntity> iterator = nonDownloadItems.iterator();
                while(iterator.hasNext()) {
                    if(downloadedPkgNames.contains(iterator.next().getPkg())) {
                        iterator.remove();
                    }
                }
                // Old rows whose package was not written above go back in; this may be an empty
                // collection.
                appRefreshInfoDao.create(nonDownloadItems);
            } else {
                logger.d("No AppRefreshInfoList downloaded from server.");
            }
        } catch (Exception e) {
            logger.e("SystemUpdateService.downloadAppRefreshInfo error:" + e.getMessage(), e);
        }
    }

    /**
     * Replaces the table with the file's rows followed by the default rows; a null or empty file
     * list leaves only the defaults.
     */
    private static void saveAppRefreshInfoList(AppRefreshInfoDao appRefreshInfoDao, List<AppRefreshInfoEntity> appList)
            throws PersistenceException {
        appRefreshInfoDao.delete();
        // always add the default app refresh info to the list
        List<AppRefreshInfoEntity> items = Lists.newArrayList();
        if (appList != null && appList.size() > 0) {
            items.addAll(appList);
        }
        items.addAll(DefaultSettings.getDefaultAppRefreshInfo());
        appRefreshInfoDao.create(items);
    }

    /**
     * Always empties the table; rows are created only when the file supplied at least one item.
     */
    private void saveAppRefreshSyncProviderToAppList(AppRefreshSyncProviderToAppDao appRefreshSyncProviderToAppDao,
                                                     List<AppRefreshSyncProviderToAppEntity> items)
            throws PersistenceException {
        appRefreshSyncProviderToAppDao.delete();
        if (items != null && items.size() > 0) {
            appRefreshSyncProviderToAppDao.create(items);
        }
    }

    /**
     * Writes each parsed property's server value; |= keeps every write happening after a change is
     * found.
     */
    private boolean saveProperties(PropertyDao propertyDao, List<PropertyEntity> props) throws PersistenceException {
        boolean insertOrUpdateServiceInterval = false;
        for (PropertyEntity prop : props) {
            insertOrUpdateServiceInterval |= updateInsertProperty(propertyDao, prop.getName(), prop.getServerValue());
        }
        return insertOrUpdateServiceInterval;
    }

    /**
     * The broadcast carries no INITIAL_ACTION extra, so a receiver that reads it, as
     * InternalRebootReceiver does, gets null and only reschedules without resetting stats.
     */
    private void rescheduleServices(Context ctx) {
        logger.d("Properties downloaded require a restart of services. Calling bootreceiver of BE.");
        ctx.sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.INTERNAL_REBOOT"));
    }

    /**
     * The stream is closed in finally whether or not parsing succeeds; a failure on close is
     * ignored so it cannot replace a parse exception. The reader uses the platform default
     * charset.
     */
    private static void parseSettingsFile(Context ctx, SettingsHandler handler) throws SAXException, IOException {
        logger.d("Parsing be_settings.xml file and saving to the DB.");
        InputStream isSettings = null;
        try {
            isSettings = FileUtil.getSettingsFile(ctx, "be_settings.xml");
            Xml.parse(new InputStreamReader(isSettings), handler);
        } finally {
            if (isSettings != null) {
                try {
                    isSettings.close();
                } catch (Exception e) {
                    // ignore close failures
                }
            }
        }
    }

    /**
     * Compares the value read before the write with the value read back after it, not with
     * propVal, so the check reflects whatever getStringValue returns once setServerValue has run.
     */
    private boolean updateInsertProperty(PropertyDao prefDao, String propName, String propVal) throws
            PersistenceException {
        String oldVal = prefDao.getStringValue(propName);
        prefDao.setServerValue(propName, propVal);
        boolean changed = checkIfServicesNeedRescheduling(propName, oldVal, prefDao.getStringValue(propName));
        logger.d("Successfully inserted or updated downloaded property " + propName + ":" + propVal + " in database.");
        return changed;
    }


    /**
     * A change counts only for listed keys, and case is ignored. Examples: "true" to "TRUE" is no
     * change; null to "30" or "30" to null is a change; null to null is none.
     */
    private boolean checkIfServicesNeedRescheduling(String propName, String oldVal, String newVal) throws
            PersistenceException {
        return getListOfServicesNeedRescheduling().contains(propName) &&
                ((oldVal != null && !oldVal.equalsIgnoreCase(newVal)) || (newVal != null && !newVal.equalsIgnoreCase(oldVal)));
    }

    /**
     * Adds the six keys on first call only; List.contains matches them case-sensitively.
     */
    private List<String> getListOfServicesNeedRescheduling() {
        if (servicesNeedReschedulingList.size() == 0) {
            servicesNeedReschedulingList.add("WIFI_MGMT_ENABLED");
            servicesNeedReschedulingList.add("WIFI_SERVICE_INTERVAL");
            servicesNeedReschedulingList.add("WIFI_SERVICE_INTERVAL_INFREQUENT");
            servicesNeedReschedulingList.add("REFRESH_MGMT_ENABLED");
            servicesNeedReschedulingList.add("APP_REFRESH_SERVICE_INTERVAL");
            servicesNeedReschedulingList.add("SYSTEM_UPDATE_SERVICE_INTERVAL");
        }
        return servicesNeedReschedulingList;
    }

}
