/*
 * Builds and posts non-ongoing system notifications from an integer id plus a Bundle of extras,
 * and cancels them by id. displayNotification first reads the ringtone and vibrate settings from
 * the bundle. It then either posts a bare debug notification, or picks a title, text, tap intent
 * and optional snooze button for the id and assembles a Notification.Builder. Private helpers add
 * the buttons, the sound and the expanded view to that builder. The update-available id instead
 * goes through a displayNotificationWithPendingIntent overload, which uses the deprecated
 * Notification constructor with a custom RemoteViews layout. Apart from the promotion-shown flag
 * handled by GlancePromotionUtils, nothing is kept between calls.
 */
package com.solmero.snapdragon.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.solmero.consia.battery.app.handlers.chargereminder.CRUtils;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.AppVersionUpdateActivity;
import com.solmero.snapdragon.app.activities.PromoteGlanceActivity;
import com.solmero.snapdragon.app.activities.WhatsNewActivity;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.activities.settings.LPMSettingsActivity;
import com.solmero.snapdragon.app.utils.GlancePromotionUtils;
import com.solmero.snapdragon.app.utils.Util;

import java.util.ArrayList;
import java.util.Date;

/**
 * Operations to manage transient (non-persistent notifications)
 */
public class TransientNotification {

    /**
     * Shared by all static methods; only getNALMAppName writes to it, to record package names it
     * cannot resolve.
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Private constructor: the class is a holder for static methods only and is never
     * instantiated.
     */
    private TransientNotification() {
        // empty
    }

