/*
 * Keeps a persistent battery notification up to date. It reads settings from the battery database,
 * builds the notification, adds the stored battery time remaining and posts it under one fixed id.
 * Static helpers broadcast an update action either once on screen-on or repeatedly from an
 * AlarmManager alarm, and cancelSelf stops the alarm, any running animation and the service. When
 * animation is requested and enabled, the handler thread blocks on a worker thread that cycles
 * icon frames. A second background thread may refresh the remaining time, and showNotification
 * adds the refreshed value once, through two flags the threads share.
 */
package com.solmero.snapdragon.app.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.handlers.chargereminder.impl.CRHandlerImpl;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;
import com.solmero.snapdragon.app.utils.SystemUtil;
import com.solmero.snapdragon.app.utils.Util;

public class OngoingNotificationUpdateService extends IntentService {

	private static final Logger logger = LoggerFactory.getLogger();
	private NotificationManager notificationManager;
	/**
	 * Every post and cancel in this class uses this id, so each update replaces the same
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 10000;

	public static final String DO_ANIMATION = "DO_ANIMATION";
	/**
	 * Extras travel nested in a bundle stored under this key; handleIntent reads the three flags
	 * from that inner bundle, each defaulting to false.
	 */
	public static final String ARGS_BUNDLE = "ARGS_BUNDLE";
	private static final String FROM_SCREEN_ON = "FROM_SCREEN_ON";
	private static final String FROM_ALARM = "FROM_ALARM";

	/**
	 * Static so that cancelSelf, which has no instance, can reach the thread started by
	 * doAnimation; it is reset to null once doAnimation has finished waiting on it.
	 */
	private static AnimateThread animThread;
	private BatteryAppDatabase db;
	/**
	 * Written by handleIntent and possibly later by the refresh thread; the two flags below let
	 * showNotification add a refreshed value at most once per handled intent.
	 */
	private long batteryTimeRemaining;
	private PowerManager powerManager;
	private boolean batteryTimeRemainingRefreshed;
	private boolean refreshedBatteryTimeAppended;

