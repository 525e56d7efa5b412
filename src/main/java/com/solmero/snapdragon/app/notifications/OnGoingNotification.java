package com.solmero.snapdragon.app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.solmero.consia.app.common.CalendarUtils;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;
import com.solmero.snapdragon.app.utils.SystemUtil;
import com.solmero.snapdragon.app.utils.Util;

/**
 * Builds the single ongoing status notification and keeps the last built text in static fields, so
 * the remaining battery time can be appended later without rereading the database.
 */
public class OnGoingNotification {

  private static final Logger LOGGER = LoggerFactory.getLogger();

  /**
   * These four fields are written by create() and read later by appendBatteryTimeRemaining(), so
   * create() must run first. Until it does, both messages are empty and both ceiling values are 0.
   */
  private static String currentNotificationMessage = "";
  private static String currentBatteryInfoMsg = "";
  private static int ceilingValue, ceilingShow;

  private OnGoingNotification() {
  }

  /**
   * Holds the title, message and tap intent that createNotificationMessage produces together.
   */
  private final static class NotificationLabel {

    public String title;
    public String message;
    public PendingIntent pendingIntent;

    NotificationLabel(String title, String message,
        PendingIntent pendingIntent) {
      super();
      this.title = title;
      this.message = message;
      this.pendingIntent = pendingIntent;
    }

  }

  /**
   * Method that is called to initiate notification creation
   * 
   * @param context - application context
   * @return Notification, or null if the database could not be read
   */
  public static Notification create(Context context) {
    // Both are declared outside the try so the finally block can release whichever one was
    // obtained, even when a later read throws.
    BatteryAppDatabase db = null;
    ConsiaDatabase consiaDb = null;
    try {

      db = BatteryAppDatabaseFactory.getInstance().getDb();
      consiaDb = ConsiaDatabaseFactory.getInstance().getDb();

      PropertyInterface propertyDao = db.getPropertyDao();

      boolean globalEnabled = propertyDao.getBooleanValue("GLOBAL_ENABLED");
      boolean wifiEnabled = propertyDao.getBooleanValue("WIFI_MGMT_ENABLED");
      boolean refreshEnabled = propertyDao.getBooleanValue("REFRESH_MGMT_ENABLED");
      boolean ilmEnabled = propertyDao.getBooleanValue("ILM_ENABLED");
      boolean isLPMActive = isLPMActive(db);
      // Stored statically for appendBatteryTimeRemaining. ceilingValue is the hour limit, and
      // ceilingShow is the number shown once that limit is passed.
      ceilingValue = propertyDao.getIntValue("BLR_CEILING_VALUE");
      ceilingShow = propertyDao.getIntValue("BLR_CEILING_SHOW");

      // get "WIFI" global refresh state
      GlobalRefreshStateEntity globalRefreshStateEntity = db.getGlobalRefreshStateDao()
          .getByFeature("WIFI");

     
      	NotificationLabel label = createNotificationMessage(context, globalEnabled, ilmEnabled, wifiEnabled, refreshEnabled,
              isLPMActive, globalRefreshStateEntity, db);
      	
      	// The message is kept without any remaining time, so each append starts again from this
      	// text rather than stacking times.
      	currentNotificationMessage = label.message;
      	
        Notification notification = buildNotification(context, label.title, currentNotificationMessage, label.pendingIntent);
        return notification;

    } catch (Exception e) {
      // Any failure ends here and yields no notification, so callers must handle a null return.
      LOGGER.e("OnGoingNotification: Db connection failed. Can't display notification. " + e.getMessage(), e);
      return null;
    } finally {

      if (db != null) {
        db.release();
      }
      
      if (consiaDb != null) {
        consiaDb.release();
      }
    }

  }

