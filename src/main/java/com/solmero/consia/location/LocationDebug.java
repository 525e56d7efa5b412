/*
 * Debug helpers for the location service that read and write settings in the app database. They
 * keep a counter that is bumped per call when a property enables it, a test-mode flag, a test
 * location built from a grid cell string stored in a file, and developer-mode notifications when
 * location availability changes. Each method that opens the database releases it in a finally
 * block. Errors are logged and turned into a default value instead of being thrown.
 */
package com.solmero.consia.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.file.FileUtil;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class LocationDebug {
	  private static final Logger logger = LoggerFactory.getLogger();

    /**
     * When the LOCATION_SERVICE_LOG_TIMEOUTS_ENABLED property is true, increments the integer
     * stored under countKey: a stored 4 becomes "5", and a missing key, read as -1, starts at 1.
     */
    public static void logCountStats(String countKey) {
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            boolean logStats = db.getPropertyDao().getBooleanValue("LOCATION_SERVICE_LOG_TIMEOUTS_ENABLED");
            if (logStats) {
                int lastCountValue = db.getKeyValueDao().getIntValue(countKey);

                if (lastCountValue == -1) {
                    //value does not exist so start a count of 1.
                    lastCountValue = 1;
                } else {
                    //value already exists but increment it to indicate current timeout ocurred.
                    lastCountValue++;
                }

                db.getKeyValueDao().setValue(countKey, String.valueOf(lastCountValue));
            }
        } catch (Exception e) {
            logger.e("LocationUpdateService: Error logging count stats: " + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }

    /**
     * Returns false when the property read throws, so any database error leaves test mode off.
     */
    public static boolean isLocationTestModeEnabled() {
        boolean locationTestMode = false;
        try {
            locationTestMode = ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao().getBooleanValue("LOCATION_TEST_MODE");
        } catch (Exception e) {
            logger.e("LocationUpdateService: Error getting LOCATION_TEST_MODE property." + e.getMessage(), e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
        return locationTestMode;
    }

    /**
     * Builds a Location from the test cell with accuracy 1 and the given time, under the provider
     * name LOCATION_TEST_MODE; it is absent when the file or cell cannot be read.
     */
    public static Optional<Location> getTestLocation(long currentTimeMillis) {
        Optional<LatLng> optionalTestLatLng = getTestGridIdFromFileAndConvertToLatLng();
        if (!optionalTestLatLng.isPresent()) {
            return Optional.absent();
        }

        Location location = new Location("LOCATION_TEST_MODE");
        location.setLatitude(optionalTestLatLng.get().getLatitude());
        location.setLongitude(optionalTestLatLng.get().getLongitude());
        location.setAccuracy(1.0F);
        location.setTime(currentTimeMillis);

        return Optional.fromNullable(location);
    }

    private static Optional<LatLng> getTestGridIdFromFileAndConvertToLatLng() {
        String testModeLocationFileName = null;
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            // A storage directory that cannot be read ends the lookup with absent before the file
            // name is fetched.
            File storageDir = FileUtil.getStorageDirectory(db.getPropertyDao(), "STORAGE_DIRECTORY");
            if (!storageDir.canRead()) {
                logger.e("LocationUpdateService: No permission to read external storage directory:" + storageDir.getAbsolutePath());
                return Optional.absent();
            }

            testModeLocationFileName = db.getPropertyDao().getStringValue("LOCATION_TEST_MODE_FILE");
            File locationFile = new File(storageDir, testModeLocationFileName);
            // Only the first line is used, as a cell string. An empty file gives null, which makes
            // GridSquare throw; the catch below logs it and the method returns absent.
            String firstLine = Files.readFirstLine(locationFile, Charset.defaultCharset());
            //Use GridSquare's method to convert GridId to LatLng's
            Grid locationGrid = GridSquare.create(firstLine, 1);
            
            // Bounds list the top-left corner first, so the first element is the cell's north-west
            // corner.
            Collection<LatLng> latLngs = locationGrid.getBounds();
            if (latLngs != null && latLngs.size() > 0) {
                LatLng destLatLng = latLngs.iterator().next();
                //return slightly adjusted latLng to get it inside gridId rect.
                LatLng newLatLng = new LatLng(destLatLng.getLatitude() -.00000000000001,destLatLng.getLongitude()+ .00000000000010);
                logger.i("LocationUpdateService: converted test gridId(from file):"+firstLine+" into LatLng:" + newLatLng);
                return Optional.of(newLatLng);
            }
        } catch (Exception e) {
            logger.e("LocationUpdateService: Error getting test location or converting to latlng. FileLocation:" + testModeLocationFileName, e);
        } finally {
            if (null != db) {
                db.release();
            }
        }
        return Optional.absent();
    }

    /**
     * Posts at most one "unattainable" notice per outage and one "restored" notice when location
     * comes back, recording which was posted last in the key-value flag. Outside developer mode it
     * returns without touching the flag.
     */
    public static void checkStaleLocationNotification(Context context, long currentPlaceVisitStartTime, boolean locationAvailable) {
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {

            //only add stale location debug notification in dev mode.
            if (!(SnapdragonSystemUtils.isDevModeEnabled(db.getPropertyDao(), "STORAGE_DIRECTORY"))) {
                return;
            }

            //whether an "unattainable" notification has already been posted
            boolean addedNotice = db.getKeyValueDao().getBooleanValue("LOCATION_AVAILABILITY_DEBUG_NOTIFICATION_ADDED");

            logger.d("LocationDebug.checkStaleLocationNotification: alreadyAdded=%b available=%b",addedNotice,locationAvailable);

            // popNotification runs before the flag is written, so if it throws, the catch below
            // skips the write and the next call tries the same notice again.
            if (!locationAvailable && !addedNotice) {
                //location is not available and no notification has been posted yet.
                popNotification(context, "Location UNATTAINABLE");
                db.getKeyValueDao().setValue("LOCATION_AVAILABILITY_DEBUG_NOTIFICATION_ADDED", "True");

            } else if (locationAvailable && addedNotice) {
                //location is available again after a notification was posted.
                popNotification(context, "Location RESTORED");

                //set flag to false so a new notification can be posted with a new add
                db.getKeyValueDao().setValue("LOCATION_AVAILABILITY_DEBUG_NOTIFICATION_ADDED", "False");
            }

        } catch (Exception e) {
            logger.e("LocationDebug.checkStaleLocationNotification: Error adding debug notification.", e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }
    }


    private static void popNotification(Context context, String title) {
        // The message shows the stored visit start time and the time of the last network fix, each
        // as weekday and clock time.
        String msg = "Here:" + getCurrentPlaceVisitStartTime() + " LastFix:" + getLastKnownLocationFixDate(context);
        logger.d("LocationDebug.popNotification: title=%s msg=%s", title, msg);
        createNotification(context, title, msg);
    }

    private static String getCurrentPlaceVisitStartTime() {
        long startVisitTime = 0;
        try {
            // Opens and releases the database again while checkStaleLocationNotification still
            // holds its own handle, so the factory sees nested get and release pairs.
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
            String currentPlaceVisitStartTimeString = db.getKeyValueDao().getStringValue("CURRENT_PLACE_VISIT_START_TIME");
            // Reads the field after the first colon as milliseconds. A value with no colon or a
            // non-numeric field is logged and leaves 0, which formats as the epoch in local time.
            String[] splitElements = currentPlaceVisitStartTimeString.split(":");
            startVisitTime = Long.parseLong(splitElements[1]);

        } catch (Exception e) {
            logger.e("LocationDebug.getCurrentPlaceVisitStartTime(): error getting current Place visit start time", e);
        } finally {
            ConsiaDatabaseFactory.getInstance().release();
        }

        return formatDate(startVisitTime);
    }

    private static String getLastKnownLocationFixDate(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked, and a null result gives "Unknown".
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location != null) {
            long locationTime = location.getTime();
            return formatDate(locationTime);

        } else {
            return "Unknown";
        }
    }

    private static String formatDate(long date) {
        Date dateFormatted = new Date(date);
        // The pattern yields weekday and time only, in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE HH:mm:ss");
        return sdf.format(dateFormatted);
    }

    private static void createNotification(
            Context context, String title, String msg) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(android.R.drawable.ic_menu_myplaces);

        Notification notification = notificationBuilder.getNotification();

        // The id is the current time in milliseconds cut to its low 32 bits, so notices posted at
        // different moments get different ids and appear beside earlier ones instead of replacing
        // them.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
    }

}