	/**
	 * Indexed directly by battery percent after clamping to 1..100, so slot 0 is never read and
	 * index n maps to icon n; the array has 101 entries.
	 */
	private final static int[] BATTERY_LEVEL_ICONS = new int[] {
			R.drawable.sg_batt_notif_001,
			R.drawable.sg_batt_notif_001,
			R.drawable.sg_batt_notif_002,
			R.drawable.sg_batt_notif_003,
			R.drawable.sg_batt_notif_004,
			R.drawable.sg_batt_notif_005,
			R.drawable.sg_batt_notif_006,
			R.drawable.sg_batt_notif_007,
			R.drawable.sg_batt_notif_008,
			R.drawable.sg_batt_notif_009,
			R.drawable.sg_batt_notif_010,
			R.drawable.sg_batt_notif_011,
			R.drawable.sg_batt_notif_012,
			R.drawable.sg_batt_notif_013,
			R.drawable.sg_batt_notif_014,
			R.drawable.sg_batt_notif_015,
			R.drawable.sg_batt_notif_016,
			R.drawable.sg_batt_notif_017,
			R.drawable.sg_batt_notif_018,
			R.drawable.sg_batt_notif_019,
			R.drawable.sg_batt_notif_020,
			R.drawable.sg_batt_notif_021,
			R.drawable.sg_batt_notif_022,
			R.drawable.sg_batt_notif_023,
			R.drawable.sg_batt_notif_024,
			R.drawable.sg_batt_notif_025,
			R.drawable.sg_batt_notif_026,
			R.drawable.sg_batt_notif_027,
			R.drawable.sg_batt_notif_028,
			R.drawable.sg_batt_notif_029,
			R.drawable.sg_batt_notif_030,
			R.drawable.sg_batt_notif_031,
			R.drawable.sg_batt_notif_032,
			R.drawable.sg_batt_notif_033,
			R.drawable.sg_batt_notif_034,
			R.drawable.sg_batt_notif_035,
			R.drawable.sg_batt_notif_036,
			R.drawable.sg_batt_notif_037,
			R.drawable.sg_batt_notif_038,
			R.drawable.sg_batt_notif_039,
			R.drawable.sg_batt_notif_040,
			R.drawable.sg_batt_notif_041,
			R.drawable.sg_batt_notif_042,
			R.drawable.sg_batt_notif_043,
			R.drawable.sg_batt_notif_044,
			R.drawable.sg_batt_notif_045,
			R.drawable.sg_batt_notif_046,
			R.drawable.sg_batt_notif_047,
			R.drawable.sg_batt_notif_048,
			R.drawable.sg_batt_notif_049,
			R.drawable.sg_batt_notif_050,
			R.drawable.sg_batt_notif_051,
			R.drawable.sg_batt_notif_052,
			R.drawable.sg_batt_notif_053,
			R.drawable.sg_batt_notif_054,
			R.drawable.sg_batt_notif_055,
			R.drawable.sg_batt_notif_056,
			R.drawable.sg_batt_notif_057,
			R.drawable.sg_batt_notif_058,
			R.drawable.sg_batt_notif_059,
			R.drawable.sg_batt_notif_060,
			R.drawable.sg_batt_notif_061,
			R.drawable.sg_batt_notif_062,
			R.drawable.sg_batt_notif_063,
			R.drawable.sg_batt_notif_064,
			R.drawable.sg_batt_notif_065,
			R.drawable.sg_batt_notif_066,
			R.drawable.sg_batt_notif_067,
			R.drawable.sg_batt_notif_068,
			R.drawable.sg_batt_notif_069,
			R.drawable.sg_batt_notif_070,
			R.drawable.sg_batt_notif_071,
			R.drawable.sg_batt_notif_072,
			R.drawable.sg_batt_notif_073,
			R.drawable.sg_batt_notif_074,
			R.drawable.sg_batt_notif_075,
			R.drawable.sg_batt_notif_076,
			R.drawable.sg_batt_notif_077,
			R.drawable.sg_batt_notif_078,
			R.drawable.sg_batt_notif_079,
			R.drawable.sg_batt_notif_080,
			R.drawable.sg_batt_notif_081,
			R.drawable.sg_batt_notif_082,
			R.drawable.sg_batt_notif_083,
			R.drawable.sg_batt_notif_084,
			R.drawable.sg_batt_notif_085,
			R.drawable.sg_batt_notif_086,
			R.drawable.sg_batt_notif_087,
			R.drawable.sg_batt_notif_088,
			R.drawable.sg_batt_notif_089,
			R.drawable.sg_batt_notif_090,
			R.drawable.sg_batt_notif_091,
			R.drawable.sg_batt_notif_092,
			R.drawable.sg_batt_notif_093,
			R.drawable.sg_batt_notif_094,
			R.drawable.sg_batt_notif_095,
			R.drawable.sg_batt_notif_096,
			R.drawable.sg_batt_notif_097,
			R.drawable.sg_batt_notif_098,
			R.drawable.sg_batt_notif_099,
			R.drawable.sg_batt_notif_100
	};

	/**
	 * Twelve frames, played forward by animate(false) or in reverse by animate(true) with a 41 ms
	 * sleep after each, so one pass sleeps about 12 × 41 = 492 ms.
	 */
	private final static int[] ANIMATION_FRAMES = new int[] {
			R.drawable.sg_batt_notif_anim_1,
			R.drawable.sg_batt_notif_anim_2,
			R.drawable.sg_batt_notif_anim_3,
			R.drawable.sg_batt_notif_anim_4,
			R.drawable.sg_batt_notif_anim_5,
			R.drawable.sg_batt_notif_anim_6,
			R.drawable.sg_batt_notif_anim_7,
			R.drawable.sg_batt_notif_anim_8,
			R.drawable.sg_batt_notif_anim_9,
			R.drawable.sg_batt_notif_anim_10,
			R.drawable.sg_batt_notif_anim_11,
			R.drawable.sg_batt_notif_anim_12
	};

	/**
	 * Runs the icon sequence on its own thread so that the stop flag and an interrupt from
	 * cancelSelf can cut it short while the handler thread waits in join.
	 */
	private final class AnimateThread extends Thread {
		/**
		 * Volatile so a value set by stopAnim from another thread is seen by the loops in run and
		 * animate.
		 */
		private volatile boolean stop;
		private final Notification notification;
		private final boolean fromScreenOn;

		private AnimateThread(Notification notification, boolean fromScreenOn) {
			this.notification = notification;
			this.fromScreenOn = fromScreenOn;
		}

		public void stopAnim() {
			logger.d("AnimateThread.stopAnim(): flagging stop animation");
			this.stop = true;
		}

