/*
 * Redraws the app's home-screen widgets (mobile radio, a five-button switch panel, and battery)
 * from a single incoming intent. The constructor reads the requested action from the intent's
 * extras. startUpdates passes true to the one system helper (wifi, sync, mobile radio or
 * brightness) whose action string matches, and false to the rest. It uses the states they return,
 * saves the battery level, and then rebuilds every placed widget of each kind. The private view
 * helpers map platform states onto ChangeState or BrightnessState, then show one image variant and
 * hide its siblings. The action and both contexts are fixed when the object is built and shared by
 * every method.
 */
package com.solmero.snapdragon.app.ui.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RemoteViews;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.utils.SystemUtil;
import com.solmero.snapdragon.app.utils.Util;

/**
 * Nothing here is reset after startUpdates runs, so calling it twice on the same instance sends
 * the same true flag to the same helper twice.
 */
public class AppWidgetUpdateController {

    /**
     * Key of the string extra the constructor reads. When the intent lacks this extra, action is
     * null, every comparison in startUpdates fails, and all four helpers receive false.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";

    /**
     * Compared case-insensitively against four fixed action strings in startUpdates. Any other
     * value, including null, selects none of them.
     */
    private String action;

    /**
     * Used only to build the MainActivity launch intent for the battery image clicks. Every other
     * call goes through applicationContext.
     */
    private Context mainContext;
    /**
     * Derived once in the constructor from mainContext. It is used for the widget manager, the
     * system helpers, the presence checks and the airplane-mode check in setRadio.
     */
    private Context applicationContext;

    /**
     * Display states for the radio, wifi and sync buttons. setWidgetsSwitch5 reduces the richer
     * platform states to these three before drawing.
     */
    private enum ChangeState {
        ON,
        OFF,
        CHANGING
    }

    /**
     * One value per brightness image in the switch layout. setWidgetsSwitch5 maps each handled
     * ScreenBrightness value to the value of the same name.
     */
    private enum BrightnessState {
        AUTO,
        LOW,
        MID,
        HIGH
    }

    /**
     * The intent must be non-null because getStringExtra is called on it directly. The application
     * context is taken from the given context once and kept for the object's lifetime.
     */
    public AppWidgetUpdateController(Context context, Intent intent) {
        mainContext = context;
        applicationContext = mainContext.getApplicationContext();
        action = intent.getStringExtra(EXTRA_ACTION);
    }