  /**
   * Method that builds the ongoing Notification object with the given title and message
   * 
   * @param context
   * @param title
   * @param message
   * @param pending
   * @return Notification
   */
  public static Notification buildNotification(Context context, String title, String message, PendingIntent pending) {
    
    Notification notification = new Notification();
    
    notification.contentIntent = pending;

    notification.tickerText = title;

    // The ongoing flag keeps the user from swiping the notification away.
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    notification.icon = R.drawable.sg_icon_notif;
    
    notification.when = 0L;

    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
    contentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
    contentView.setTextViewText(R.id.title, title);
    contentView.setTextViewText(R.id.text, message);

    notification.contentView = contentView;

    // if JB, create bigContentView
    if (Build.VERSION.SDK_INT >= 16) {
      // bigContentView is set only from API 16; appendBatteryTimeRemaining repeats the same check
      // before touching it.
      RemoteViews bigContentView = new RemoteViews(context.getPackageName(),
          R.layout.notification_layout_expandable);
      bigContentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
      bigContentView.setTextViewText(R.id.text, message);
      bigContentView.setTextViewText(R.id.title, title);
      notification.bigContentView = bigContentView;
    }
    
    return notification;
  }

  private static NotificationLabel
      createNotificationMessage(Context context, boolean sgEnabled, boolean ilmEnabled,
          boolean wifiMgmtEnabled, boolean refreshMgmtEnabled, boolean isLPMEnabled,
          GlobalRefreshStateEntity globalRefreshStateEntity, BatteryAppDatabase db) throws Exception{

    NotificationLabel notificationLabel;

    // notification message android:text
    String message = null;

    // title for notification
    String title = null;

    // launch SBG appplication from notification
    Intent intent = Util.getSBGLaunchIntent(context, MainActivity.class);

    // Start the application by clicking the SBG notification bar
    PendingIntent pending =
        PendingIntent.getActivity(context, 0, intent, 0);

    //get current battery level to append to the notification text
    message = getBatteryInfoMsgAppend(context, db);
    // Saved so appendBatteryTimeRemaining can tell whether a battery level was known; an empty
    // string means no time is appended.
    currentBatteryInfoMsg = message;
    
    // Branch order sets priority: location services off (only when Google services are installed),
    // then low power mode, then learning mode, then the WiFi and refresh combinations. Each status
    // text is placed before the battery suffix.
    if (sgEnabled) {

      if(!NetworkUtils.isGoogleLocationServicesEnabled(context) && SystemUtil.isGoogleServicesInstalled(context)) {

        message = context.getString(R.string.notify_message_gls_disabled) + message;
        title = context.getString(R.string.notify_title_gls_disabled);
        
      } else if (isLPMEnabled) {

        message = context.getString(R.string.notify_message_low_power_mode) + message;
        title = context.getString(R.string.notify_title_low_power_mode);

      } else if (ilmEnabled) { // learning mode enabled
        
          // display the time left until learning mode exits
          int hours = CalendarUtils.getHoursTo(Util.getLearningModeExit(db));
          
          String learningModeProgress = getLearningModeProgressText(context, hours);
          
          message =
              String.format(context.getString(R.string.notify_message_learning_mode), learningModeProgress)
                  + message;

          title = context.getString(R.string.notify_title_learning_mode);
        
      } else if (wifiMgmtEnabled && refreshMgmtEnabled) {

        // 2 feature scenario - 1 for WIFI and 1 for Background Refresh
        
        if (globalRefreshStateEntity.isUserControl()) {
          // globalRefreshStateEntity is dereferenced only in the WiFi branches. If it is null, the
          // exception propagates to create(), which then returns null.
          message = context.getString(R.string.notify_message_override_wifi) + message;
          title = context.getString(R.string.notify_title_override_wifi);
        } else {
          message = context.getString(R.string.notify_message_manage_app_wifi) + message;
          title = context.getString(R.string.notify_title_manage_app_wifi);
        }

      } else if (wifiMgmtEnabled) {
        // 1 feature scenario - WIFI

        if (globalRefreshStateEntity.isUserControl()) {
          message = context.getString(R.string.notify_message_override_wifi) + message;
          title = context.getString(R.string.notify_title_override_wifi);
        } else {
          message = context.getString(R.string.notify_message_manage_wifi) + message;
          title = context.getString(R.string.notify_title_manage_wifi);
        }

      } else if (refreshMgmtEnabled) {

        // 1 feature scenario - Refresh Mgmt
        if (wifiMgmtEnabled || SystemUtil.isGoogleServicesInstalled(context)) {
          message = context.getString(R.string.notify_message_manage_app) + message;
          title = context.getString(R.string.notify_title_manage_app);
        } else {
          // If WIFI management is disabled and Google services are not installed, the
          // app and WiFi notification text will be shown
          message = context.getString(R.string.notify_message_manage_app_wifi) + message;
          title = context.getString(R.string.notify_title_manage_app_wifi);
        }

      } else {

        // No advanced feature is enabled
        message = context.getString(R.string.notify_message_manage_app_and_wifi) + message;
        title = context.getString(R.string.notify_title_manage_app_wifi);

      }

      notificationLabel = new NotificationLabel(title, message, pending);

    } else {

      // turning off feature scenario
      message = context.getString(R.string.notify_message_off_app_wifi) + message;
      title = context.getString(R.string.notify_title_off_app_wifi);
      notificationLabel = new NotificationLabel(title, message, pending);

    }

    return notificationLabel;
  }

