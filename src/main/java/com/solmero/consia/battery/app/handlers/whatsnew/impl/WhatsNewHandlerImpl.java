/*
 * Announces release notes once after an app upgrade. checkWhatsNew compares the running version
 * with the last version stored in the key-value table. When the version has increased, it stores
 * the new version and asks hasWhatsNew whether any version in between has a whats_new_<n>
 * string-array resource. If one does, it sets the show-on-start flag and posts a notification
 * carrying the previous version.
 */
package com.solmero.consia.battery.app.handlers.whatsnew.impl;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.whatsnew.WhatsNewHandler;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class WhatsNewHandlerImpl implements WhatsNewHandler {
	private static final Logger logger = LoggerFactory.getLogger();
	
	private Context context;

	@Inject
	public WhatsNewHandlerImpl(Context context) {
		super();
		
		this.context = context;
	}
	
	@Override
	public void checkWhatsNew(){
		logger.d("WhatsNewHandlerImpl.checkWhatsNew: Starting check on What's New");
		try{
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			int currentAppVersion = getAppVersion(); 
			
			int lastCheckedVersion = db.getKeyValueDao().getIntValue("WHATS_NEW_APP_VERSION");
			
			logger.d("WhatsNewHandlerImpl.checkWhatsNew: lastCheckedVersion:%s, currentAppVersion:%s",
					lastCheckedVersion,
					currentAppVersion);
			
			// Equal or lower versions do nothing, so repeated calls after one upgrade neither
			// store the version again nor notify again.
			if(currentAppVersion > lastCheckedVersion){
				//Persist the current version
				db.getKeyValueDao().setValue("WHATS_NEW_APP_VERSION", String.valueOf(currentAppVersion));				
				
				// The version is stored before this test, so an upgrade without notes is still
				// marked as seen and is not checked again.
				if(hasWhatsNew(context, lastCheckedVersion, currentAppVersion)) {
					db.getKeyValueDao().setValue("WHATS_NEW_SHOW_ON_START", String.valueOf(true));
					
					// Create and display notification
					Bundle extras = new Bundle();
					extras.putInt("INTENT_EXTRA_LAST_VERSION", lastCheckedVersion);
					BeNotificationManager.displayNotification(context, 4452, extras);
				}
			}
		}catch(Exception exp){
			logger.e("WhatsNewHandlerImpl.checkWhatsNew", exp);
		}finally{
			// db is scoped to the try block, so the finally fetches the database again in order to
			// release it.
			BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
			db.release();
		}
	}	

	protected boolean hasWhatsNew(Context context, int lastCheckedVersion, int currentAppVersion) {
		// Walks down from the current version to one above the last checked version, stopping at
		// the first resource found; getIdentifier returns 0 for a missing one. For last 5 and
		// current 7, it tries whats_new_7 and then whats_new_6.
		for (int i = currentAppVersion; i > lastCheckedVersion; i--) {
			String name = "whats_new_" + i;
			int resid = context.getResources().getIdentifier(name, "array", context.getPackageName());
			if ((resid > 0) && (context.getResources().getStringArray(resid) != null)) {
				return true;
			}
		}
		return false;
	}
	
	protected int getAppVersion() {
		return SnapdragonSystemUtils.getMyVersion(context);
	}
}