    /**
     * Start update of the widget.
     */
    public void startUpdates() {
        // The manager is looked up through the application context, so it does not depend on the
        // lifetime of the caller's context.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);

        // One ID array per provider class. When no widget of a kind is placed, its array is empty
        // and the matching loop below draws nothing.
        int[] switch5WidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext, Switch5AppWidgetProvider.class));
        int[] mobileRadioWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext, MobileRadioAppWidgetProvider.class));
        int[] batteryWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext, BatteryAppWidgetProvider.class));

        NetworkInfo.State radioState;
        int wifiState;
        boolean globalSyncOn;
        SystemUtil.ScreenBrightness screenBrightness;

        // Each of the four helpers gets true only when the action names its feature, and false
        // otherwise. The value each returns is what gets drawn. For example, an action equal to
        // the wifi string passes true to toggleWifi and false to the sync, radio and brightness
        // helpers. The literal is the receiver of equalsIgnoreCase, so a null action simply fails
        // the test rather than throwing.
        if ("com.solmero.snapdragon.app.ui.appwidget.ACTION_WIFI".equalsIgnoreCase(action)) {
            wifiState = AndroidSystemUtils.toggleWifi(applicationContext, true);
        } else {
            wifiState = AndroidSystemUtils.toggleWifi(applicationContext, false);
        }

        if ("com.solmero.snapdragon.app.ui.appwidget.ACTION_SYNC".equalsIgnoreCase(action)) {
            globalSyncOn = SystemUtil.toggleGlobalSync(applicationContext, true);
        } else {
            globalSyncOn = SystemUtil.toggleGlobalSync(applicationContext, false);
        }

        if ("com.solmero.snapdragon.app.ui.appwidget.ACTION_MOBILE".equalsIgnoreCase(action)) {
            radioState = AndroidSystemUtils.toggleRadio(applicationContext, true);
        } else {
            radioState = AndroidSystemUtils.toggleRadio(applicationContext, false);
        }

        if ("com.solmero.snapdragon.app.ui.appwidget.ACTION_BRIGHTNESS".equalsIgnoreCase(action)) {
            screenBrightness = SystemUtil.toggleBrightness(applicationContext, true);
        } else {
            screenBrightness = SystemUtil.toggleBrightness(applicationContext, false);
        }

        // Read after the four helpers have run and handed to setWidgetsSwitch5 along with the
        // other states.
        AndroidSystemUtils.BatteryStatus batteryStatus = AndroidSystemUtils.getBatteryStatus(applicationContext);
        // This call must come before the setters below. setWidgetsSwitch5 and setWidgetsBattery do
        // not take the level as an argument; they read it back through getSavedBatteryLevel. If
        // this call moved later, both would draw whatever level had been saved before.
        AppWidgetController.setSavedBatteryLevel(applicationContext);

        // Each setter checks its own presence guard first, so a widget kind that is not present is
        // skipped without affecting the others.
        setWidgetsRadio(applicationContext, radioState, appWidgetManager, mobileRadioWidgetIDs);
        setWidgetsSwitch5(applicationContext, batteryStatus, radioState, wifiState, globalSyncOn, screenBrightness, appWidgetManager, switch5WidgetIDs);
        setWidgetsBattery(applicationContext, appWidgetManager, batteryWidgetIDs);
        // Called after all three widget kinds have been pushed to the manager.
        AppWidgetController.startWidgetUpdate(applicationContext);
    }

    /**
     * Updates all MobileRadio widgets.
     *
     * @param context            the context to use.
     * @param state              the new state that should be displayed
     * @param appWidgetManager   the App Widget Manager used to update the widgets.
     * @param appWidgetIds       the appWidgetIds to use.
     */
    private void setWidgetsRadio(Context context, NetworkInfo.State state, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // If this check fails, nothing is updated, even when the ID array is not empty.
        if (AppWidgetController.isMobileRadioPresent(context)) {
            // Same action and request code (1) as the radio broadcast in setWidgetsSwitch5, so
            // both widget kinds resolve to one PendingIntent. FLAG_UPDATE_CURRENT refreshes its
            // extras to match this intent. The variable named wifiIntent carries the mobile-radio
            // action.
            Intent startIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_MOBILE");
            PendingIntent wifiIntent = PendingIntent.getBroadcast(context, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            for (int widgetID : appWidgetIds) {
                // A new RemoteViews is built for each widget, and updateAppWidget replaces that
                // widget's whole view. Every visibility must therefore be set on each pass; any
                // view left untouched falls back to the layout's default.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_radio);
                remoteViews.setOnClickPendingIntent(R.id.radio, wifiIntent);

                // Airplane mode overrides the reported state: the off image is shown even if the
                // state says connected.
                if (AndroidSystemUtils.isInAirplaneMode(context)) {
                    remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_off, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                } else {
                    // state must be non-null, since switching on a null enum throws
                    // NullPointerException. CONNECTED shows on. CONNECTING and DISCONNECTING show
                    // the changing image. DISCONNECTED, SUSPENDED and UNKNOWN show off. Anything
                    // else reaches default and shows changing, whereas setWidgetsSwitch5 draws
                    // such values as off.
                    switch (state) {
                        case CONNECTED:
                            remoteViews.setViewVisibility(R.id.radio_on, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                            break;
                        case CONNECTING:
                            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.VISIBLE);
                            break;
                        case DISCONNECTING:
                            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.VISIBLE);
                            break;
                        case DISCONNECTED:
                            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                            break;
                        case SUSPENDED:
                            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                            break;
                        case UNKNOWN:
                            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                            break;
                        default:
                            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_off, View.INVISIBLE);
                            remoteViews.setViewVisibility(R.id.radio_chg, View.VISIBLE);
                            break;
                    }
                }
                // Pushes the fully set view for this one ID. The loop repeats the same pending
                // intent and visibility choice for every ID.
                appWidgetManager.updateAppWidget(widgetID, remoteViews);
            }
        }
    }

    /**
     * Updates all battery widgets.
     *
     * @param context          the context to use.
     * @param appWidgetManager the App Widget Manager used to update the widgets.
     * @param appWidgetIds     the appWidgetIds to use.
     */
    private void setWidgetsBattery(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // If the battery widget is not present, neither the text nor the images are touched.
        if (AppWidgetController.isBatteryPresent(context)) {
            // The saved level is treated as a fraction, and the percent text truncates it toward
            // zero. For example, 0.25 becomes 25, and 0.999 becomes (int) 99.9, which is 99.
            double level = AppWidgetController.getSavedBatteryLevel();
            String percentText = context.getString(R.string.percentage_level, (int) (level * 100));

            // Request code 0, shared with the battery click intent in setWidgetsSwitch5. With
            // FLAG_UPDATE_CURRENT, whichever is built later refreshes the extras of that shared
            // PendingIntent.
            Intent activityIntent = Util.getSBGLaunchIntent(mainContext, MainActivity.class);
            PendingIntent batteryIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            for (int widgetID : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_battery);

                remoteViews.setTextViewText(R.id.current, percentText);

                // All ten images are hidden first so that the branch below only has to turn one of
                // them on. Each fresh RemoteViews would otherwise keep the layout's own defaults.
                remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);

                // Each band's upper bound is inclusive. For example, 0.25 fails the 0.1 and 0.2
                // tests and passes 0.3, so img_30 is shown. Exactly 0.1, zero or any negative
                // value shows img_10, and anything above 0.9, including values above 1, shows
                // img_100.
                if (level <= 0.1) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_10, View.VISIBLE);
                } else if (level <= 0.2) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_20, View.VISIBLE);
                } else if (level <= 0.3) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_30, View.VISIBLE);
                } else if (level <= 0.4) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_40, View.VISIBLE);
                } else if (level <= 0.5) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_50, View.VISIBLE);
                } else if (level <= 0.6) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_60, View.VISIBLE);
                } else if (level <= 0.7) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_70, View.VISIBLE);
                } else if (level <= 0.8) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_80, View.VISIBLE);
                } else if (level <= 0.9) {
                    remoteViews.setViewVisibility(R.id.battery_level_img_90, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.battery_level_img_100, View.VISIBLE);
                }
                // Tapping the battery image launches the activity through the PendingIntent built
                // above. The percent text has no click handler of its own here.
                remoteViews.setOnClickPendingIntent(R.id.battery_level_img, batteryIntent);
                appWidgetManager.updateAppWidget(widgetID, remoteViews);
            }
        }
    }

    /**
     * Updates all Switch5 widgets.
     *
     * @param batteryStatus    the {@link com.solmero.consia.app.common.AndroidSystemUtils.BatteryStatus} of the battery.
     * @param radioState       the state of the radio.
     * @param globalSyncOn     a boolean value, whether global sync is on or off.
     * @param screenBrightness the current {@link com.solmero.snapdragon.app.utils.SystemUtil.ScreenBrightness} value.
     * @param appWidgetManager the App Widget Manager used to update the widgets.
     * @param context          the context of the application.
     * @param appWidgetIds     the appWidgetIds to use.
     */
    private void setWidgetsSwitch5(Context context, AndroidSystemUtils.BatteryStatus batteryStatus, NetworkInfo.State radioState,
                                   int wifiState, boolean globalSyncOn, SystemUtil.ScreenBrightness screenBrightness,
                                   AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // If this check fails, none of the five buttons is redrawn, even when IDs exist.
        if (AppWidgetController.isSwitch5Present(context)) {
            // Reads the same saved value as setWidgetsBattery in the same pass, so both widget
            // kinds show the same percent. For example, 0.25 is shown as 25.
            double level = AppWidgetController.getSavedBatteryLevel();
            String percentText = context.getString(R.string.percentage_level, (int) (100 * level));

            // Four broadcast PendingIntents with request codes 1 to 4, one per toggle action. Each
            // tap sends the action that startUpdates compares against. Code 1 with the mobile
            // action matches the one built in setWidgetsRadio.
            Intent startIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_MOBILE");
            PendingIntent radioIntent = PendingIntent.getBroadcast(context, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            startIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_WIFI");
            PendingIntent wifiIntent = PendingIntent.getBroadcast(context, 2, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            startIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_SYNC");
            PendingIntent syncIntent = PendingIntent.getBroadcast(context, 3, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            startIntent = new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_BRIGHTNESS");
            PendingIntent brightIntent = PendingIntent.getBroadcast(context, 4, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Same launch intent and request code 0 as the battery widget, so both open
            // MainActivity through one PendingIntent.
            Intent activityIntent = Util.getSBGLaunchIntent(mainContext, MainActivity.class);
            PendingIntent batteryIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A new RemoteViews is built for each widget ID. Click handlers and all visibilities
            // are set again before each update, because updateAppWidget replaces the whole view.
            for (int widgetID : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_switch_5);

                remoteViews.setOnClickPendingIntent(R.id.radio, radioIntent);
                remoteViews.setOnClickPendingIntent(R.id.wifi, wifiIntent);
                remoteViews.setOnClickPendingIntent(R.id.global_sync, syncIntent);
                remoteViews.setOnClickPendingIntent(R.id.brightness, brightIntent);
                remoteViews.setOnClickPendingIntent(R.id.battery_level_img, batteryIntent);

                // radioState must be non-null. CONNECTED maps to ON, and CONNECTING or
                // DISCONNECTING maps to CHANGING. Every other state, including SUSPENDED and
                // UNKNOWN, maps to OFF. setRadio can still force OFF when airplane mode is active.
                switch (radioState) {
                    case CONNECTED:
                        setRadio(remoteViews, ChangeState.ON);
                        break;
                    case CONNECTING:
                    case DISCONNECTING:
                        setRadio(remoteViews, ChangeState.CHANGING);
                        break;
                    default:
                        setRadio(remoteViews, ChangeState.OFF);
                        break;
                }
                // Sync has no in-between state here, so only ON or OFF is ever passed to
                // setGlobalSyncView.
                if (globalSyncOn) {
                    setGlobalSyncView(remoteViews, ChangeState.ON);
                } else {
                    setGlobalSyncView(remoteViews, ChangeState.OFF);
                }
                // Compared against WifiManager's state constants. ENABLED maps to ON, DISABLED to
                // OFF, and ENABLING or DISABLING to CHANGING. WIFI_STATE_UNKNOWN and any other
                // value are drawn as OFF.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        setWifiView(remoteViews, ChangeState.ON);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        setWifiView(remoteViews, ChangeState.OFF);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_ENABLING:
                        setWifiView(remoteViews, ChangeState.CHANGING);
                        break;
                    default:
                        setWifiView(remoteViews, ChangeState.OFF);
                        break;
                }

                // screenBrightness must be non-null. Any value outside these four cases calls no
                // helper, so all four brightness images keep their layout defaults.
                switch (screenBrightness) {
                    case AUTO:
                        setBrightnessView(remoteViews, BrightnessState.AUTO);
                        break;
                    case HIGH:
                        setBrightnessView(remoteViews, BrightnessState.HIGH);
                        break;
                    case MID:
                        setBrightnessView(remoteViews, BrightnessState.MID);
                        break;
                    case LOW:
                        setBrightnessView(remoteViews, BrightnessState.LOW);
                        break;
                }

                // Sets the current battery value and draws a certain image (10% - 100%).
                remoteViews.setTextViewText(R.id.battery_level, percentText);

                // Uses the same 0.1-wide bands as setWidgetsBattery. For example, 0.25 shows
                // img_30.
                setBatteryView(remoteViews, level);
                appWidgetManager.updateAppWidget(widgetID, remoteViews);
            }
        }
    }

    /**
     * Changes the view of the radio button to the new state.
     *
     * @param remoteViews    the remoteViews to use for this change.
     * @param changeState    the new state.
     */
    private void setRadio(RemoteViews remoteViews, ChangeState changeState) {
        // Checks airplane mode through the applicationContext field, not a passed context. While
        // airplane mode is on, the changeState argument is ignored and only the off image is
        // visible.
        if (AndroidSystemUtils.isInAirplaneMode(applicationContext)) {
            remoteViews.setViewVisibility(R.id.radio_off, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
        } else {
            // Every case sets all three radio images, so the result does not depend on what the
            // layout showed before.
            switch (changeState) {
                case ON:
                    remoteViews.setViewVisibility(R.id.radio_on, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_off, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                    break;
                case OFF:
                    remoteViews.setViewVisibility(R.id.radio_off, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_chg, View.INVISIBLE);
                    break;
                case CHANGING:
                    remoteViews.setViewVisibility(R.id.radio_chg, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_on, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.radio_off, View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Changes the view of the global sync button to the new state.
     *
     * @param remoteViews    the remoteViews to use for this change.
     * @param changeState    the new state.
     */
    private void setGlobalSyncView(RemoteViews remoteViews, ChangeState changeState) {
            // Only two images exist for sync. CHANGING has no case here and would leave both as
            // the layout declares; setWidgetsSwitch5 passes only ON or OFF.
            switch (changeState) {
                case ON:
                    remoteViews.setViewVisibility(R.id.global_sync_on, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.global_sync_off, View.INVISIBLE);
                    break;
                case OFF:
                    remoteViews.setViewVisibility(R.id.global_sync_off, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.global_sync_on, View.INVISIBLE);
                    break;
            }
    }

    /**
     * Changes the view of the wifi button to the new state.
     *
     * @param remoteViews    the remoteViews to use for this change.
     * @param changeState    the new state.
     */
    private void setWifiView(RemoteViews remoteViews, ChangeState changeState) {
            // Each case shows one of the three wifi images and hides the other two.
            switch (changeState) {
                case ON:
                    remoteViews.setViewVisibility(R.id.wifi_on, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.wifi_off, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.wifi_chg, View.INVISIBLE);
                    break;
                case OFF:
                    remoteViews.setViewVisibility(R.id.wifi_off, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.wifi_on, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.wifi_chg, View.INVISIBLE);
                    break;
                case CHANGING:
                    remoteViews.setViewVisibility(R.id.wifi_chg, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.wifi_off, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.wifi_on, View.INVISIBLE);
                    break;
            }
    }

    /**
     * Changes the view of the brightness button to the new state.
     *
     * @param remoteViews    the remoteViews to use for this change.
     * @param brightnessState    the new state.
     */
    private void setBrightnessView(RemoteViews remoteViews, BrightnessState brightnessState) {
        // Each case makes one of the four brightness images visible and hides the rest. Every
        // BrightnessState value has a case, so none is left at its layout default.
        switch (brightnessState) {
            case AUTO:
                remoteViews.setViewVisibility(R.id.brightness_auto, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_high, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_med, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_low, View.INVISIBLE);
                break;
            case LOW:
                remoteViews.setViewVisibility(R.id.brightness_low, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_auto, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_high, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_med, View.INVISIBLE);
                break;
            case HIGH:
                remoteViews.setViewVisibility(R.id.brightness_high, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_auto, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_med, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_low, View.INVISIBLE);
                break;
            case MID:
                remoteViews.setViewVisibility(R.id.brightness_med, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_auto, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_high, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.brightness_low, View.INVISIBLE);
                break;
        }
    }

    /**
     * Sets the view corresponding to the battery level.
     *
     * @param remoteViews    the remoteViews to use for this change.
     * @param level          the current level.
     */
    private void setBatteryView(RemoteViews remoteViews, double level) {
        // Every branch sets all ten images explicitly rather than hiding them all first. For
        // example, 0.95 fails every test up to 0.9 and reaches the final branch, showing only
        // img_100; exactly 0.5 stops at the 0.5 test and shows img_50.
        if (level <= 0.1) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.2) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.3) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.4) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.5) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.6) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.7) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.8) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else if (level <= 0.9) {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.battery_level_img_10, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_20, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_30, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_40, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_50, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_60, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_70, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_80, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_90, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_img_100, View.VISIBLE);
        }
    }

    /**
     * Get the next possible brightness state.
     *
     * @param brightness the current brightness.
     * @return the next possible brightness state for that value.
     */
    public static SystemUtil.ScreenBrightness getNextScreenBrightnessState(SystemUtil.ScreenBrightness brightness) {
        // brightness must be non-null. The cycle runs AUTO to LOW, LOW to MID, MID to HIGH, and
        // HIGH back to AUTO, so four calls return to the starting value. newBrightness starts as
        // null, so any value without a case is returned as null.
        SystemUtil.ScreenBrightness newBrightness = null;
        switch (brightness) {
            case AUTO:
                newBrightness = SystemUtil.ScreenBrightness.LOW;
                break;
            case HIGH:
                newBrightness = SystemUtil.ScreenBrightness.AUTO;
                break;
            case MID:
                newBrightness = SystemUtil.ScreenBrightness.HIGH;
                break;
            case LOW:
                newBrightness = SystemUtil.ScreenBrightness.MID;
                break;
        }
        return newBrightness;
    }
}