  /**
   * Method that returns the progress text based off of the number of hours left in learning mode.
   * 
   * @param context - application context
   * @param totalHours - number of hours in Learning Mode
   * @return String
   */
  public static String getLearningModeProgressText(Context context, int totalHours) {

    final int hoursPerDay = 24;
    // For example, 50 gives days 2 and hours 2; 48 gives the day text alone; 5 gives the hour text
    // alone.
    int hours = totalHours % hoursPerDay;
    int days = totalHours / hoursPerDay;

    String hourText = getLearningModeHoursText(context, hours);
    String dayText;
    String learningModeProgress;

    if (days > 0) {
      dayText = getLearningModeDaysText(context, days);
      if (hours != 0) {
        learningModeProgress =
            String.format(context.getString(R.string.learning_mode_progress_days_hours_text), dayText,
                hourText);
      } else {
        learningModeProgress = dayText;
      }
    } else {
      // With 0 or negative totalHours this is the one-hour text, since getLearningModeHoursText
      // treats any value below 2 as singular.
      learningModeProgress = hourText;
    }
    return learningModeProgress;
  }

  /**
   * Method that returns the string returned for the learning mode progress text - number of days
   * provided be greater than 0
   * 
   * @param days - int number of days in learning mode
   * @return String, or null if days is less than 1
   */
  public static String getLearningModeDaysText(Context context, int days) {
    // Returns null for days below 1; getLearningModeProgressText calls this only with days > 0.
    String dayText = null;
    if (days == 1) {
      // singular
      dayText = context.getString(R.string.learning_mode_progress_one_day_text);
    } else if (days > 1) {
      dayText = String.format(context.getString(R.string.learning_mode_progress_days_text), days);
    }
    return dayText;
  }

  /**
   * Method that returns the string returned for the learning mode progress text - number of hours
   * 
   * @param hours - int number of hours in learning mode
   * @return String
   */
  public static String getLearningModeHoursText(Context context, int hours) {
    String hourText = null;

    // 0, 1 and negative values all use the singular one-hour text.
    if (hours > 1) {
      hourText = String.format(context.getString(R.string.learning_mode_progress_hours_text), hours);
    } else {
      hourText = context.getString(R.string.learning_mode_progress_one_hour_text);
    }
    return hourText;
  }

  /**
   * Method that returns the text which will be appended to the notification text
   * 
   * Based on the current battery level.
   * 
   * @param context
   * @return String, empty if the battery level is unknown
   */
  private static String getBatteryInfoMsgAppend(Context context, BatteryAppDatabase db) {

    //get current battery level
    int batteryLevel = getBatteryPercentage(context);
    String message = "";

    String batteryLevelStr = "";
    // A level of 0 or below counts as unknown and leaves the message empty, which also suppresses
    // the remaining-time append.
    if (batteryLevel > 0) {
      batteryLevelStr = context.getString(R.string.percentage_level, batteryLevel);
      message = String.format(context.getString(R.string.notify_message_append_battery_level),
          batteryLevelStr);
    }

    return message;

  }
  
