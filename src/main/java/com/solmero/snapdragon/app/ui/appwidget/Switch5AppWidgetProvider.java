/*
 * Refreshes Switch5 widgets on each broadcast through AppWidgetController.updateAllWidgets and
 * keeps them current while settings change. The first broadcast registers a system-settings
 * observer and a sync-settings listener, both held in static fields so that one pair serves every
 * provider instance. Each change starts AppWidgetUpdateService. When the last Switch5 widget is
 * deleted, both are unregistered and the statics are reset to null, so a later broadcast registers
 * them again.
 */
package com.solmero.snapdragon.app.ui.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.services.AppWidgetUpdateService;

public class Switch5AppWidgetProvider extends AppWidgetProvider {
    /**
     * Static because the system creates a new receiver instance per broadcast; null means not
     * registered.
     */
    private static WidgetContentObserver observer = null;
    private static Object syncHandler = null;
    /**
     * Set at the start of each onReceive; the observer and the sync callback read the field of the
     * instance that created them.
     */
    private Context applicationContext;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        context.sendBroadcast(new Intent("com.solmero.snapdragon.app.ui.appwidget.ACTION_UPDATE"));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        try {
            // Widget updates are stopped on every deletion, before the presence check.
            AppWidgetController.stopWidgetUpdate(context.getApplicationContext());

            // Cleanup runs only once no Switch5 widget remains on the home screen.
            if ((AppWidgetController.isSwitch5Present(context) == false)) {
                if (observer != null) {
                    context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
                }
                observer = null;

                if (syncHandler != null) {
                    ContentResolver.removeStatusChangeListener(syncHandler);
                }
                syncHandler = null;
            }

        } catch (Exception e) {
            LoggerFactory.getLogger().e("Switch5AppWidgetProvider.onDeleted() error.", e);
        }

        // Passed the application context rather than the receiver's own.
        super.onDeleted(context.getApplicationContext(), appWidgetIds);
    }

    /**
     * <p/>
     * Receives every broadcast delivered to this provider, refreshes the widgets and
     * registers the settings and sync observers once.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Must be set before the registrations below, because both callbacks read it.
        applicationContext = context.getApplicationContext();
        super.onReceive(context, intent);
        updateSwitch5Widget(context, intent);

        if (observer == null) {
            // A null Handler means onChange runs on a binder thread, not the main thread;
            // notifyForDescendants is true, so any change under Settings.System triggers it.
            observer = new WidgetContentObserver(null);
            applicationContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        }

        if (syncHandler == null) {
            // The returned handle is the only way to remove the listener later, so it is kept in
            // the static field.
            syncHandler = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncStatusObserver() {

                public void onStatusChanged(int which) {
                    refreshNow(applicationContext);
                }
            });
        }
    }

    /**
     * Updates Switch5 App Widget
     */
    private void updateSwitch5Widget(Context context, Intent intent) {
        AppWidgetController.updateAllWidgets(context, intent);
    }

    private class WidgetContentObserver extends ContentObserver {

        public WidgetContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reports changes this process makes itself.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Requests the refresh before calling super, which does nothing further here.
            refreshNow(applicationContext);
            super.onChange(selfChange);
        }
    }

    private void refreshNow(Context context) {
        Intent service = new Intent(context, AppWidgetUpdateService.class);
        // Each settings or sync change starts the update service again, so bursts of changes
        // produce repeated start requests.
        context.startService(service);
    }
}
