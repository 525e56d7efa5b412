/*
 * Converts the saved state of a low power mode feature to one text value and back. A boolean
 * becomes ON or OFF, and an int or string array becomes its elements joined by a colon. The
 * getFrom helpers reverse this: they match ON in any letter case, or split on the colon and, for
 * ints, parse each part.
 */
package com.solmero.snapdragon.app.services;

import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.LPMFeaturesEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.ui.settings.SettingsHelper;

public class LowPowerModeService extends RoboWakefulIntentService {

    public static final int ENTER_LPM = 0;
    public static final int EXIT_LPM = 1;
    public static final String LPM_FEATURE_SELECT = "LPM_FEATURE_SELECT";
    public static final String LPM_STATE = "LPM_STATE";
    private static final Logger logger = LoggerFactory.getLogger();

    private static SettingsHelper settingsHelper;

    private static final String VALUE_SEPRATOR = ":";
    private static final String FEATURE_ON = "ON";
    private static final String FEATURE_OFF = "OFF";

    public LowPowerModeService() {
        super("LowPowerModeService");
    }

    public static void enterLPM(Context context, BatteryAppDatabase db, String lpmFeatureSelect) {
    }

    public static void exitLPM(Context context, BatteryAppDatabase db, String lpmFeatureSelect) {
    }

    public static void setLastStateAndToggle(Context context, LPMFeaturesEntity lpmFeaturesEntity) {}

    public static void getLastStateAndToggle(Context context, LPMFeaturesEntity lpmFeaturesEntity){}

    public static void setNextBatteryCheck(Context context) {}



    private static String getFeatureLastStateText(boolean featureLastState) {


        // Pairs with getFromLastStateBoolean, which accepts ON in any letter case, so true and
        // false both round-trip.
        return featureLastState ? FEATURE_ON : FEATURE_OFF;
    }

    /**
     * The separator goes only between elements, so {7, 30, 1} gives "7:30:1", a one-element array
     * gives just that number and an empty array gives an empty string.
     */
    private static String getFeatureLastStateText(int[] lastStateAlarm) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lastStateAlarm.length; i++) {
            sb.append(lastStateAlarm[i]);
            if (i < lastStateAlarm.length - 1) {
                sb.append(VALUE_SEPRATOR);
            }
        }

        return sb.toString();
    }


    /**
     * Joins the same way as the int version; an element that itself contains a colon comes back as
     * several parts from getFromLastStateStringArray.
     */
    private static String getFeatureLastStateText(String[] alarmValsString) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < alarmValsString.length; i++) {
            sb.append(alarmValsString[i]);
            if (i < alarmValsString.length - 1) {
                sb.append(VALUE_SEPRATOR);
            }
        }

        return sb.toString();
    }


    /*
       Extract the values
    */
    private static boolean getFromLastStateBoolean(String FeatureLastState) {
        // Null, or any text other than ON, gives false.
        return FEATURE_ON.equalsIgnoreCase(FeatureLastState);
    }

    private static String[] getFromLastStateStringArray(String FeatureLastState) {
        String stArr[] = null;
        if (null != FeatureLastState) {
            // The colon is not a regex metacharacter, so the split is literal; trailing empty
            // parts are dropped, so "7:30:" gives two elements, while an empty string gives one
            // empty element.
            stArr = FeatureLastState.split(VALUE_SEPRATOR);
        }
        return stArr;
    }

    private static int[] getFromLastStateIntArray(String FeatureLastState) {
        int[] lastStateAlarmValue = null;
        String stArr[] = getFromLastStateStringArray(FeatureLastState);
        if (null != stArr) {
            lastStateAlarmValue = new int[stArr.length];
            for (int i = 0; i < stArr.length; i++) {
                // A part that is not a decimal integer, such as the empty one from an empty
                // string, makes Integer.parseInt throw NumberFormatException, which is not caught
                // here.
                lastStateAlarmValue[i] = Integer.parseInt(stArr[i]);
            }
        }
        return lastStateAlarmValue;
    }


    @Override
    public void doWakefulWork(Intent workIntent, long startId) {
    }
}
