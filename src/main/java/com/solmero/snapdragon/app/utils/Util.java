/*
 * Static helpers used across the app: duration and weekday arithmetic for the learning-mode exit,
 * and property-store reads and writes for EULA state, logging level, splash count, chipset
 * validity and CIID. They also build email and launch intents. Most database helpers catch and log
 * failures and return a default (false, 0 or an empty list) instead of throwing. The CIID and
 * ILM-exit methods let exceptions propagate instead. Methods that obtain a database from a factory
 * themselves release it in a finally block, while methods handed a database leave its lifecycle to
 * the caller. setCalculatedIlmExit stores the exit computed by calcLearningModeExit, and
 * getLearningModeExit reads the same key back.
 */
package com.solmero.snapdragon.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.chipset.validator.impl.QComChipsetValidator;
import com.solmero.consia.battery.app.BatteryApp;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.predict.cache.AppPackageInfoCacheProvider;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.SnapdragonApplication;
import com.solmero.snapdragon.app.ui.StartActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Util {
    /**
     * Scheme prefix of the data URI that getSBGLaunchIntent builds. The rest of the URI is the
     * target activity's fully qualified class name.
     */
    public static final String INTENT_DATA_PREFIX = "sbg://";

    /**
     * Extra added to intent, telling the start activity to launch the SBG activity specified irrespective of login status
     */
    public static final String EXTRA_FORCE_ACTIVITY_LAUNCH = "EXTRA_FORCE_ACTIVITY_LAUNCH";

    private static final Logger logger = LoggerFactory.getLogger();
    /**
     * Private constructor so callers cannot create instances; every member is static.
     */
    private Util() {

    }

    /**
     * Renders a duration as hours, optionally followed by a colon and zero-padded minutes. Hours
     * are not padded and keep growing past 24 rather than wrapping into days. Negative input gets
     * a leading minus and is otherwise formatted by its absolute value.
     */
    public static String formatDuration(long durationMillis, boolean showMinutes) {
        StringBuilder builder = new StringBuilder();
        if (durationMillis < 0) {
            builder.append("-");
        }
        durationMillis = Math.abs(durationMillis);
        // Adding a second before the truncating division pushes an almost complete minute over. So
        // 5,399,000 ms (1:29:59) becomes 5,400 s and prints 1:30, and 0 ms prints 0:00. Minutes
        // are still truncated, so 90,000 ms prints 0:01, and with showMinutes false 5,399,000 ms
        // prints 1.
        durationMillis += 1000; // 1 second to round to upper
        long secondsToFormat = durationMillis / 1000;

        long hours = secondsToFormat / 3600;
        long minutes = (secondsToFormat % 3600) / 60;

        builder.append(hours);

        if (showMinutes) {
            builder.append(":");
            if (minutes < 10) {
                builder.append("0");
            }
            builder.append(minutes);
        }

        return builder.toString();
    }

    /**
     * Returns the display labels, not the package names, of installed apps whose package name
     * appears in the comma-separated SDA_CONFLICTING_APPS_LIST property. Entries are compared
     * exactly as split, so spaces around commas prevent a match. Any error is logged and the
     * labels collected so far are returned.
     */
    public static List<String> getListOfConflictingApps(Context ctx) {
        List<String> foundConflicting = new ArrayList<String>();
        try {
            String conflictingAppList = BatteryAppDatabaseFactory.getInstance().getDb()
                    .getPropertyDao().getStringValue("SDA_CONFLICTING_APPS_LIST");

            if (conflictingAppList != null && conflictingAppList.length() > 0) {
                List<String> conflictingApps = Arrays.asList(conflictingAppList.split(","));

                PackageManager pm = ctx.getPackageManager();
                for (ApplicationInfo pkgApp: pm.getInstalledApplications(0) ) {
                    if (conflictingApps.contains(pkgApp.packageName)) {
                        String appLabel = pm.getApplicationLabel(pkgApp).toString();
                        foundConflicting.add(appLabel);
                    }
                }
            }
        } catch (Exception e) {
            logger.e("Util.getListOfConflictingApps: error", e);
        } finally {
            // Runs whether the property was empty, matched or failed, pairing with the getDb call
            // above.
            BatteryAppDatabaseFactory.getInstance().release();
        }

        return foundConflicting;
    }

    /**
     * Accepted means the property exists with a non-empty value other than exactly FALSE. The
     * comparison is case-sensitive, so any other text counts as accepted. A missing row or a
     * failed read gives false.
     */
    public static boolean eulaAccepted(BatteryAppDatabase db) {
        boolean retVal = false;
        try {
            PropertyEntity property = db.getPropertyDao().findById("SDA_FIRST_INSTALL_EULA_ACCEPTED");

            if (property != null && property.getValue() != null && !"".equals(property.getValue()) && !"FALSE".equals(property.getValue())) {
                retVal = true;
            }
        } catch (Exception e) {
            logger.e("Error determining EULA acceptance state: " + e.getMessage(), e);
        }
        return retVal;
    }

    /**
     * Returns the UID the package manager assigned to pkgName, or -1 when no such package is
     * installed.
     */
    public static int getUidForPackage(Context ctx, String pkgName) {
        int retVal = -1;

        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            retVal = appInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("Util.getUidForPackage(): Failed. Error getting UID for package: " + pkgName, e);
        }

        return retVal;
    }

    /**
     * Changes the log level for this application.
     * @param level valid {@link com.solmero.consia.logging.Logger.Level} value
     * @param db valid instance of config db
     * @param context context of calling activity
     */
    public static void changeLoggingLevel(Logger.Level level, BatteryAppDatabase db, Context context) {
        try {
            // The level is stored by enum name as the user value before logging is re-initialised.
            // A failure in either step is only logged, so the caller cannot tell that the change
            // did not happen.
            db.getPropertyDao().setUserValue("LOG_LEVEL", level.name());

            BatteryApp.initialiseLogging(context, "SNAPDRAGON", false);
        } catch (Exception e) {
            logger.e("Util.changeLoggingLevel(): Failed to change log level to: " + level, e);
        }
    }

    /**
     * Sends email with specified subject and message body to the given address
     * and displays an appropriate message if no email client could be found
     * @param ctx context
     * @param address recipient address
     * @param subject subject
     * @param messageBody message body (may be null)
     */
    public static void sendEmail(Context ctx, String address, String subject, String messageBody) {
        // A null body is turned into an empty one, which the check below treats as no body, so
        // EXTRA_TEXT is left out.
        if (messageBody == null) {
            messageBody = "";
        }

        String noClientsStr = ctx.getString(R.string.message_no_email_client);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (messageBody != null && !"".equals(messageBody)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        }

        try {
            // The chooser is titled with the subject. When no app can handle the intent,
            // startActivity throws ActivityNotFoundException and a short toast is shown instead.
            ctx.startActivity(Intent.createChooser(emailIntent, subject));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(ctx, noClientsStr, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Like sendEmail, but uses ACTION_SEND_MULTIPLE so several files travel in EXTRA_STREAM as
     * file URIs. A null or empty body is omitted, and with no attachments the stream list is sent
     * empty.
     */
    public static void sendEmailWithAttachments(Context ctx, String address, String subject, String messageBody, File...attachments) {
        String noClientsStr = ctx.getString(R.string.message_no_email_client);

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (messageBody != null && !"".equals(messageBody)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        }

        ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
        for (File attachment : attachments) {
            attachmentUris.add(Uri.fromFile(attachment));
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);

        try {
            ctx.startActivity(Intent.createChooser(emailIntent, subject));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(ctx, noClientsStr, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isWeekday(Calendar cal) {
        // True Monday to Friday, judged by the day-of-week field in the calendar's own time zone.
        return (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) && (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
    }

    /**
     * Calculate the date that is endDateInMillis plus the given number of weekdays ("nextCalDays")
     */
    public static Calendar getActualDateAfter(long endDateInMillis, int nextCalDays) {
        // Uses the default time zone. It steps one day at a time and counts only days that land on
        // a weekday, so Friday 10:00 plus 2 passes Saturday and Sunday and ends on Tuesday 10:00.
        Calendar exitCal = new GregorianCalendar();
        exitCal.setTimeInMillis(endDateInMillis);
        // A weekend start is moved to 23:59:59 of that day, with milliseconds kept, so Saturday
        // 08:00 plus 1 ends on Monday 23:59:59. When nextCalDays is 0 or negative, the loop never
        // runs and this adjusted start is returned.
        if (!isWeekday(exitCal)) {
            exitCal.set(Calendar.HOUR_OF_DAY, 23);
            exitCal.set(Calendar.MINUTE, 59);
            exitCal.set(Calendar.SECOND, 59);
        }
        int calDaysCntr = 0;
        while (calDaysCntr < nextCalDays) {
            exitCal.add(Calendar.DATE, 1);
            if (isWeekday(exitCal)) {
                calDaysCntr++;
            }
        }
        return exitCal;
    }

    public static int getHoursTo(long futureDateInMillis) {
        Calendar nowCal = Calendar.getInstance();
        long millis = futureDateInMillis - nowCal.getTimeInMillis();
        // Rounds the remaining time up to whole hours, so 90 minutes ahead gives 2. For a past
        // time the ceiling rounds toward zero, so 90 minutes ago gives -1.
        int hours = Double.valueOf(Math.ceil(millis * 1f / 3600000f)).intValue();
        return hours;
    }

    /**
     * @return calculated ILM exit time
     */
    public static long getLearningModeExit(BatteryAppDatabase db) throws Exception {
        // Reads the value stored by setCalculatedIlmExit under the same key. Exceptions from the
        // read propagate.
        long calculatedExit = db.getPropertyDao().getLongValue("ILM_EXIT_TIME_CALC");

        return calculatedExit;
    }

    public static void setCalculatedIlmExit(BatteryAppDatabase db) throws PersistenceException {
        Calendar cal = calcLearningModeExit();
        // When no install date is known nothing is written, and any exit time stored earlier stays
        // in place.
        if (cal != null) {
            long calucatedExit = cal.getTimeInMillis();
            db.getPropertyDao().setUserValue("ILM_EXIT_TIME_CALC", String.valueOf(calucatedExit));
        }
    }

    /**
     * @return calculated learning mode exit date or null if can't (is not able to calculate)
     */
    private static Calendar calcLearningModeExit() {
        // Zero defaults mean a failed read leaves installDate at 0, which skips the calculation
        // below.
        long installDate = 0;
        int minPredictionDays = 0;

        // calculate min prediction days from consia config
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            Long minPredictionDaysValue = db.getPropertyDao().getLongValue("PREDICT_MIN_NUM_DAYS_DATA");
            minPredictionDays = minPredictionDaysValue.intValue();

            // installation date from FW
            installDate = db.getPropertyDao().getLongValue("APP_INSTALL_DATE");
        } catch (PersistenceException ex) {
            logger.e("Unabled to get installation date/min prediction days", ex);
        } finally {
            if (db != null) {
                // Released here because this method obtained the database from the factory itself.
                db.release();
            }
        }

        Calendar exitCal = null;
        if (installDate > 0) {
            // The exit is the install time moved forward by the minimum prediction days counted as
            // weekdays, plus two hours. A Monday 09:00 install with 3 days gives Thursday 09:00,
            // then 11:00.
            exitCal = getActualDateAfter(installDate, minPredictionDays);
            exitCal.add(Calendar.HOUR, 2); // hours
        } else {
            logger.i("Do not calculate learning mode exit as installDate is not set");
        }

        return exitCal;
    }


    /**
     * Currently does nothing.
     *
     * @param ctx context for activity.
     */
    public static void getDeviceInfo(Context ctx) {
    }

    public static boolean isJellyBeanAndAbove() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean willShowAppRefreshState(BatteryAppDatabase db) {
        boolean willShow = false;
        try {
            // Only PersistenceException is caught here, so any other exception from the read
            // propagates.
            willShow = db.getPropertyDao().getBooleanValue("SDA_APP_REFRESH_SHOW_CONNECTED_STATE");
        } catch (PersistenceException e) {
            // default
        }

         return willShow;
    }

    /**
     * Adds one to the stored user value of SDA_SPLASH_SCREEN_DISPLAY_COUNT. A value of 4 becomes
     * 5, a null or empty user value becomes 1, and a missing row is written as 1. A non-numeric
     * value throws NumberFormatException, which is logged and leaves the count unchanged.
     */
    public static void incrementSplashScreenCountLaunches(BatteryAppDatabase batteryAppDb) {
        // Increment SplashScreenLaunches
        int currentLaunches = 0;
        logger.d("Util.incrementSplashScreenCountLaunches: +1");
        try {
            PropertyEntity cntLaunches = batteryAppDb.getPropertyDao().findById("SDA_SPLASH_SCREEN_DISPLAY_COUNT");

            if (cntLaunches != null) {
                String currentLaunchesValue = cntLaunches.getUserValue();

                if (currentLaunchesValue != null && currentLaunchesValue.length() > 0) {
                    currentLaunches = Integer.parseInt(currentLaunchesValue);
                }
                currentLaunches++;

                batteryAppDb.getPropertyDao().setUserValue("SDA_SPLASH_SCREEN_DISPLAY_COUNT", String.valueOf(currentLaunches));
            } else {
                batteryAppDb.getPropertyDao().setUserValue("SDA_SPLASH_SCREEN_DISPLAY_COUNT", String.valueOf(1));
            }
        } catch (Exception e) {
            logger.e("SplashActivity.incrementSplashScreenCountLaunches: Error inrementing splash displays " + e.getMessage(), e);
        }
    }

    public static String getValidChipset(BatteryAppDatabase batteryAppDb) {
        // not_set is returned only when the read throws. Otherwise whatever the key-value store
        // holds for VALID_CHIPSET, as written by isValidChipset, is passed through unchanged.
        String retVal = "not_set";
        try {
            retVal = batteryAppDb.getKeyValueDao().getStringValue("VALID_CHIPSET");
        } catch (Exception e) {
            logger.e("Util.getValidChipset() Error determining VALID_CHIPSET", e);
        }
        return retVal;
    }

    /**
     * Decides whether the app may run on this device and records the outcome under VALID_CHIPSET
     * in both databases. Any exception, including Optional.get on absent package info, is logged
     * and gives false.
     */
    public static boolean isValidChipset(Context context, BatteryAppDatabase appConfigDb, ConsiaDatabase consiaDb) {
        try {
            Optional<PackageInfo> pkgInfo = new AppPackageInfoCacheProvider(context).get().get(context.getPackageName());

            boolean isSnapshot = pkgInfo.get().versionName.contains("SNAPSHOT");
            boolean validChipset = false;

            // Snapshot builds signed with the certificate fingerprint below skip the hardware
            // check. Any other build, or a snapshot with another signature, falls through to the
            // validator.
            if (isSnapshot) {
                logger.d("This is snapshot SBG build");
                if (SystemUtil.isSignedWithKey(context, "15:F2:31:63:2E:14:62:4F:A4:49:9D:E9:32:A0:D8:50:5B:53:96:EC")) {
                    logger.d("This is snapshot SBG build, with valid Acme signature") ;
                    validChipset = true;
                } else {
                    logger.w("Invalid signature");
                }
            }

            // Read before validation but applied only to the return value. So the stored
            // VALID_CHIPSET reflects the real check even when this debug flag forces a false
            // result.
            boolean forceChipsetCheckFail = appConfigDb.getPropertyDao().getBooleanValue("SDA_DEBUG_FORCE_CHIPSET_CHECK_FAIL");

            // validate the chipset unless this is a correctly signed snapshot build
            if (!validChipset) {
                // Validates the GL vendor and renderer strings held statically on
                // SnapdragonApplication.
                validChipset = QComChipsetValidator.validate(SnapdragonApplication.glVendor, SnapdragonApplication.glRenderer);
            }

            appConfigDb.getKeyValueDao().setValue("VALID_CHIPSET", String.valueOf(validChipset));
            consiaDb.getKeyValueDao().setValue("VALID_CHIPSET", String.valueOf(validChipset));

            return (!forceChipsetCheckFail && validChipset);
        } catch (Exception e) {
            logger.e("Exception generated getting app package info", e);
        }

        return false;
    }

    public static boolean isValidEulaTime() {
        boolean result = false;
        try {
            // True unless EULA_ACCEPTED_TIME holds -1 or the read fails. A null value throws
            // NullPointerException when unboxed for the comparison, which is caught and gives
            // false.
            Long eulaAcceptedTime = BatteryAppDatabaseFactory.getInstance().getDb().getPropertyDao()
                    .getLongValue("EULA_ACCEPTED_TIME");
            if (eulaAcceptedTime != -1) {
                result = true;
            }
        } catch (Exception e) {
            logger.e("Util.isValidEulaTime Exception getting EULA_ACCEPTED_TIME.", e);
        } finally {
            BatteryAppDatabaseFactory.getInstance().release();
        }
        return result;
    }

    public static Intent getSBGLaunchIntent(Context context, Class<?> clazz) {
        // Same as the three-argument form with forceLaunch set to false.
        return getSBGLaunchIntent(context, clazz, false);
    }


    /**
     * Gets intent to launch SBG
     * @param context
     * @param clazz launchPoint activity
     * @param forceLaunch should the launchPoint activity launch regardless of other constraints (e.g. login status)?
     * @return intent for launching SBG at specified activity
     */
    public static Intent getSBGLaunchIntent(Context context, Class<?> clazz, boolean forceLaunch) {
        final Intent intent = new Intent(context, StartActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a StartActivity already in the task. It finishes the
        // activities above it and delivers this intent to onNewIntent instead of creating a new
        // instance.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(INTENT_DATA_PREFIX + clazz.getName()));
        intent.putExtra(EXTRA_FORCE_ACTIVITY_LAUNCH, forceLaunch);

        return intent;
    }

    /**
     * Return boolean if "What's new" exist for this version.
     * @return boolean false if no "What's new" exist
     */
    public static boolean isWhatsNewExist() {

        BatteryAppDatabase db = null;
        boolean retVal = false;
        try {
            // Reads the key-value store, not the property store. db stays null if getDb fails, so
            // release runs only for a database that was obtained.
            db = BatteryAppDatabaseFactory.getInstance().getDb();
            retVal = db.getKeyValueDao().getBooleanValue("WHATS_NEW_SHOW_ON_START");
        } catch (PersistenceException e) {
            logger.e("Util.isWhatsNewExist: ERROR", e);
        } finally {
            if (db != null) {
                db.release();
            }
        }
        return retVal;
    }
    /**
     * Database call to set accepted version of EULA.
     * @param db provide BatteryAppDatabase
     * @param version new version
     */
    public static void setEULAAcceptedVersion(BatteryAppDatabase db, int version) {
        try {
            // Stored as decimal text in the user value. A write failure is only logged.
            db.getPropertyDao().setUserValue("SDA_EULA_ACCEPTED_VERSION", String.valueOf(version));
        } catch (com.solmero.consia.data.exception.PersistenceException e) {
            logger.e("Util.setEULAAcceptedVersion: ERROR", e);
        }
    }

    /**
     * Database call to get current accepted version of EULA.
     * @param db provide BatteryAppDatabase
     * @return accepted version of EULA, return 0 if can not be determine.
     */
    public static int getEULAAcceptedVersion(BatteryAppDatabase db) {
        int versionAccepted = 0;
        try {
            // A failed read also yields 0, so callers cannot tell it apart from an accepted
            // version 0.
            versionAccepted = db.getPropertyDao().getIntValue("SDA_EULA_ACCEPTED_VERSION");
        } catch (com.solmero.consia.data.exception.PersistenceException e) {
            logger.e("Util.getEULAAcceptedVersion: ERROR", e);
        }
        return versionAccepted;
    }
    /**
     * Look up CIID in db; if not set, generate and store it
     * @param batteryAppDb bootstrap DB
     * @param ctx context
     * @throws Exception all sorts of bad things can go wrong here :)
     */
    public static void setCiidIfNeeded(BatteryAppDatabase batteryAppDb, Context ctx) throws Exception {
        String ciid = batteryAppDb.getPropertyDao().getStringValue("SDA_CIID");

        // A stored value that fails SnapdragonSystemUtils.isValidCiid is replaced by a newly
        // generated one, and a valid one is kept. Exceptions from reading, generating or storing
        // propagate.
        if (!SnapdragonSystemUtils.isValidCiid(ciid)) {
            setCiid(batteryAppDb, ctx);
        }
    }

    /**
     * Looks up CIID in db; if not set, generate it.
     * @param batteryAppDb
     * @param ctx
     * @return ciid
     * @throws Exception
     */
    public static String getCiid(BatteryAppDatabase batteryAppDb, Context ctx) throws Exception {
        String ciid = batteryAppDb.getPropertyDao().getStringValue("SDA_CIID");

        // Returns the stored CIID when it is valid, otherwise the one just generated and stored.
        if (!SnapdragonSystemUtils.isValidCiid(ciid)) {
            ciid = setCiid(batteryAppDb, ctx);
        }

        return ciid;
    }

    private static String setCiid(BatteryAppDatabase batteryAppDb, Context ctx) throws Exception {
        // The new CIID is persisted as the user value before it is returned, so later lookups read
        // it from the property store.
        String ciid = SnapdragonSystemUtils.generateCiid(ctx);
        batteryAppDb.getPropertyDao().setUserValue("SDA_CIID", ciid);
        return ciid;
    }

}
