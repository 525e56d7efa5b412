/*
 * Shows the apps tracked for refresh as a list, lets the user pick a refresh mode for each app,
 * and keeps the list, the empty-text view and a delayed progress bar in step. onResume starts
 * AppListInitializerTask. That task runs a super run on its own thread, checks each returned app
 * for user overrides, may add unsyncable apps, and hands the result to AppRefreshAdapter. Tapping
 * a row opens AppControlDialogFragment with this fragment as listener, and a chosen mode that
 * differs from the stored one is written back through AppRefreshHelper in a background task. The
 * reloadApps flag is set by onPause and cleared by onActivityResult, and it decides whether a
 * resume reloads the list or only redraws it.
 */
package com.solmero.snapdragon.app.fragments.apps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.handlers.apprefresh.impl.AppRefreshSuperRunImpl;
import com.solmero.consia.battery.app.sync.AppSyncManager;
import com.solmero.consia.battery.app.sync.SyncManagerFactory;
import com.solmero.consia.battery.app.sync.SyncableApp;
import com.solmero.consia.battery.engine.apprefresh.AppRefreshSuperRun;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.AppRefreshStateType;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This fragment displays the list of apps with their app refresh mode.
 */
public class AppListFragment extends BaseFragment implements AppControlOptionListener {

    protected static Logger logger = LoggerFactory.getLogger();

    /**
     * Delay in milliseconds before the progress bar appears, so loads that finish sooner never
     * show it.
     */
    private static final long MIN_PROGRESS_DLG_WAIT = 500;
    private static final String TAG_APP_CONTROL_DIALOG_FRAGMENT = "AppControlDialogFragment";

    private ListView appListView;
    private AppRefreshAdapter appRefreshAdapter;
    private View progressBar;
    private AppInfoLoader appInfoLoader;
    private TextView appEmptyTextView;
    private AsyncTask<Void, Void, Integer> appListInitializerTask;
    /**
     * When true, the next onResume rebuilds the list. It is set on every pause and cleared only by
     * the matching activity result.
     */
    private boolean reloadApps = true;

    /**
     * Creates a new instance
     *
     * @return A new instance of this fragment
     */
    public static AppListFragment newInstance() {
        return new AppListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_app_list, container, false);
        FragmentActivity activity = getActivity();

        appInfoLoader = new AppInfoLoader(activity, getPackageManager()
                .getDefaultActivityIcon());
        // The task's icon prefetching and the rows' icon loading both go through this one loader
        // instance.
        appRefreshAdapter = new AppRefreshAdapter(activity, appInfoLoader, batteryAppDb);
        appListView = (ListView) view.findViewById(R.id.app_list);
        appListView.setAdapter(appRefreshAdapter);
        appListView.setOnItemClickListener(rowCLickListener);
        appListView.setVisibility(View.VISIBLE);

        appEmptyTextView = (TextView) view.findViewById(R.id.managed_applications_list_empty);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for this request keeps the loaded list on the next resume
        if (requestCode == 11111) {
            reloadApps = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload also happens when the adapter is empty, so an earlier failed, empty or
        // cancelled load is retried even after an activity result cleared reloadApps.
        if (reloadApps || appRefreshAdapter.getCount() == 0) {
            logger.v("AppListFragment.onResume() reloading apps");
            createAppListInitializerTask();
        } else {

            // Without a reload, only the display flag is read again from the database and the rows
            // are redrawn from the entities already held.
            appRefreshAdapter.setWillShowAppRefreshState(Util.willShowAppRefreshState(batteryAppDb));
            appRefreshAdapter.notifyDataSetChanged();
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The load is cancelled here so that a task does not post results while the fragment is
        // paused; reloadApps is set to true below so the next resume starts a fresh load.
        cancelAppListInitializerTask();
        dismissProgressDialog();
        AppControlDialogFragment appControlDialogFragment = (AppControlDialogFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(TAG_APP_CONTROL_DIALOG_FRAGMENT);
        // Only a dialog fragment that currently holds a dialog is dismissed.
        if (appControlDialogFragment != null && appControlDialogFragment.getDialog() != null) {
            appControlDialogFragment.dismiss();
        }
        reloadApps = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling a second time after onPause does nothing, because the first cancel already
        // set the field to null.
        cancelAppListInitializerTask();
    }

    @Override
    public void onAppControlOptionSelected(BatteryAppConstants.AppRefreshMode appMode, final AppRefreshStateEntity app) {
        // The mode stored on the entity is parsed so that picking the mode already shown does no
        // database or sync work.
        BatteryAppConstants.AppRefreshMode displayedAppMode = BatteryAppConstants.AppRefreshMode.parseString(app.getMode());
        if (appMode != displayedAppMode) {
            updateAppMode(appMode, app);
        }
    }

    private final AdapterView.OnItemClickListener rowCLickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The tapped entity and this fragment, as AppControlOptionListener, are handed to the
            // dialog; the tag lets onPause find it again.
            AppControlDialogFragment.newInstance(
                    appRefreshAdapter.getItem(position), AppListFragment.this
            ).show(AppListFragment.this.getActivity().getSupportFragmentManager(), TAG_APP_CONTROL_DIALOG_FRAGMENT);
        }
    };

