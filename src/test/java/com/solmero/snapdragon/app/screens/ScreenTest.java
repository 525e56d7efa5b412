package com.solmero.snapdragon.app.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solmero.snapdragon.app.CloseDatabasesRule;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.data.ConsiaDatabaseFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What the screens' tests share: the two databases of a new device, AsyncTasks run as they are started,
 * and a look at the activity a screen starts next.
 */
public abstract class ScreenTest {
    protected Application app;
    protected BatteryAppDatabase db;

    @Before
    public void newDevice() {
        app = RuntimeEnvironment.getApplication();
        BatteryAppDatabaseFactory.initDb(app, null);
        ConsiaDatabaseFactory.initDb(app, 0L, null);
        db = BatteryAppDatabaseFactory.getInstance().getDb();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // nothing serves Consia's query API here: the screens' binds to it fail at once, not after its 30 s wait
        shadowOf(app).declareActionUnbindable(ConsiaService.class.getName());
    }

    @Rule
    public final CloseDatabasesRule databases = new CloseDatabasesRule();

    private ExecutorService background;

    /** AsyncTasks run on this executor, as on a device; what it runs ends before the databases close. */
    protected void tasksInTheBackground(ExecutorService executor) {
        background = executor;
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void endBackgroundTasks() throws Exception {
        if (background != null) {
            background.shutdown();
            background.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted(Activity activity) {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected String property(String name) throws Exception {
        return db.getPropertyDao().getStringValue(name);
    }
}