    /**
     * The id must be the one given to NotificationManager.notify. That is the caller's id for most
     * notifications, but 0 for the update-available one, which displayNotification posts under id
     * 0.
     */
    public static void cancelNotification(Context context, int notificationID) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationID);
    }

    /**
     * Raises a notification. Icon, layout and text is decided based on the notification id and
     * the bundle received as parameter.
     */
    @SuppressWarnings("deprecation")
    public static void displayNotification(Context context,
                                           int notification,
                                           Bundle notificationBundle) {
        // These defaults survive when no id branch matches. For example, id 4444 posts the app
        // name with empty text and opens MainActivity.
        String notificationTitle = context.getString(R.string.app_name);
        String notificationText = "";

        // The intent to launch our activity if the user selects this notification
        Intent notificationIntent = Util.getSBGLaunchIntent(context, MainActivity.class);

        // list of buttons to be added
        ArrayList<NotificationButton> buttons = null;

        // sound handling
        String notificationRingtone = notificationBundle.getString("NOTIFICATION_RINGTONE");
        // Resolved up front for every id, even ids that never play a sound. A null result means
        // silent, or a ringtone that could not be found (see getSound).
        Uri soundUri = getSound(context, notificationRingtone);
        // Only the three charge reminder branches set this to true. For every other id,
        // setNotificationSound adds no sound even when soundUri is non-null.
        boolean playSound = false;

        // vibrate handling
        boolean vibratePreference = notificationBundle.getBoolean("NOTIFICATION_VIBRATE_ENABLED", false);

        // The debug flag short-circuits every id branch below. Only the ticker and content text
        // from the bundle are used, and the sound, vibrate and button settings are ignored.
        if(notificationBundle.getBoolean("INTENT_NOTIFICATION_EXTRA_IS_DEBUG", false)) {
            String tickerText = notificationBundle.getString("INTENT_NOTIFICATION_EXTRA_TICKER_TEXT");
            String contentText = notificationBundle.getString("INTENT_NOTIFICATION_EXTRA_CONTENT_TEXT");
            displayDevModeNotification(context, notification, tickerText, contentText);
        } else {
            // power saving activated
            if (notification == 4443) {
                notificationTitle = context.getString(R.string.notification_power_saving_on_for_apps);
                notificationText = context.getString(R.string.notification_power_saving_on_for_apps_sub);
                // The broadcast goes out as soon as this branch runs, before the notification
                // itself is built or posted.
                Intent ongoingNotificationUpdateIntent = new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE");
                context.sendBroadcast(ongoingNotificationUpdateIntent);
            }

            // location service required
            if (notification == 4445) {
                notificationTitle = context.getString(R.string.notification_location_service_needed);
                notificationText = context.getString(R.string.notification_location_service_needed_sub);
                // The tap opens the system location settings. FLAG_ACTIVITY_NEW_TASK is needed
                // because the PendingIntent is started from outside any activity task.
                notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // notification action for app launch notification or any other next-generation action
            if (notification >= 5000) {
                String packageName = notificationBundle.getString("INTENT_NOTIFICATION_EXTRA_APP_PACKAGE");
                String appName = getNALMAppName(context, packageName);
                notificationTitle = String.format(context.getString(R.string.notification_power_saving_on_for_new_app), appName);
                notificationText = context.getString(R.string.notification_power_saving_on_for_new_app_sub);
            }

            // low power mode started
            if (notification == 4447) {
                notificationTitle = context.getString(R.string.notify_title_low_power_mode_transient);
                notificationText = context.getString(R.string.notify_message_low_power_mode_transient);
                notificationIntent.setData(Uri.parse("sbg://" + LPMSettingsActivity.class.getName()));
            }

            // low power mode finished
            if (notification == 4448) {
                notificationTitle = context.getString(R.string.notify_title_low_power_mode_exit_transient);
                notificationText = context.getString(R.string.notify_message_low_power_mode_exit_transient);
                // An empty Intent with no component. A PendingIntent is still built from it
                // further down, so tapping only dismisses the notification through auto-cancel.
                notificationIntent = new Intent();
            }

            // initial charge reminder
            if (notification == 4449) {
                notificationTitle = context.getString(R.string.notification_title_charge_reminder_initial);
                notificationText = context.getString(R.string.notification_message_charge_reminder_initial);
                notificationIntent = new Intent("com.solmero.consia.battery.intent.action.CR_INITIAL");
                // Copies every bundle extra, including the ringtone and vibrate keys, onto the
                // action intent.
                notificationIntent.putExtras(notificationBundle);
                playSound = true;
            }

            // significant charge reminder
            if (notification == 4450) {
                notificationTitle = context.getString(R.string.notification_title_charge_reminder_significant);
                notificationText = context.getString(R.string.notification_message_charge_reminder_significant);
                notificationIntent = new Intent("com.solmero.consia.battery.intent.action.CR_REGULAR");
                buttons = new ArrayList<NotificationButton>();
                // The request code is the notification id, so the snooze PendingIntents for 4450
                // and 4451 stay distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing
                // one with the same id.
                PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                        context, notification, CRUtils.getCRSnoozeIntent(context, notification), PendingIntent.FLAG_UPDATE_CURRENT);
                buttons.add(new NotificationButton(android.R.drawable.ic_lock_idle_alarm, R.string.button_snooze, snoozePendingIntent));
                playSound = true;
            }

            // early charge reminder
            if (notification == 4451) {
                notificationTitle = context.getString(R.string.notification_title_charge_reminder_early);
                notificationText = context.getString(R.string.notification_message_charge_reminder_early);
                notificationIntent = new Intent("com.solmero.consia.battery.intent.action.CR_EXTRA");
                buttons = new ArrayList<NotificationButton>();
                PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                        context, notification, CRUtils.getCRSnoozeIntent(context, notification), PendingIntent.FLAG_UPDATE_CURRENT);
                buttons.add(new NotificationButton(android.R.drawable.ic_lock_idle_alarm, R.string.button_snooze, snoozePendingIntent));
                playSound = true;
            }

            // what's new
            if (notification == 4452) {
                notificationTitle = context.getString(R.string.notification_title_whats_new);
                notificationText = context.getString(R.string.notification_message_whats_new);
                notificationIntent = new Intent(context, WhatsNewActivity.class);
                notificationIntent.putExtras(notificationBundle);
            }

            // app update available
            if (notification == 4446) {
                // Id 4446 bypasses the shared builder entirely. With a storeName the tap opens
                // downloadUrl via ACTION_VIEW; otherwise it opens AppVersionUpdateActivity
                // carrying the whole bundle.
                String storeName = notificationBundle.getString("storeName");
                Intent updateIntent;
                if (storeName != null) {
                    String downloadUrl = notificationBundle.getString("downloadUrl");
                    updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                } else {
                    updateIntent = new Intent(context, AppVersionUpdateActivity.class);
                    updateIntent.putExtras(notificationBundle);
                }
                PendingIntent updateStorePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Posted under id 0 rather than 4446, so cancelling it needs id 0.
                displayNotificationWithPendingIntent(context, 0, updateStorePendingIntent, storeName);
            } else {

                // Glance promotion
                if (notification == 4453) {
                    // A true "test" extra forces the promotion regardless of install state and of
                    // the shown flag, and it leaves that flag unchanged.
                    if (notificationBundle != null && notificationBundle.getBoolean("test", false)) {
                        notificationTitle = context.getString(R.string.notification_title_promote_glance);
                        notificationText = context.getString(R.string.notification_message_promote_glance);
                        notificationIntent = new Intent(context, PromoteGlanceActivity.class);
                        notificationIntent.putExtras(notificationBundle);
                    } else {
                        boolean promotionShown = GlancePromotionUtils.isGlancePromotionShown();
                        boolean isGlanceInstalled = GlancePromotionUtils.isGlanceInstalled(context);

                        // Shown at most once: the flag is set before posting, so a later call with
                        // this id returns without posting. It also returns when the app is already
                        // installed.
                        if (!isGlanceInstalled && !promotionShown) {
                            GlancePromotionUtils.setGlancePromotionAsShown();
                            notificationTitle = context.getString(R.string.notification_title_promote_glance);
                            notificationText = context.getString(R.string.notification_message_promote_glance);
                            notificationIntent = new Intent(context, PromoteGlanceActivity.class);
                            notificationIntent.putExtras(notificationBundle);
                        } else {
                            // Returning here skips building and posting, so nothing appears for
                            // this call.
                            return;
                        }
                    }
                }

                // Set pending intent
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The request code is 0 for every id here. With FLAG_UPDATE_CURRENT, ids whose
                // intents are filter-equal (for example, several using the default MainActivity
                // launch intent) share one PendingIntent, and each call overwrites its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // set notification content
                long notificationWhen = System.currentTimeMillis();
                // Custom collapsed layout. setLong invokes setTime on the R.id.time view with the
                // same timestamp passed to setWhen, so both times agree.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                contentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
                contentView.setTextViewText(R.id.title, notificationTitle);
                contentView.setTextViewText(R.id.text, notificationText);
                contentView.setLong(R.id.time, "setTime", notificationWhen);

                // setContent replaces the standard collapsed view with contentView. The title,
                // text and BigTextStyle are still stored on the notification alongside it.
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.sg_icon_notif)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setTicker(notificationTitle)
                        .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                        .setContentIntent(pendingIntent)
                        .setContent(contentView)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setWhen(notificationWhen);

                // Adds the snooze action only for 4450 and 4451; a null list adds nothing.
                setNotificationButton(context, builder, buttons);

                setNotificationSound(context, builder, playSound, notificationRingtone, soundUri);

                // setDefaults replaces the default flags, so only vibration comes from the
                // defaults. Any sound comes from setSound in setNotificationSound.
                if (vibratePreference) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }

                Notification notificationToRaise = builder.build();

                // The custom expanded view is set only when there are no action buttons. Assigning
                // bigContentView replaces the expanded template where the builder shows its
                // actions, so the snooze button would be lost.
                if (buttons == null || buttons.size() <= 0) {
                    setExpandedContentView(context, notificationToRaise, notificationTitle, notificationText, notificationWhen);
                }

                // Posted under the caller's id, so a later call with the same id replaces it, and
                // cancelNotification with that id removes it.
                notificationManager.notify(notification, notificationToRaise);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void displayNotificationWithPendingIntent(Context context, int notification,
                                                            PendingIntent pendingIntent, String storeName) {
        // The title is always the update-available string. The text names storeName when it is
        // non-null, and uses the no-store message otherwise.
        CharSequence notificationTitle = context.getString(R.string.notification_title_update_available);
        CharSequence notificationText = context.getString(R.string.notification_message_noplaystore);

        if (storeName != null) {
            notificationText = String.format(context.getString(R.string.notification_message_playstore), storeName);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Deprecated constructor taking icon, ticker and time; the message text doubles as the
        // ticker.
        Notification notificationToRaise = new Notification(
                R.drawable.sg_icon_notif, notificationText,
                System.currentTimeMillis());
        notificationToRaise.contentIntent = pendingIntent;
        // OR keeps any existing flags while adding auto-cancel, so a tap dismisses the
        // notification.
        notificationToRaise.flags |= Notification.FLAG_AUTO_CANCEL;

        Date now = new Date();

        // set notification content
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
        contentView.setTextViewText(R.id.title, notificationTitle);
        contentView.setTextViewText(R.id.text, notificationText);
        contentView.setLong(R.id.time, "setTime", now.getTime());
        // Only a collapsed custom view is set here: no expanded view, sound or vibration, unlike
        // the builder path.
        notificationToRaise.contentView = contentView;

        notificationManager.notify(notification, notificationToRaise);
    }

    @SuppressWarnings("deprecation")
    public static void displayNotificationWithPendingIntent(Context context, int notification,
                                                            int notificationTitleResId, int notificationTextResId,
                                                            PendingIntent pendingIntent, String storeName) {
        // The title is the resource string, a space, then storeName. A null storeName is
        // concatenated as the text "null" by Java string concatenation.
        CharSequence notificationTitle = context.getString(notificationTitleResId) + " " + storeName;
        CharSequence notificationText = context.getString(notificationTextResId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notificationToRaise = new Notification(
                R.drawable.sg_icon_notif, notificationText,
                System.currentTimeMillis());
        notificationToRaise.contentIntent = pendingIntent;
        notificationToRaise.flags |= Notification.FLAG_AUTO_CANCEL;

        Date now = new Date();

        // set notification content
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
        contentView.setTextViewText(R.id.title, notificationTitle);
        contentView.setTextViewText(R.id.text, notificationText);
        contentView.setLong(R.id.time, "setTime", now.getTime());
        notificationToRaise.contentView = contentView;

        notificationManager.notify(notification, notificationToRaise);
    }

    @SuppressWarnings("deprecation")
    public static void displayNotificationWithPendingIntent(Context context, int notification,
                                                            String notificationTitle,
                                                            String notificationText, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes ready-made strings instead of resource ids; notificationText serves as both the
        // ticker and the body.
        Notification notificationToRaise = new Notification(
                R.drawable.sg_icon_notif, notificationText,
                System.currentTimeMillis());
        notificationToRaise.contentIntent = pendingIntent;
        notificationToRaise.flags |= Notification.FLAG_AUTO_CANCEL;

        Date now = new Date();

        // set notification content
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
        contentView.setTextViewText(R.id.title, notificationTitle);
        contentView.setTextViewText(R.id.text, notificationText);
        contentView.setLong(R.id.time, "setTime", now.getTime());
        notificationToRaise.contentView = contentView;

        notificationManager.notify(notification, notificationToRaise);
    }


    /**
     * Plays immediately and independently of any notification. It does nothing in silent or
     * vibrate ringer mode, or when soundUri is null.
     */
    public static void playNotificationSound(Context context, String soundUri) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        if (AudioManager.RINGER_MODE_SILENT != ringerMode && AudioManager.RINGER_MODE_VIBRATE != ringerMode) {
            if (soundUri != null) {
                // The string is re-parsed through getSound, so "RINGTONE_SILENT" or an
                // unresolvable Uri yields no ringtone to play.
                Ringtone ringtone = RingtoneManager.getRingtone(context, getSound(context, soundUri));
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }
    }

    /**
     * Returns the installed package's user-visible label. It returns the empty string for a null
     * or empty package name, or for a package that is not installed, and logs the last case at
     * debug level.
     */
    private static String getNALMAppName(Context context, String packageName) {
        String appName = "";
        if (packageName != null && !"".equals(packageName)) {
            try {
                // GET_META_DATA is requested, but only the label is read from the result.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appName = context.getPackageManager()
                        .getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
                logger.d("TransientNotification.getNALMAppName(): cannot find name for package: " + packageName + ". " + e.getMessage());
            }
        }
        return appName;
    }

    /**
     * Display notification for debugging mode
     */
    @SuppressWarnings("deprecation")
    private static void displayDevModeNotification(Context context, int id, String tickerText, String contentText) {
        // An empty Intent as content intent, so a tap only dismisses the notification via
        // auto-cancel.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(android.R.drawable.star_on, tickerText,
                System.currentTimeMillis());
        notification.contentIntent = contentIntent;
        // No builder is used here, so the title and text are written straight into extras; the
        // ticker text doubles as the title.
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, tickerText);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Notification button container
     */
    private static class NotificationButton {
        int icon;
        int label;
        PendingIntent pendingIntent;

        public NotificationButton(int icon, int label, PendingIntent pendingIntent) {
            this.icon = icon;
            this.label = label;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * Parse notification sound string into Uri
     */
    private static Uri getSound(Context context, String notificationRingtone) {
        Uri soundUri = null;
        // A null string means the user's current default notification sound. "RINGTONE_SILENT" in
        // any letter case gives null. Any other string is parsed as a Uri and kept only if
        // RingtoneManager can open a Ringtone for it; otherwise the result is null.
        if (notificationRingtone == null) {
            soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        } else if (!"RINGTONE_SILENT".equalsIgnoreCase(notificationRingtone)) {
            // check if the sound exists
            Uri ringtoneUri = Uri.parse(notificationRingtone);
            if (RingtoneManager.getRingtone(context, ringtoneUri) != null) {
                soundUri = ringtoneUri;
            }
        }
        return soundUri;
    }

    /**
     * Add notification buttons
     */
    private static void setNotificationButton(Context context, Notification.Builder builder, ArrayList<NotificationButton> buttons) {
        // Adds one action per button, in list order.
        if (buttons != null) {
            for (NotificationButton notificationButton : buttons) {
                builder.addAction(notificationButton.icon, context.getString(notificationButton.label), notificationButton.pendingIntent);
            }
        }
    }

    /**
     * Add sound to a notification
     */
    private static void setNotificationSound(Context context, Notification.Builder builder, boolean playSound,
                                             String notificationRingtone, Uri soundUri) {
        // A sound is set only if every check passes: playSound is true, the ringtone string is not
        // "RINGTONE_SILENT", the ringer mode is neither silent nor vibrate, and soundUri is
        // non-null. Otherwise the notification stays silent.
        if (playSound) {
            if (!"RINGTONE_SILENT".equalsIgnoreCase(notificationRingtone)) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = am.getRingerMode();
                if (AudioManager.RINGER_MODE_SILENT != ringerMode && AudioManager.RINGER_MODE_VIBRATE != ringerMode) {
                    if (soundUri != null) {
                        builder.setSound(soundUri);
                    }
                }
            }
        }
    }

    /**
     * Add expanded notification. Works on API 16 or later
     */
    private static void setExpandedContentView(Context context, Notification notificationToRaise, String notificationTitle, String notificationText, long notificationWhen) {
        // Runs only on API 16 or later, where the expanded view is supported. On older versions
        // the notification keeps only its collapsed layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews dialogContentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout_expandable);
            dialogContentView.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);
            dialogContentView.setTextViewText(R.id.text, notificationText);
            dialogContentView.setTextViewText(R.id.title, notificationTitle);
            dialogContentView.setLong(R.id.time, "setTime", notificationWhen);
            // Uses the same title, text and timestamp as the collapsed view, but in the expandable
            // layout.
            notificationToRaise.bigContentView = dialogContentView;
        }
    }
}