    private void updateAppMode(final BatteryAppConstants.AppRefreshMode appMode, final AppRefreshStateEntity app) {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // Runs on a worker thread. It updates the selected app and its linked apps,
                    // then rereads every app state row so the adapter also reflects the changes to
                    // the linked apps.
                    AppSyncManager appSyncManager = SyncManagerFactory.createAppSyncManager(getActivity(), batteryAppDb, false, false);
                    AppRefreshHelper.updateAppMode(batteryAppDb, appSyncManager, app, appMode);
                    Collection<AppRefreshStateEntity> appRefreshStateEntities = batteryAppDb.getAppRefreshStateDao().get();

                    appRefreshAdapter.setApps(appRefreshStateEntities);
                } catch (Exception ex) {
                    AppListFragment.logger.e("AppListFragment.updateAppMode(): Failed: " + ex.getMessage(), ex);
                }
                // onPostExecute ignores this value; a failure is only logged, and the list is
                // still redrawn.
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                appRefreshAdapter.setWillShowAppRefreshState(Util.willShowAppRefreshState(batteryAppDb));
                appRefreshAdapter.notifyDataSetChanged();
                updateUI();
            }

        }.execute();
    }

    private PackageManager getPackageManager() {
        return this.getActivity().getPackageManager();
    }

    private void updateUI() {
        // Exactly one of the list and the empty message is visible, chosen by the adapter count.
        if (appRefreshAdapter.getCount() > 0) {
            appListView.setVisibility(View.VISIBLE);
            appEmptyTextView.setVisibility(View.GONE);
        } else {
            appListView.setVisibility(View.GONE);
            appEmptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void createAppListInitializerTask() {
        appListInitializerTask = new AppListInitializerTask();
        appListInitializerTask.execute();
    }

    private void cancelAppListInitializerTask() {
        if (appListInitializerTask != null) {
            // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
            // onPostExecute, which interrupts the super-run thread.
            appListInitializerTask.cancel(true);
            appListInitializerTask = null;
        }
    }

    private void dismissProgressDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads the app list off the UI thread. doInBackground returns -1 on success, 11112 when no
     * apps were found or the wait was interrupted, and 0 on any other failure. onPostExecute
     * empties the list on 11112, stops the timer and sets which view is visible.
     */
    private final class AppListInitializerTask extends AsyncTask<Void, Void, Integer> {
        private Thread superRunThread;
        private CountDownTimer progressDisplayCountDown;

        @Override
        protected void onPreExecute() {
            try {
                createCountDownTimer();
                appListView.setVisibility(View.GONE);
                appEmptyTextView.setVisibility(View.GONE);
                // we will show this if the task is going to take more than MIN_PROGRESS_DLG_WAIT
                progressDisplayCountDown.start();
            } catch(Exception ex) {
            }
        }

        private void createCountDownTimer() {
            // The tick interval is one millisecond longer than the 500 ms total, so no tick is
            // scheduled; onFinish alone runs and shows the progress bar if the load is still
            // going.
            progressDisplayCountDown = new CountDownTimer(MIN_PROGRESS_DLG_WAIT, MIN_PROGRESS_DLG_WAIT + 1) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            };
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On 11112 the adapter is emptied so that updateUI shows the empty message; on 0 the
            // previous list stays.
            if (result == 11112) {
                appRefreshAdapter.setApps(Collections.<AppRefreshStateEntity>emptyList());
            }
            appRefreshAdapter.setWillShowAppRefreshState(Util.willShowAppRefreshState(batteryAppDb));
            appRefreshAdapter.notifyDataSetChanged();
            // Cancelling the timer keeps a pending onFinish from showing the bar after the load
            // has ended.
            if (progressDisplayCountDown != null) {
                progressDisplayCountDown.cancel();
            }
            dismissProgressDialog();
            updateUI();
        }

        @Override
        protected void onCancelled() {
            if (superRunThread != null) {
                superRunThread.interrupt();
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The steps run in order: the super run fills apps, override detection edits those
            // entries, then unsyncable apps are appended. A TaskCanceledException from the later
            // steps lands in the generic catch and returns 0.
            AppSyncManager appSyncMgr = SyncManagerFactory.createAppSyncManager(getActivity(), batteryAppDb, false, false);
            final List<AppRefreshStateEntity> apps = new ArrayList<AppRefreshStateEntity>();
            try {
                execSuperRun(appSyncMgr, apps);
                loadAppsInfo(appSyncMgr, apps);
                addUnsyncableApps(appSyncMgr, apps);
            } catch (NoAppFoundException ex) {
                return 11112;
            } catch (Exception ex) {
                return 0;
            }

            // The adapter is filled here on the worker thread; onPostExecute then notifies the
            // list on the UI thread.
            appRefreshAdapter.setApps(apps);
            return -1;

        }

        private void execSuperRun(AppSyncManager appSyncMgr, final Collection<AppRefreshStateEntity> apps) throws NoAppFoundException {

            final AppRefreshSuperRun superRun = new AppRefreshSuperRunImpl(getActivity(), batteryAppDb, appSyncMgr, false);
            // The super run executes on its own thread so that onCancelled can interrupt it, while
            // the task thread blocks in join until that thread ends.
            superRunThread = new Thread() {
                @Override
                public void run() {
                    final Collection<AppRefreshStateEntity> appRefreshList = superRun.execute();
                    apps.addAll(appRefreshList);
                }
            };

            superRunThread.start();

            try {
                superRunThread.join();
            } catch (InterruptedException ex) {
                // An interrupted wait is reported as no apps found, so onPostExecute empties the
                // list.
                throw new NoAppFoundException();
            }

            // An empty result also counts as no apps found, including the case where the super-run
            // thread failed before adding anything.
            if (apps.isEmpty()) {
                throw new NoAppFoundException();
            }
        }

        private void addUnsyncableApps(AppSyncManager appSyncMgr, Collection<AppRefreshStateEntity> apps) throws TaskCanceledException, PersistenceException {

            // Unsyncable apps are listed only when this property is true.
            boolean showAllApps = batteryAppDb.getPropertyDao().getBooleanValue("AR_SHOW_UNMAPPED_CONTENT_PROVIDERS");
            if (showAllApps) {
                for (SyncableApp syncAble : appSyncMgr.getUnSyncableApps().values()) {
                    if (isCancelled()) {
                        throw new TaskCanceledException();
                    }
                    // Each unsyncable app gets an entity with -1 in its numeric fields and the
                    // NEVER state; it is not written to the database in this method.
                    AppRefreshStateEntity app = new AppRefreshStateEntity(syncAble.getLabel(), syncAble.getPackageName(),
                            false, -1L, -1L, -1L, AppRefreshStateType.NEVER.name(), -1L, -1L, null, false, -1L);
                    apps.add(app);
                }
            }
        }

        private void loadAppsInfo(AppSyncManager appSyncMgr, Collection<AppRefreshStateEntity> preDetectedApps) throws TaskCanceledException {

            if (isCancelled()) {
                throw new TaskCanceledException();
            }

            // Computed once before the loop. When app refresh is disabled, icons are prefetched
            // with this flag set, the same value the adapter passes as !itemsEnabled.
            boolean undoUserOverride = !AppRefreshHelper.isAppRefreshEnabled(batteryAppDb);
            for (AppRefreshStateEntity app : preDetectedApps) {
                if (isCancelled()) {
                    throw new TaskCanceledException();
                }

                appInfoLoader.preFetchIcon(app.getPkg(), undoUserOverride);
                // May switch the entity between BLOCK and MANAGE and store it, before the adapter
                // receives it.
                AppRefreshHelper.detectUserOverride(batteryAppDb, appSyncMgr, app, preDetectedApps);

            }
        }
    }

    /**
     * Signals an empty or interrupted super run; doInBackground turns it into result 11112.
     */
    private class NoAppFoundException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown when isCancelled() is seen between items; doInBackground maps it to result 0.
     */
    private class TaskCanceledException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
