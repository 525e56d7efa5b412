/*
 * Checks in the background whether a newer app version is offered and, if one is, posts a
 * notification that points either to an app store or to a direct download. doWakefulWork does
 * anything only when the APP_PRELOADED_ON_DEVICE property is true. It first reads the stored
 * manage state (no, yes or pending) to end early when a store-managed update is already in place.
 * It then compares SDA_UPDATE_NEXT_CHECK_DATE with the clock and fetches an XML document from
 * SDA_UPDATE_SERVER_URL. Each non-exceptional exit past the preload check calls
 * updateLastCheckDate, which stores the next check time and arms an RTC_WAKEUP alarm for
 * AppVersionUpdateReceiver. restartUpdateService re-arms that alarm from the stored time.
 */
package com.solmero.consia.battery.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.battery.app.receivers.AppVersionUpdateReceiver;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppVersionUpdateService extends WakeLockIntentService {
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Both flags are read from the intent extras at the start of each run and kept as fields so
	 * checkAvailableStores can see them. forceCheckUpdate skips the wait for the next check date,
	 * and forceManualUpdate makes the notification carry the direct download details instead of a
	 * store.
	 */
	private boolean forceCheckUpdate = false;
	private boolean forceManualUpdate = false;
	public static final String SBG = "appVersionUpdate";
	/**
	 * CURRENT_VERSION, WHATS_NEW and DOWNLOAD_URL serve both as XML child tags that callService
	 * stores by name and as Bundle keys for the notification; STORE_NAME is only a Bundle key.
	 */
	public static final String CURRENT_VERSION = "currentVersion";	
	public static final String WHATS_NEW = "whatsNew";
	public static final String DOWNLOAD_URL = "downloadUrl";
	public static final String STORE_NAME = "storeName";
	public static final String FORCE_CHECK_UPDATE = "FORCE_CHECK_UPDATE";
	public static final String FORCE_MANUAL_UPDATE = "FORCE_MANUAL_UPDATE";
	
	// app stores
	public static final String APP_STORES = "appStores";
	/**
	 * Tag names inside each appStore element. They are matched case-insensitively, and each
	 * appStore element fills one AppStore.
	 */
	public static final String APP_STORE = "appStore";	
	public static final String APP_STORE_NAME = "name";
	public static final String APP_STORE_PACKAGE = "package";
	public static final String APP_STORE_DOWNLOAD_URL = "downloadUrl";
	
	/**
	 * Parsed from SDA_UPDATE_MANAGE_STATE. PENDING is set when a store notification is posted, YES
	 * once the pending version is seen installed, and NO covers everything else, including unknown
	 * values.
	 */
	private enum UpdateManageState {
		NO,
		YES,
		PENDING
	}
	
	/**
	 * One parsed appStore entry. A field stays null if its tag is absent and becomes an empty
	 * string if the tag has no text; toString renders the fields back in the same tag form.
	 */
	private class AppStore {
		public String name;
		public String packageName;
		public String downloadUrl;
		
		@Override
		public String toString() {
		  return  "<" + APP_STORE_NAME +  ">" + this.name + "</" + APP_STORE_NAME + ">" + 
				  "<" + APP_STORE_PACKAGE + ">" + this.packageName + "</" + APP_STORE_PACKAGE + ">" +
				  "<" + APP_STORE_DOWNLOAD_URL + ">" + this.downloadUrl + "</" + APP_STORE_DOWNLOAD_URL + ">";
		}
	}
	
	public AppVersionUpdateService() {
		super("AppVersionUpdateService");
	}

	@Override
	public void doWakefulWork(Intent intent, long timestamp) {
		// Both extras default to false, so a run started without them follows the schedule and
		// prefers a store.
		forceCheckUpdate = intent.getBooleanExtra(FORCE_CHECK_UPDATE, false);
		forceManualUpdate= intent.getBooleanExtra(FORCE_MANUAL_UPDATE, false);

		Map<String, Object> updateParams = null;
		BatteryAppDatabase db = null;
		
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();

			String appPreloaded = db.getPropertyDao().getStringValue("APP_PRELOADED_ON_DEVICE");
			
			// The value is compared case-insensitively with "true". A null or any other value ends
			// the run here without arming another alarm.
			if (!Boolean.TRUE.toString().equalsIgnoreCase(appPreloaded)) {
				logger.d("AppVersionUpdateService : not running self update, SBG is not preloaded");
				return;
			}
				
			UpdateManageState updateMangedState = currentVersionManagedState(db);
			
			// if SBB is managing current version, just check if it is installed
			// else check if the pending application was actually updated
			if (updateMangedState == UpdateManageState.YES) {	
				if (isPackageInstalled(db)) {
					// schedule the next check with the reminder delay
					updateLastCheckDate(db, getApplicationContext(), "SDA_UPDATE_REMINDER_DELAY");
					return;
				}
			} else if (updateMangedState == UpdateManageState.PENDING) {
				if (hasSuccessfullyUpdated(db)) {
					// update database that SBB is managing current version and reset the pending version
					db.getPropertyDao().setUserValue("SDA_UPDATE_MANAGE_STATE", "yes");
					db.getPropertyDao().setUserValue("SDA_UPDATE_PENDING_VERSION", "-1");
					
					// schedule the next check with the reminder delay
					updateLastCheckDate(db, getApplicationContext(), "SDA_UPDATE_REMINDER_DELAY");
					return;
				}
			}
			
			// do we need to make the call again?
			if (!hasLastUpdateTimePassed(db) && !this.forceCheckUpdate) {	
				updateLastCheckDate(db, getApplicationContext(), "SDA_UPDATE_INTERVAL_DELAY");
				
				logger.d("AppVersionUpdateService : Not time to check again, try again later.");
				return;
			}
			
			if (!isNetworkAvailable(this)) {
				logger.d("AppVersionUpdateService: No internet connection unable to check updates.");
				// schedule the next check with the failure delay
				updateLastCheckDate(db, getApplicationContext(), "SDA_UPDATE_INTERVAL_FAIL_DELAY");
				return;
			}
						
			// callService returns an empty map when no URL is configured or when fetching or
			// parsing fails before any tag is stored; that case is scheduled with the failure
			// delay.
			updateParams = callService(db);
			
			if (updateParams.size() == 0) {
				// schedule the next check with the failure delay
				updateLastCheckDate(db, getApplicationContext(), "SDA_UPDATE_INTERVAL_FAIL_DELAY");
			} else {
				// schedule the next check with the regular interval
				updateLastCheckDate(db, getApplicationContext(), "SDA_UPDATE_INTERVAL_DELAY");
			
				checkAvailableStores(updateParams, db);
			}
			
		} catch (PersistenceException e1) {
			logger.e("AppVersionUpdateService: Error accessing database", e1);
		} 
		catch (Exception e) {
			logger.e("AppVersionUpdateService :" , e);
		} finally {
			if (db != null)
				db.release();
		}
	}

	private void checkAvailableStores(Map<String, Object> updateParams,
			BatteryAppDatabase db) throws PersistenceException {
		// This is the List<AppStore> that callService stored under APP_STORES, or null if no such
		// entry exists.
		List<AppStore> appStores = (List<AppStore>) updateParams.get(APP_STORES);
		
		if (updateParams != null && updateParams.size() > 0) {
			// hasNewVersion parses currentVersion with Integer.valueOf. A missing or non-numeric
			// value throws NumberFormatException, which doWakefulWork's generic catch logs after
			// the next check has already been scheduled.
			if (hasNewVersion(updateParams)) {
				String whatsNew = (String) updateParams
						.get(WHATS_NEW);
				String availableDownloadUrl = (String) updateParams
						.get(DOWNLOAD_URL);
				String pendingCurrentVersion = (String) updateParams
						.get(CURRENT_VERSION);
				int currentVersion = Integer.valueOf(pendingCurrentVersion);
				
				AppStore store = getPreferredAppstore(appStores);
				Bundle params = new Bundle();
				// A store is used only when forceManualUpdate is off and getPreferredAppstore
				// found a usable store. In that case the pending state, the version and the store
				// package are stored so the next run can detect the update. Otherwise the bundle
				// carries the version number, the release notes and the direct URL, and no state
				// is stored.
				if (!forceManualUpdate  && store != null && store.downloadUrl != null) {
					params.putString(STORE_NAME, store.name);
					params.putString(DOWNLOAD_URL, store.downloadUrl);
					
					db.getPropertyDao().setUserValue("SDA_UPDATE_MANAGE_STATE", "pending");
					db.getPropertyDao().setUserValue("SDA_UPDATE_PENDING_VERSION", pendingCurrentVersion);
					db.getPropertyDao().setUserValue("SDA_UPDATE_PACKAGE", store.packageName);
				} else {
					params.putInt(CURRENT_VERSION, currentVersion);
					params.putString(WHATS_NEW, whatsNew);
					params.putString(DOWNLOAD_URL, availableDownloadUrl);	
				}
				
				BeNotificationManager.displayNotification(this,
						4446,
						params);
			}
		}
	}	
	
	/**
	 * Reads the delay in milliseconds stored under the given property tag and stores now plus that
	 * delay as the next check date, then arms the alarm. For example, a delay of 86400000 read at
	 * time T stores T+86400000. Failures are only logged, so a run can end with no alarm armed.
	 */
	public static void updateLastCheckDate(BatteryAppDatabase db, Context appContext, String tag) {
		try {
			long updateDelay = db.getPropertyDao().getLongValue(tag);
			long updateMills = System.currentTimeMillis() + updateDelay;
			
			String updateDate = String.valueOf(updateMills);
	
			db.getPropertyDao().setUserValue("SDA_UPDATE_NEXT_CHECK_DATE", updateDate);
			
			startUpdateAlarm(db, appContext, updateMills);
		} catch (Exception e) {
			logger.d("AppVersionUpdateService : Error setting new last check date.", e);
		}
	}
	
	private static void startUpdateAlarm(BatteryAppDatabase db, Context appContext, long lastUpdateDate) {
		try {
			Intent startupIntent = new Intent(appContext, AppVersionUpdateReceiver.class);
			// The same receiver intent with request code 0 and no flags matches the earlier
			// PendingIntent, so AlarmManager.set replaces any earlier alarm instead of adding a
			// second one.
			PendingIntent updatePendingIntent = PendingIntent.getBroadcast(appContext, 0, startupIntent, 0);
	
			AlarmManager updateAlarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
	
			//add 1 minute extra waiting interval 
			long delay = lastUpdateDate + DateUtils.MINUTE_IN_MILLIS;		
			// Because the alarm fires a minute after the stored date, the date is already past
			// when the next run compares it with the clock, so that run goes ahead with the check.
			updateAlarmManager.set(AlarmManager.RTC_WAKEUP, delay, updatePendingIntent);
			
			logger.d("AppVersionUpdateService : Update alarm started with delay - " + lastUpdateDate);
		} catch (Exception e) {
			logger.e("AppVersionUpdateService : Error starting update activity", e);
		}
	}
	
	/**
	 * If the date cannot be read it stays -1, which is before any current time, so the check
	 * proceeds.
	 */
	private boolean hasLastUpdateTimePassed(BatteryAppDatabase db) {
		long currentTime = System.currentTimeMillis();

		long lastUpdateDate = -1; 
		try {
			lastUpdateDate = db.getPropertyDao().getLongValue("SDA_UPDATE_NEXT_CHECK_DATE");
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		
		return lastUpdateDate < currentTime;
	}
	
	/**
	 * Looks up the store package recorded when a store notification was posted. getPackageInfo
	 * throws NameNotFoundException for an unknown package, and a null or unreadable property also
	 * gives false.
	 */
	private boolean isPackageInstalled(BatteryAppDatabase db) {
		String lastUpdatedPackage = null;
		
		try {
			lastUpdatedPackage = db.getPropertyDao().getStringValue("SDA_UPDATE_PACKAGE");
		} catch (PersistenceException e) {
			// silently do nothing
		}
		
		if (lastUpdatedPackage != null) {
			PackageManager pm = getPackageManager();
			try {
				pm.getPackageInfo(lastUpdatedPackage, PackageManager.GET_META_DATA);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// the app is probably not installed
			}
		}
		return false;
	}
	
	/**
	 * Compares the running version with the pending one. For example, running 42 with pending 42
	 * gives true, while running 41 gives false. If the property can't be read, pending stays -1
	 * and any non-negative running version passes.
	 */
	private boolean hasSuccessfullyUpdated(BatteryAppDatabase db) {
		int currentVersion = SnapdragonSystemUtils.getMyVersion(getApplicationContext());
		
		int pendingVersion = -1;
		try {
			pendingVersion = db.getPropertyDao().getIntValue("SDA_UPDATE_PENDING_VERSION");
		} catch (PersistenceException e) {
			// silently do nothing
		}
		
		return currentVersion >= pendingVersion;
	}

    /**
     * Matching ignores case. Null, empty, unreadable or unrecognised values all map to NO.
     */
    private UpdateManageState currentVersionManagedState(BatteryAppDatabase db) {
        String defaultValue = "no";

        try {
            defaultValue = db.getPropertyDao().getStringValue("SDA_UPDATE_MANAGE_STATE");
        } catch (PersistenceException e) {
            // silently do nothing
        }

        if (defaultValue == null || defaultValue.length() == 0)
            defaultValue = "no";

        return defaultValue.equalsIgnoreCase("no") ? UpdateManageState.NO :
                defaultValue.equalsIgnoreCase("yes") ? UpdateManageState.YES :
                        defaultValue.equalsIgnoreCase("pending") ? UpdateManageState.PENDING : UpdateManageState.NO;
    }
	
	private boolean hasNewVersion(Map<String, Object> updateParams) {
		int availableVersion = Integer.valueOf((String)updateParams.get(CURRENT_VERSION));
		int currentVersion = SnapdragonSystemUtils.getMyVersion(getApplicationContext());
		
		return availableVersion > currentVersion;
	}

	/**
	 * Returns the first usable store in document order. A store with both a package and a URL
	 * needs that package installed and an activity able to view the URL; a store with only a URL
	 * needs just the activity. Entries without a URL are skipped, and null is returned when
	 * nothing matches.
	 */
	private AppStore getPreferredAppstore(List<AppStore> appStores) {
		if (appStores != null && appStores.size() > 0) {
			for (AppStore store : appStores) {
				if (store.packageName != null && store.packageName.length() > 0 && store.downloadUrl != null && store.downloadUrl.length() > 0) {
					String storeDownloadUrl = store.downloadUrl;
					Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeDownloadUrl));
					
					if (isPackageInstalled(store.packageName) && isIntentAvailable(getApplicationContext(),storeIntent) ) {
						return store;
					}
				} else if (store.downloadUrl != null && store.downloadUrl.length() > 0) {
					String storeDownloadUrl = store.downloadUrl;
					Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeDownloadUrl));
					if (isIntentAvailable(getApplicationContext(),storeIntent) ) {
						return store;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Scans every installed application for an exact, case-sensitive package name match.
	 */
	private boolean isPackageInstalled(String packagename) {
		  PackageManager pm = getPackageManager();
		  List<ApplicationInfo> apps = pm.getInstalledApplications(0);	  
		  for (ApplicationInfo info : apps) {
			    if (info.packageName.equals(packagename)) return true;
		  }
		  return false;
		}
	
	/**
	 * MATCH_DEFAULT_ONLY counts only activities in the default category, which are the ones an
	 * implicit ACTION_VIEW start can reach.
	 */
	private static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	private static boolean isNetworkAvailable(Context appContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// A null active network means there is no connection.
		return ((networkInfo != null) && (networkInfo.isConnected()));
	}
	
	/**
	 * Each element child of appVersionUpdate becomes a map entry keyed by its tag name, holding
	 * its first child's text. For example, <currentVersion>42</currentVersion> gives
	 * currentVersion -> "42", and an empty element gives "". Text and comment nodes, whose names
	 * start with #, are skipped, and the appStores subtree is parsed separately into a list.
	 */
	private Map<String, Object> callService(BatteryAppDatabase db) {
		Map<String, Object> params = new HashMap<String, Object>();

		try {
			String updateUrl = null;
			
			updateUrl = db.getPropertyDao().getStringValue("SDA_UPDATE_SERVER_URL");
			
			if (updateUrl != null && updateUrl.length() != 0) {
				URL url = new URL(updateUrl);
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document document = builder.parse(new InputSource(url.openStream()));
				document.getDocumentElement().normalize();
	
				// Only the first appVersionUpdate element is read. If none exists, rootElement is
				// null and the resulting exception is caught below, leaving the map empty.
				Element rootElement = (Element) document.getElementsByTagName("appVersionUpdate").item(0);
				NodeList rootElements = rootElement.getChildNodes();
				
				for (int i = 0; i < rootElements.getLength(); i++) {
					Node rootElementNode = rootElements.item(i);
					String tagName = rootElementNode.getNodeName();
	
					if (tagName.indexOf("#") == 0)
						continue;
	
					if (tagName.equalsIgnoreCase(APP_STORES))
						continue;
	
					Element el = (Element) rootElementNode;
					NodeList children = el.getChildNodes();
	
					Node child = children.item(0);
					String value = child != null ? child.getNodeValue() : "";
	
					params.put(tagName, value);
				}
				
				// app stores
				NodeList tokenList = document.getElementsByTagName(APP_STORE);

				// getElementsByTagName on the document finds appStore elements anywhere in it, not
				// only under appStores.
				List<AppStore> appStores = new ArrayList<AppStore>();
				for (int i = 0; i < tokenList.getLength(); i++) {
					Element token = (Element) tokenList.item(i);
					NodeList fields = token.getChildNodes();	
					
					AppStore appStore = new AppStore();
					for (int j = 0; j < fields.getLength(); j++) {
						Node node = fields.item(j);

						String tagName = node.getNodeName();
						if (tagName.indexOf("#") == 0)
							continue;

						// A field defaults to an empty string when its tag has no children.
						// Unknown tags are ignored, and a repeated tag keeps its last value.
						String nodeValue = "";
						NodeList nodeValues = node.getChildNodes();
						if (nodeValues.getLength() > 0) {
							Node nodeValueNode = nodeValues.item(0);
							if (nodeValueNode != null)
								nodeValue = nodeValueNode.getNodeValue();
						}
						
						if (tagName.equalsIgnoreCase(APP_STORE_NAME))
							appStore.name = nodeValue;
						else if (tagName.equalsIgnoreCase(APP_STORE_PACKAGE))
							appStore.packageName = nodeValue;
						else if (tagName.equalsIgnoreCase(APP_STORE_DOWNLOAD_URL))
							appStore.downloadUrl = nodeValue;
					}
					appStores.add(appStore);
				}
				// The list is always stored, so any document parsed this far gives a non-empty map
				// and is scheduled with the regular interval.
				params.put(APP_STORES, appStores);
			} else {
				logger.d("AppVersionUpdateService : no specified URL to download XML");
			}
		} catch (Exception e) {
			logger.d("UpdateService.callService: Error accessing database", e);
		} 
		
		return params;
	}
	
	/**
	 * Re-arms the alarm at the stored next check date, without the one-minute padding and without
	 * changing the stored date. It does nothing unless the app is marked preloaded, and errors are
	 * only logged.
	 */
	public static void restartUpdateService(Context context) {
		BatteryAppDatabase db = null;
		
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			String appPreloaded = db.getPropertyDao().getStringValue("APP_PRELOADED_ON_DEVICE");
			
			if (Boolean.TRUE.toString().equalsIgnoreCase(appPreloaded)) {
				long updateMills = db.getPropertyDao().getLongValue("SDA_UPDATE_NEXT_CHECK_DATE");
				
				Intent startupIntent = new Intent(context, AppVersionUpdateReceiver.class);
				
				PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, startupIntent, 0);
				
				AlarmManager updateAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				updateAlarmManager.set(AlarmManager.RTC_WAKEUP, updateMills, updatePendingIntent);
				logger.d("AppVersionUpdateService : Update alarm restarted with delay - " + updateMills);
			}
		} catch (Exception e) {
			logger.e("AppVersionUpdateService : ", e);
		} finally {
			if(db != null)
				db.release();
		}
	}
	
}
