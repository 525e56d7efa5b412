/*
 * A developer test screen whose buttons push the app into chosen states: it rewrites stored
 * property values to simulate time passing, flips feature settings, shows sample notifications and
 * dialogs, sends test broadcasts and opens screens directly. onCreate wires the listener buttons;
 * the public methods taking the clicked View are the other entry points. The learning-mode dialog
 * stores its pick in selectedOptionIndex, which executeOptionSelected reads when OK is pressed.
 * Property changes are written through the property DAO by name, and several actions then send the
 * ongoing notification update broadcast or finish the screen so the changes show up elsewhere in
 * the app.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.AppVersionUpdateActivity;
import com.solmero.snapdragon.app.activities.BaseActivity;
import com.solmero.snapdragon.app.activities.InitialPreLoadExperienceActivity;
import com.solmero.snapdragon.app.activities.NonQChipActivity;
import com.solmero.snapdragon.app.activities.PreloadExperienceStep2Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.analytics.Analytics;
import com.solmero.snapdragon.app.notifications.TransientNotification;
import com.solmero.snapdragon.app.receivers.ConflictingAppReceiver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class TestLocalizationActivity extends BaseActivity {

    /**
     * Holds the position picked in the learning-mode list; -1 means nothing is picked, and
     * executeOptionSelected then does nothing.
     */
    private int selectedOptionIndex = 0;
    /**
     * Counted in minutes: 24 × 60 − 1 = 1439, one minute short of a full day. toggleChargedTooLong
     * writes it into BENEFIT_MIN_TIME_CHARGING_IN_MINS.
     */
    private static final int ALMOST_24_HOURS = 1439;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_localization);

        // Replaces the field's initial 0 so that pressing OK without picking an item does not run
        // option 0.
        selectedOptionIndex = -1;

        ((Button) findViewById(R.id.btn_show_lm_text)).setOnClickListener(new showILMClick());
        ((Button) findViewById(R.id.btn_bad_chip)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(TestLocalizationActivity.this, NonQChipActivity.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.btn_one_time_notify)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showOnceOffNotifcationSelectionDialog();
            }
        });

        ((Button) findViewById(R.id.btn_clear_firsts)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                clearFirstStats();
            }
        });

        ((Button) findViewById(R.id.btn_warn_conflict)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                warnOtherBattApp();
            }
        });

        ((Button) findViewById(R.id.btn_charged_too_much)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleChargedTooLong();
            }
        });
    }

    /**
     * Turns the picked index into a time offset from now. Indexes 0–5 store that time as
     * SDA_LEARNING_MODE_EXIT_TIME and set the first-time flag to true. Indexes 6 and 7 store it as
     * FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME and set the flag to false. For example,
     * index 1 gives now + 4 days − 1 hour, which is 3 days 23 hours ahead, and index 7 gives
     * exactly one day ago.
     */
    private void executeOptionSelected() {
        if (selectedOptionIndex == -1) {
            return;
        }
        Calendar dateNow = GregorianCalendar.getInstance();

        if (selectedOptionIndex == 0) {
            dateNow.add(Calendar.DATE, 4);
            dateNow.add(Calendar.HOUR, 6);
        } else if (selectedOptionIndex == 1) {
            dateNow.add(Calendar.DATE, 4);
            dateNow.add(Calendar.HOUR, -1);
        } else if (selectedOptionIndex == 2) {
            dateNow.add(Calendar.DATE, 1);
            dateNow.add(Calendar.HOUR, 6);
        } else if (selectedOptionIndex == 3) {
            dateNow.add(Calendar.DATE, 1);
            dateNow.add(Calendar.HOUR, -1);
        } else if (selectedOptionIndex == 4) {
            dateNow.add(Calendar.HOUR, 6);
        } else if (selectedOptionIndex == 5) {
            dateNow.add(Calendar.HOUR, -1);
        }

        // This is a separate chain because indexes 6 and 7 match nothing above; any index above 7
        // gets no offset and takes the 0–5 branch with the current time.
        if (selectedOptionIndex == 6) {
            dateNow.add(Calendar.DATE, 2);
        } else if (selectedOptionIndex == 7) {
            dateNow.add(Calendar.DATE, -1);
        }

        // Every failure, including a property that is not found, is only logged; the notification
        // refresh broadcast after this block is still sent.
        try {
            long newTime = dateNow.getTimeInMillis();


            PropertyEntity firstTime = getDb().getPropertyDao().findById("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS");
            if (selectedOptionIndex != 6 && selectedOptionIndex != 7) {
                PropertyEntity toBeUpdated = getDb().getPropertyDao().findById("SDA_LEARNING_MODE_EXIT_TIME");

                firstTime.setUserValue(String.valueOf(true));
                toBeUpdated.setUserValue(String.valueOf(newTime));

                // Storage happens here through setUserValue by property name; the entities only
                // carry the name and the new string value.
                getDb().getPropertyDao().setUserValue(firstTime.getName(), firstTime.getUserValue());
                getDb().getPropertyDao().setUserValue(toBeUpdated.getName(), toBeUpdated.getUserValue());
            } else {
                PropertyEntity toBeUpdated = getDb().getPropertyDao().findById("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME");

                firstTime.setUserValue(String.valueOf(false));
                toBeUpdated.setUserValue(String.valueOf(newTime));

                getDb().getPropertyDao().setUserValue(firstTime.getName(), firstTime.getUserValue());
                getDb().getPropertyDao().setUserValue(toBeUpdated.getName(), toBeUpdated.getUserValue());
            }

        } catch (Exception e) {
            Log.e("TestLocalizationActivity", "Error setting new time : " + e.getMessage());
        }

        // Refresh notification
        sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));
    }


    /**
     * Builds a single-choice dialog in which tapping an item only records its position, OK applies
     * it through executeOptionSelected, and Cancel changes nothing.
     */
    private class showILMClick implements View.OnClickListener {

        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(TestLocalizationActivity.this);

            builder.setTitle(R.string.local_test_dialog_title_lm_tests).setSingleChoiceItems(R.array.dev_dialog_lm_test, -1,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The list position maps directly onto the 0–7 cases in
                            // executeOptionSelected, so the order of the array resource must match
                            // those cases.
                            selectedOptionIndex = which;
                        }

                    }).setPositiveButton(R.string.dev_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            executeOptionSelected();
                        }
                    }).setNegativeButton(R.string.dev_cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Clears the user values of both first-install flags, including the data upload opt-in flag
     * that SplashActivity.launch reads, so a fresh start treats them as never set. A persistence
     * error is logged, but the screen still closes.
     */
    private void clearFirstStats() {
        try {
            getDb().getPropertyDao().setUserValue("SDA_FIRST_INSTALL_DATA_UPLOAD_OPT_IN_DIALOG", null);
            getDb().getPropertyDao().setUserValue("SDA_FIRST_INSTALL_EULA_ACCEPTED", null);
        } catch (PersistenceException e) {
            logger.e("TestLocalizationActivity.clearFirstStats(): Persistence error", e);
        }
        finish();
        // finish only schedules the close, so the toast is still shown after it.
        Toast.makeText(this, R.string.msg_press_back, Toast.LENGTH_LONG).show();
    }

    /**
     * Marks the power-saving first-time flag false with a timestamp of one day ago, then toggles
     * the minimum charging time between 1439 and no user value. For example, an unset or
     * non-numeric value reads as 0, so 1439 is written; the next press reads 1439 and clears it.
     */
    private void toggleChargedTooLong() {
        try {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.add(Calendar.DATE, -1);

            long newTime = calendar.getTimeInMillis();

            PropertyEntity firstTime = getDb().getPropertyDao().findById("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS");
            PropertyEntity toBeUpdated = getDb().getPropertyDao().findById("FIRST_TIME_POWER_SAVING_NOW_ACTIVE_FOR_APPS_TIME");

            firstTime.setUserValue(String.valueOf(false));
            toBeUpdated.setUserValue(String.valueOf(newTime));

            getDb().getPropertyDao().setUserValue(firstTime.getName(), firstTime.getUserValue());
            getDb().getPropertyDao().setUserValue(toBeUpdated.getName(), toBeUpdated.getUserValue());

            PropertyEntity needChargedTooLong = getDb().getPropertyDao().findById("BENEFIT_MIN_TIME_CHARGING_IN_MINS");
            int oldVal = 0;
            if (needChargedTooLong.getUserValue() != null) {
                // A value that does not parse as a number leaves oldVal at 0, which falls into the
                // branch that writes 1439.
                try {
                    oldVal = Integer.parseInt(needChargedTooLong.getUserValue());
                } catch (Exception ex) {
                    //silent as this will reset it correctly
                }
            }

            if (oldVal == ALMOST_24_HOURS) {
                needChargedTooLong.setUserValue(null);
            } else {
                needChargedTooLong.setUserValue(String.valueOf(ALMOST_24_HOURS));
            }

            getDb().getPropertyDao().setUserValue(needChargedTooLong.getName(), needChargedTooLong.getUserValue());

            // The screen closes only when every write succeeded; after a persistence error it
            // stays open.
            finish();
        } catch (PersistenceException e) {
            Log.e("TestLocalizationActivity", "Error setting new time : " + e.getMessage());
        }
    }

    /**
     * Each list item triggers a different test: items 0 and 1 show transient notifications with
     * fixed codes and empty extras; item 2 shows one carrying the package name of the first
     * installed package; item 3 flips the user-control setting of the WIFI refresh state. The
     * dialog is dismissed after any choice.
     */
    private void showOnceOffNotifcationSelectionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.local_test_dialog_title_pick_one);

        // A final reference is kept because the anonymous listener below runs later and needs the
        // activity as its Context.
        final TestLocalizationActivity context = this;
        builder.setItems(R.array.dev_dialog_notify_test, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case 0: {
                        TransientNotification.displayNotification(context, 4443, new Bundle());
                        break;
                    }

                    case 1: {
                        TransientNotification.displayNotification(context, 4445, new Bundle());
                        break;
                    }

                    case 2: {

                        PackageManager pm = context.getPackageManager();
                        // If no packages are returned, nothing is shown for this choice.
                        List<PackageInfo> packs = pm.getInstalledPackages(0);

                        if (packs != null && packs.size() > 0) {
                            String packageName = packs.get(0).packageName;
                            Bundle intentExtras = new Bundle();
                            intentExtras.putString("INTENT_NOTIFICATION_EXTRA_APP_PACKAGE", packageName);
                            TransientNotification.displayNotification(context, 5000, intentExtras);
                        }

                        break;
                    }
                    case 3: {

                        try {
                            // Reads the stored WIFI state, inverts its user-control flag and
                            // writes it back, then asks the ongoing notification to redraw with
                            // the new state.
                            GlobalRefreshStateEntity grs = getDb().getGlobalRefreshStateDao().getByFeature("WIFI");
                            grs.setUserControl(!grs.isUserControl());
                            getDb().getGlobalRefreshStateDao().update(grs);

                            //update ongoing notification
                            sendBroadcast(new Intent("com.solmero.consia.battery.intent.action.ONGOING_NOTIFICATION_UPDATE"));

                        } catch (PersistenceException e) {
                            logger.e("TestLocalizationActivity.showOnceOffNotifcationSelectionDialog() Persistence error", e);
                        } catch (SQLException e) {
                            logger.e("TestLocalizationActivity.showOnceOffNotifcationSelectionDialog() SQL error", e);
                        }
                        break;
                    }
                    default:
                        break;
                }

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses an explicit intent, so the broadcast goes to ConflictingAppReceiver by class, without
     * any action string.
     */
    private void warnOtherBattApp() {
        Intent intent = new Intent(getBaseContext(), ConflictingAppReceiver.class);
        sendBroadcast(intent);
    }

    /**
     * Lists every analytics partner except MM and NONE, in enum order, as a multi-choice dialog;
     * OK then runs doAnalyticsFor on each checked partner, in the order they were checked. Before
     * GS runs, its "tracked" preference in the "gsdnld" store is reset to false.
     */
    public void testAnalytics(View v) {

        // The linked map keeps enum order, so dialog position i and index i of the partners list
        // built on OK point to the same partner.
        final Map<Analytics.Partner, String> partnerMap = Maps.newLinkedHashMap();
        for (Analytics.Partner p : Analytics.Partner.values()) {
            if (p != Analytics.Partner.MM && p != Analytics.Partner.NONE) {
                partnerMap.put(p, p.toString());
            }
        }

        final List<Integer> checked = Lists.newArrayList();
        final Analytics analytics = new Analytics(this, true);

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Partners to test")
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!checked.isEmpty()) {
                            List<Analytics.Partner> partners = new ArrayList<Analytics.Partner>(partnerMap.keySet());
                            for (int i : checked) {
                                if (partners.get(i) == Analytics.Partner.GS) {
                                    String cacheID = "gsdnld";
                                    SharedPreferences prefs = getSharedPreferences(cacheID, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("tracked", false);
                                    editor.apply();
                                }

                                analytics.doAnalyticsFor(partners.get(i));
                            }
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, null).setMultiChoiceItems(partnerMap.values().toArray(new String[partnerMap.size()]), null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Boxing into an Integer makes remove pick remove(Object) and drop
                                // the value, not the element at that index. With checked = [1, 3],
                                // unchecking position 1 removes the value 1; remove(int) would
                                // have removed 3.
                                Integer s = new Integer(which);
                                if (isChecked) {
                                    checked.add(s);
                                } else {
                                    checked.remove(s);
                                }
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Sends an implicit broadcast by action string only, so it reaches whatever receiver is
     * registered for that action.
     */
    public void enterLPM(View v) {
        Intent i = new Intent("com.solmero.consia.battery.test.EnterLPM");
        sendBroadcast(i);
    }

    public void exitLPM(View v) {
        Intent i = new Intent("com.solmero.consia.battery.test.ExitLPM");
        sendBroadcast(i);
    }

    /**
     * Only the first-notice button opens the initial preload screen; every other view routes to
     * the second preload step.
     */
    public void testNotice(View v) {

        Button btn = (Button) v;
        if (btn.getId() == R.id.btn_test_first_notice) {
            // This is the preload notice to start up the pre-loaded SBG flow.
            Intent intent = new Intent(this, InitialPreLoadExperienceActivity.class);
            startActivity(intent);
        } else {
            // Preload notification step.
            Intent intent = new Intent(this, PreloadExperienceStep2Activity.class);
            startActivity(intent);
        }
    }

    /**
     * The pending intent reopens this test screen when the notification is tapped.
     */
    public void testPreNotification(View v) {
        TransientNotification.displayNotificationWithPendingIntent(this, 0, R.string.pwm_notification_line_one, R.string.pwm_notification_line_two, PendingIntent
                .getActivity(this, 0, new Intent(this, TestLocalizationActivity.class), 0), "");
    }

    public void showEulaNotAccepted(View v) {
        startActivity(new Intent(this, EulaNotAcceptedActivity.class));
    }

    public void showWidgetError(View v) {
        Toast.makeText(this, R.string.widget_error_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Branches on the id of the clicked button: it shows update-available notifications, opens
     * AppVersionUpdateActivity with sample extras, posts the three download notification states,
     * or shows the unknown-sources warning, whose buttons do nothing. Any other id does nothing.
     */
    public void testSelfUpgrade(View v) {
        Button b = (Button) v;
        if (b.getId() == R.id.btn_show_new_version) {
            // Show new version available notification
            PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, TestLocalizationActivity.class), 0);

            TransientNotification.displayNotificationWithPendingIntent(this, 101, intent, "Play");
            TransientNotification.displayNotificationWithPendingIntent(this, 102, R.string.notification_title_update_available,
                    R.string.notification_message_noplaystore, intent, "");
        } else if (b.getId() == R.id.btn_show_version_details) {
            // Show full new version available activity
            Bundle b1 = new Bundle();
            b1.putInt("currentVersion", 0);
            b1.putString("whatsNew",
                    "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. "
                            + "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. ");
            b1.putString("downloadUrl", "");
            b1.putBoolean("test", true);

            Intent intent = new Intent(this, AppVersionUpdateActivity.class);
            intent.putExtras(b1);
            startActivity(intent);
        } else if (b.getId() == R.id.btn_show_downloads) {
            // Show download notifications
            showDownloading(105, 2);
            showDownloading(104, 1);
            showDownloading(103, 0);
        } else if (b.getId() == R.id.btn_show_install_warning) {
            // Show unknown sources warning
            String appName = getText(R.string.app_name).toString();
            StringBuilder warning = new StringBuilder(getText(R.string.message_unchecked_unknow_sources));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(appName).setMessage(warning.toString()).setCancelable(true).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }

            }).setPositiveButton(getString(R.string.button_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds a notification with a custom RemoteViews layout and sets its title, text and progress
     * from state: 0 is in progress with a bar of max 0 and progress 0, 1 is success at 100 of 100,
     * and 2 is failure at 50 of 100. Any other state leaves the text and progress unset. Posting
     * with the same id replaces the earlier notification.
     */
    private void showDownloading(int notificationId, int state) {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = this.getText(R.string.app_name).toString();

        String downloading = this.getText(R.string.notification_message_download_inprogress)
                .toString();

        String downloadSuccess = this.getText(R.string.notification_title_download_success).toString();
        String downloadSuccessDesc = this.getText(R.string.notification_message_download_success)
                .toString();

        String downloadFailed = this.getText(R.string.notification_title_download_fail).toString();
        String downloadFailedDesc = this.getText(R.string.notification_message_download_fail).toString();

        RemoteViews rv = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.notification_download_layout);
        Notification notification = new Notification(R.drawable.sg_icon_notif, appName, System.currentTimeMillis());
        notification.contentView = rv;

        rv.setImageViewResource(R.id.image, R.drawable.sg_icon_notif);

        if (state == 0) {
            rv.setTextViewText(R.id.title, appName);
            rv.setTextViewText(R.id.text, downloading);
            rv.setProgressBar(R.id.progress, 0, 0, false);
        } else if (state == 1) {
            rv.setTextViewText(R.id.title, downloadSuccess);
            rv.setTextViewText(R.id.text, downloadSuccessDesc);
            rv.setProgressBar(R.id.progress, 100, 100, false);
        } else if (state == 2) {
            rv.setTextViewText(R.id.title, downloadFailed);
            rv.setTextViewText(R.id.text, downloadFailedDesc);
            rv.setProgressBar(R.id.progress, 100, 50, false);
        }

        manager.notify(notificationId, notification);
    }
}