		@Override
		public void run() {
			logger.d("AnimateThread.run(): stop is %s: ", stop);
			if (!stop) {
				try {
					// The screen-on path shows the battery-level icon at once; the other path
					// first plays the frames forward from the first frame, then shows the level
					// icon.
					if (fromScreenOn) {
						// For example, a reading of 57 selects BATTERY_LEVEL_ICONS[57], which is
						// sg_batt_notif_057.
						notification.icon = iconImageIDForBatteryLevel(SystemUtil.getBatteryPercentage(OngoingNotificationUpdateService.this));
						showNotification(notification);
					}
					else {
						notification.icon = R.drawable.sg_batt_notif_anim_1;
						showNotification(notification);
						animate(false);
						notification.icon = iconImageIDForBatteryLevel(SystemUtil.getBatteryPercentage(OngoingNotificationUpdateService.this));
						showNotification(notification);
					}
					// Holds the level icon for up to five seconds, checking stop once per second;
					// an interrupt during sleep throws and skips to the catch.
					for (int i = 0; i < 5; i++) {
						logger.d("AnimateThread.run() time loop: stop is %s: ", stop);
						if (stop) {
							break;
						}
						Thread.sleep(1000);
					}
					logger.d("AnimateThread.run(): stop is %s: ", stop);
					// Plays the frames backwards only when not stopped, ending on the first
					// animation frame.
					if (!stop) {
						animate(true);
						notification.icon = R.drawable.sg_batt_notif_anim_1;
						showNotification(notification);
					}
				} catch (Exception e) {
					logger.d("OngoingNotificationUpdateService.doAnimation(): Animation thread interrupted");
				} finally {
					// Runs on normal end, stop or interrupt alike, so the icon always finishes on
					// the first animation frame.
					notification.icon = R.drawable.sg_batt_notif_anim_1;
					showNotification(notification);
				}
			}
		}

		/**
		 * With b true, i = 0 shows index 11 and i = 11 shows index 0. Once stop is set, the
		 * remaining iterations do nothing and skip their sleep, so the loop ends at once.
		 */
		private void animate(boolean b) throws InterruptedException {
			int framesLength = ANIMATION_FRAMES.length;
			long currentTimeMillis = System.currentTimeMillis();
			for (int i = 0; i < framesLength; i++) {
				if (!stop) {
					if(b) {
						notification.icon = ANIMATION_FRAMES[framesLength - 1 - i];
					} else {
						notification.icon = ANIMATION_FRAMES[i];
					}
					showNotification(notification);
					Thread.sleep(41);
				}
			}
		}
	}

	public OngoingNotificationUpdateService() {
		super("OngoingNotificationUpdateService");
	}

	/**
	 * Sends a broadcast rather than starting the service directly. FROM_SCREEN_ON makes the
	 * animation thread skip the forward frames.
	 */
	public static void animateFromScreenOn(Context context) {
		Intent startServiceIntent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
		Bundle extras = new Bundle();
		extras.putBoolean(DO_ANIMATION, true);
		extras.putBoolean(FROM_SCREEN_ON, true);
		startServiceIntent.putExtra(ARGS_BUNDLE, extras);
		context.sendBroadcast(startServiceIntent);
	}

