/*
 * Holds string constants used across the apps: a permission name, intent action names for widget
 * and other broadcasts, an intent extra key, and directory paths for debug output and settings.
 * Interface fields are implicitly public static final, so code can reach them by implementing or
 * naming the interface.
 */
package com.solmero.consia.app.common;

/**
 * 
 * Common constants shared by the apps.
 */
public interface CommonAppConstants {

	String PERMISSION_BATTERYGURU = "com.solmero.snapdragon.app.BATTERYGURU";

	String INTENT_BLR_UPDATE = "com.solmero.snapdragon.app.BLR_UPDATE";

	String INTENT_ACTION_APPWIDGET_UPDATE = "com.solmero.snapdragon.app.ui.appwidget.ACTION_UPDATE";

	String INTENT_ACTION_APPWIDGET_REFRESH_VIEWS = "com.solmero.snapdragon.app.ui.appwidget.ACTION_REFRESH_VIEWS";

	String INTENT_ACTION_APPWIDGET_MOBILE = "com.solmero.snapdragon.app.ui.appwidget.ACTION_MOBILE";

	String INTENT_ACTION_APPWIDGET_SYNC = "com.solmero.snapdragon.app.ui.appwidget.ACTION_SYNC";

	String INTENT_ACTION_APPWIDGET_WIFI = "com.solmero.snapdragon.app.ui.appwidget.ACTION_WIFI";

	String INTENT_ACTION_APPWIDGET_BRIGHTNESS = "com.solmero.snapdragon.app.ui.appwidget.ACTION_BRIGHTNESS";

	/**
	 * This is a relative name, unlike the two absolute settings paths below.
	 */
	String DEBUG_DIR = ".consia";

	String INTENT_ACTION_TRANSPARENT_SCREEN = "com.solmero.consia.intent.action.TRANSPARENT_SCREEN";

	String EXTRA_INITIAL_ACTION = "INITIAL_ACTION";
	
	
	// Settings directory on the system partition
	String ROM_SETTINGS_DIR = "/system/consia";
	// Settings directory on the data partition
	String ROM_ALT_SETTINGS_DIR = "/data/consia";


}