  /**
   * Method that receives the Notification object as a param and append the remaining battery time at the end of the Text
   * 
   * Displays ceiling message when the remaining time is greater than BLR ceiling value
   *  
   * @param context
   * @param n
   */
  public static void appendBatteryTimeRemaining(Context context, Notification n, long milliSeconds){
	  // This only rewrites text on a notification built by buildNotification, whose contentView
	  // and, from API 16, bigContentView must exist.
	  if(currentBatteryInfoMsg != null && currentBatteryInfoMsg.length() > 0){ // append time only if there's a battery info msg
		  if(milliSeconds > 0 && currentNotificationMessage != null){
	      
		      // For example, 9,000,000 ms gives hours 2 and minutes 30 before rounding.
		      int hours = Long.valueOf(milliSeconds/DateUtils.HOUR_IN_MILLIS).intValue();
		      int minutes= Long.valueOf((milliSeconds-(hours * DateUtils.HOUR_IN_MILLIS))/DateUtils.MINUTE_IN_MILLIS).intValue();
		      
		      minutes = roundToNearest(minutes);
		      StringBuilder sb = new StringBuilder();
		      
		      sb.append(currentNotificationMessage);
		      
		      // The comparison uses the rounded minutes. With ceilingValue 10, 10 h 0 min shows
		      // the time, while 10 h 15 min shows the ceiling text with ceilingShow in place of
		      // the real hours.
		      if(hours > ceilingValue || (hours == ceilingValue && minutes > 0)){
		    	  sb.append(String.format(context.getString(R.string.notify_message_append_battery_remaining_time_ceiling), ceilingShow));
		      }else if(hours > 0 || minutes > 0){
			      // When hours and rounded minutes are both 0, nothing is appended and the text
			      // falls back to the stored message.
			      sb.append(String.format(context.getString(R.string.notify_message_append_battery_remaining_time), hours, minutes));
		      }
		      
		      n.contentView.setTextViewText(R.id.text, sb.toString());
		      // if JB
		      if(Build.VERSION.SDK_INT >= 16){
		    	  n.bigContentView.setTextViewText(R.id.text, sb.toString());
		      }
		 }
	  }
  }

  /**
   * Get the current battery percentage, saving the battery level for the app widget first
   * 
   * @param context
   * @return battery percentage
   */
  private static int getBatteryPercentage(Context context) {

    // Every notification build also stores the battery level for the app widget as a side effect.
    AppWidgetController.setSavedBatteryLevel(context);
    return SystemUtil.getBatteryPercentage(context);
  }

  /**
   * Method that determines if LPM is on
   * 
   * @return true if LPM is on, false otherwise
   */
  private static boolean isLPMActive(BatteryAppDatabase db) {

    boolean isLPMActive = false;

    try {

      String lpmState = db.getKeyValueDao().getStringValue("LPM_STATE");

      // Either active state matches, ignoring case; null or any other value means LPM is off.
      if ("LPM_STATE_ACTIVE".equalsIgnoreCase(lpmState) ||
    	  "LPM_STATE_ACTIVE_MANUAL".equalsIgnoreCase(lpmState)) {
        isLPMActive = true;
      }
    } catch (Exception e) {
        // Read failures are logged and treated as LPM off, so the notification can still be built.
        LOGGER.e("OnGoingNotification.isLPMActive", e);
    } 
    
    return isLPMActive;
  }
  
  /**
   * Method that rounds the minute value down to the nearest multiple of the BLR_ROUND_MINS property,
   * unless that property is -1
   * 
   * @param value - value to round down
   * @return int - rounded down value or the original value if no rounding is configured
   */
  public static int roundToNearest(int value){
	BatteryAppDatabase db = null;
	try{
		// Opens and releases its own database connection on every call.
		db = BatteryAppDatabaseFactory.getInstance().getDb();
		int roundTo = db.getPropertyDao().getIntValue("BLR_ROUND_MINS");
		// -1 disables rounding; on any error the value is returned unchanged.
		if(roundTo != -1){
			value = SnapdragonSystemUtils.roundDownToNearest(value, roundTo);
		}
    } catch(Exception e) {
    	LOGGER.e("OnGoingNotification.roundToNearest", e);
    } finally {
    	if (db != null) {
    		db.release();
    	}
    }
	return value;
  }
  
}