	/**
	 * The same action and request code 12345 give a matching PendingIntent on every call, so the
	 * cancel calls here reach the alarm set earlier; FLAG_UPDATE_CURRENT replaces its extras.
	 */
	private static PendingIntent getAlarmIntent(Context context) {
		Intent startServiceIntent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
		Bundle extras = new Bundle();
		extras.putBoolean(FROM_ALARM, true);
		extras.putBoolean(DO_ANIMATION, true);
		startServiceIntent.putExtra(ARGS_BUNDLE, extras);
		PendingIntent pi = PendingIntent.getBroadcast(context, 12345, startServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}

	/**
	 * Schedules only while the screen is on, the EULA is accepted and ONGOING_NOTIFICATION is
	 * true; with the screen off it cancels everything instead.
	 */
	public static void scheduleSelf(Context context) {
		if (((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {

			BatteryAppDatabase db = null;
			try {
				db = BatteryAppDatabaseFactory.getInstance().getDb();

				boolean ongoingNotification = db.getPropertyDao().getBooleanValue("ONGOING_NOTIFICATION");
				if (Util.eulaAccepted(db) && ongoingNotification) {
					// With an interval of 60000, the first broadcast fires one minute from now and
					// then every minute; RTC alarms do not wake the device.
					long interval = db.getPropertyDao().getLongValue("SDA_ONGOING_NOTIFICATION_REFRESH");
					long triggerAt = System.currentTimeMillis() + interval;

					logger.v("OngoingNotificationUpdateService.scheduleSelf(): interval: %s ms triggerAt: %s", interval, triggerAt);

					AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
					PendingIntent pi = OngoingNotificationUpdateService.getAlarmIntent(context);
					// Clears any alarm set earlier for this PendingIntent before setting the new
					// one.
					am.cancel(pi);
					am.setRepeating(AlarmManager.RTC, triggerAt, interval, pi);
				}

			} catch (Exception e) {
				// Any failure is only logged, and the finally block still releases the database
				// handle.
				logger.e("OngoingNotificationUpdateService.scheduleSelf(): failed to schedule service: ", e);
			} finally {
				if (db != null) {
					db.release();
				}
			}
		}
		else {
			// Screen is off so don't start other stuff
			cancelSelf(context);
		}
	}

	/**
	 * Stops in this order: the animation, the alarm together with its PendingIntent, then the
	 * service.
	 */
	public static void cancelSelf(Context context) {
		logger.d("OngoingNotificationUpdateService.cancelSelf()");
		logger.d("OngoingNotificationUpdateService.cancelSelf(): thread is: %s", animThread);
		if (animThread != null) {
			logger.d("OngoingNotificationUpdateService.cancelSelf(): in \"if\" thread is: %s", animThread);
			try {
				// Sets the flag first so the loops end, then interrupts to break out of a sleep at
				// once.
				animThread.stopAnim();
				animThread.interrupt();
			} catch (Exception e) {
				// If stopping throws, posts a fresh notification showing the first frame so the
				// icon is not left partway through the animation.
				Notification notification = OnGoingNotification.create(context);
				notification.icon = R.drawable.sg_batt_notif_anim_1;
				((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
			}
		}
		
		PendingIntent pi = getAlarmIntent(context);

		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.cancel(pi);
		pi.cancel();

		context.stopService(new Intent(context, OngoingNotificationUpdateService.class));
	}

	/**
	 * Removes the posted notification only; any alarm stays scheduled.
	 */
	public static void removeNotification(Context context) {
		((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/**
	 * Returns -1 when the read fails with a PersistenceException; other exceptions reach the
	 * caller.
	 */
	private static long getBatteryTimeRemaining(BatteryAppDatabase db) {
		long batteryTimeRemaining = -1;
		try {
			batteryTimeRemaining = db.getKeyValueDao().getLongValue("BLR_TIME");
		} catch (PersistenceException e) {
			logger.e("OngoingNotificationUpdateService.getBatteryTimeRemaining: error getting battery time remaining", e);
		}
		return batteryTimeRemaining;
	}

	private static int iconImageIDForBatteryLevel(int batteryLevel) {
		// Clamps the level, so 150 becomes 100 and 0 or a negative value becomes 1, and the array
		// index stays in range.
		if (batteryLevel > 100) {
			batteryLevel = 100;
		}
		if (batteryLevel < 1) {
			batteryLevel = 1;
		}
		int imageID = BATTERY_LEVEL_ICONS[batteryLevel];
		return imageID;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// One database handle is kept for the whole life of the service and released in onDestroy.
		db = BatteryAppDatabaseFactory.getInstance().getDb();
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.release();
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// stopSelf does not end this call, so the intent below is still handled.
		if (!powerManager.isScreenOn()) {
			stopSelf();
		}
		logger.d("OngoingNotificationUpdateService: running...");
		try {
			// Every exception from handling is swallowed, so a failed update leaves the last
			// posted notification in place.
			handleIntent(intent);
		} catch (Exception e) {
			//fail silently
		}
		logger.d("OngoingNotificationUpdateService: finished.");
	}

	@Override
	public void onTaskRemoved(Intent intent1) {

		// Repeats the same handling with the intent passed here; if it carries no ARGS_BUNDLE,
		// every flag is false and the notification is posted without animation.
		if (!powerManager.isScreenOn()) {
			stopSelf();
		}
		logger.d("OngoingNotificationUpdateService.onTaskRemoved: running...");
		try {
			handleIntent(intent1);
		} catch (Exception e) {
			//fail silently
		}
		logger.d("OngoingNotificationUpdateService.onTaskRemoved: finished.");
	}

	/**
	 * Does nothing when the EULA is not accepted and removes the notification when
	 * ONGOING_NOTIFICATION is false. Both properties are read before either check.
	 */
	private void handleIntent(final Intent intent) throws PersistenceException {
		boolean ongoingEnabled = db.getPropertyDao().getBooleanValue("ONGOING_NOTIFICATION");
		boolean ongoingAnimEnabled = db.getPropertyDao().getBooleanValue("SDA_ONGOING_NOTIFICATION_ANIM_ENABLED");
		if (Util.eulaAccepted(db)) {
			if (ongoingEnabled) {
				// Both flags are reset before the refresh thread starts, so a refresh from an
				// earlier intent cannot mark this one as appended.
				refreshedBatteryTimeAppended = false;
				batteryTimeRemainingRefreshed = false;
				batteryTimeRemaining = getBatteryTimeRemaining(db);
				// Not joined, so the first post uses the stored value and the refreshed one can
				// appear only in later posts.
				refreshBatteryTimeRemaining();
				boolean doAnimation = false;
				boolean fromScreenOn = false;
				boolean fromAlarm = false;
				if (intent != null && intent.getExtras() != null) {
					Bundle bundle = intent.getBundleExtra(ARGS_BUNDLE);
					if (bundle != null) {
						doAnimation = bundle.getBoolean(DO_ANIMATION, false);
						fromScreenOn = bundle.getBoolean(FROM_SCREEN_ON, false);
						fromAlarm = bundle.getBoolean(FROM_ALARM, false);
					}
				}
				Notification notification = OnGoingNotification.create(this);
				if (notification != null) {
					OnGoingNotification.appendBatteryTimeRemaining(this, notification, batteryTimeRemaining);
					// Any animated, screen-on or alarm update drops its ticker text, so repeated
					// posts do not show it again.
					if (doAnimation || fromScreenOn || fromAlarm) {
						notification.tickerText = null;
					}
					// Animation needs both the request flag and the
					// SDA_ONGOING_NOTIFICATION_ANIM_ENABLED property; otherwise a single post is
					// made.
					if (doAnimation && ongoingAnimEnabled) {
						doAnimation(notification, fromScreenOn);
						notification.icon = R.drawable.sg_batt_notif_anim_1;
						showNotification(notification);
					}
					else {
						showNotification(notification);
					}
				}
				else {
					logger.e("OngoingNotificationUpdateService.onStartCommand(): Can't display a null notification");
				}
			} else {
				notificationManager.cancel(NOTIFICATION_ID);
			}
		}
	}

	/**
	 * Blocks the handler thread in join until the animation ends, so the next queued intent waits
	 * about five to six seconds.
	 */
	private void doAnimation(Notification notification, boolean fromScreenOn) {
		logger.d("OngoingNotificationUpdateService.doAnimation()");
		logger.d("OngoingNotificationUpdateService.doAnimation(): creating new animation thread...");
		try {
			animThread = new AnimateThread(notification, fromScreenOn);
			animThread.start();
			animThread.join();
		} catch (Exception e) {
			logger.d("OngoingNotificationUpdateService.doAnimation(): Animation thread interrupted");
		} finally {
			// Posts the first frame even if join was interrupted.
			notification.icon = R.drawable.sg_batt_notif_anim_1;
			showNotification(notification);
		}

		logger.d("OngoingNotificationUpdateService.doAnimation(): animation thread finished.");
		// Cleared so that a later cancelSelf finds no thread to stop.
		animThread = null;
	}

	private void refreshBatteryTimeRemaining() {
		// Opens its own database handle from the factory, because it runs alongside the handler
		// thread and is never joined.
		Thread thread = new Thread() {
			public void run() {
				BatteryAppDatabaseFactory factory = BatteryAppDatabaseFactory.getInstance();
				BatteryAppDatabase db = factory.getDb();
				try {
					logger.d("OngoingNotificationUpdateService.refreshBatteryTimeRemaining: calling CRHandler to update battery time remaining stat");
					CRHandlerImpl crHandler = new CRHandlerImpl(OngoingNotificationUpdateService.this, System.currentTimeMillis());
					boolean updated = crHandler.updateBLRStat();
					if (updated) {
						// Rereads the stored value only when updateBLRStat reports a change, then
						// sets the flag that showNotification checks.
						batteryTimeRemaining = getBatteryTimeRemaining(db);
						batteryTimeRemainingRefreshed = true;
					}
				} catch (Exception e) {
					logger.e("OngoingNotificationUpdateService.refreshBatteryTimeRemaining: error refreshing battery time remaining", e);
				} finally { 
					BatteryAppDatabaseFactory.getInstance().release();
				}
			}
		};
		thread.start();
	}

	private void showNotification(Notification notification) {
		// The first post after the refresh thread sets its flag adds the newer time once for this
		// intent; later posts skip the append.
		if (!refreshedBatteryTimeAppended && batteryTimeRemainingRefreshed) {
			logger.d("OngoingNotificationUpdateService.showNotification: appending refreshed battery time remaining");
			OnGoingNotification.appendBatteryTimeRemaining(this, notification, batteryTimeRemaining);
			refreshedBatteryTimeAppended = true;
		}
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
