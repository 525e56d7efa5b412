/*
 * Hosts the five activity lozenges and decides when each one reloads. refresh looks up the views,
 * fills in a missing context or inflater, and compares the current hour of day with the stored
 * last-calculation time. prepareSummary then shows either an error message or the summary list,
 * creating and attaching any lozenges that are missing. setLozengesValues either redraws lozenges
 * from the data they already hold or runs TimeCapsuleTask, which loads the shared ActivityData off
 * the UI thread, hands it to each lozenge, records the calculation time, and then asks each
 * lozenge to update. The root view and fragment manager are static, so they are shared across
 * instances.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.RefreshCallback;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.timecapsule.data.ActivityData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TimeCapsuleFragment extends BaseFragment implements RefreshCallback {

	private static Logger logger = LoggerFactory.getLogger();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Static; it is set on each onCreateView and used by attachViews, and stays null until the
	 * first view is created.
	 */
	private static FragmentManager fragMgr;
	private TimeCapsuleLozengeFragment battery, wifi, ar, inactive, lpm;
	/**
	 * Static root view, kept across instances; while it is null, refresh only logs a warning.
	 */
	private static View rootView;
	private ViewGroup progressBar;
	private ViewGroup errorBox;
	private ViewGroup lozengesList;
	private TextView errorMsg;
	private ScrollView summaryList;
	boolean globalError = false;
    /**
     * Lozenges handed to the current TimeCapsuleTask; the list is cleared in onPostExecute.
     */
    private List<TimeCapsuleLozengeFragment> loadingList;
    /**
     * True until a background load stores its time, which forces the first refresh to reload
     * everything.
     */
    private boolean justLoaded = true;

	public static TimeCapsuleFragment newInstance() {
		TimeCapsuleFragment f = new TimeCapsuleFragment();
		return f;
	}

	public TimeCapsuleFragment () {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.d("TimeCapsuleFragment.onCreateView...");
		rootView =  inflater.inflate(R.layout.frag_timecapsule, container, false);
		progressBar = (ViewGroup) rootView.findViewById(R.id.progress_bar);
		errorBox = (ViewGroup) rootView.findViewById(R.id.errorbox);
		summaryList = (ScrollView) rootView.findViewById(R.id.summary_list);
		lozengesList = (ViewGroup) rootView.findViewById(R.id.lozenges_list);
		errorMsg = (TextView) rootView.findViewById(R.id.summary_error);
		fragMgr = getFragmentManager();
		// The progress bar starts hidden; each lozenge shows its own loading state through
		// setLoading.
		progressBar.setVisibility(View.GONE);
		this.inflater = inflater;
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity serves as the context used to build the lozenges and to get an
		// inflater.
		context = activity;
		super.onAttach(activity);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Callback entry point. It runs only while attached and once a view exists, and it looks the
	 * views up again from rootView each time.
	 */
	public void refresh(Context c) {
		if (isAdded()) {
			if (rootView != null) {
				errorBox = (ViewGroup) rootView.findViewById(R.id.errorbox);
				summaryList = (ScrollView) rootView.findViewById(R.id.summary_list);
				lozengesList = (ViewGroup) rootView.findViewById(R.id.lozenges_list);
				errorMsg = (TextView) rootView.findViewById(R.id.summary_error);
				if (context == null) {
					context = c;
					if (context == null) {
						logger.w("TimeCapsuleFragment.refresh: context null");
						return;
					}
				}
				if (inflater == null) {
					inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (inflater == null) {
						logger.w("TimeCapsuleFragment.refresh: inflater null");
						return;
					}
				}
				// A failed read leaves 0, so the comparison then uses the hour of the epoch in the
				// local time zone.
				long lastCheckTime = 0;
				try {
					lastCheckTime = batteryAppDb.getKeyValueDao().getLongValue("ACTIVITY_DATA_LAST_CALC_TIME");
				} catch (Exception e) {
					logger.e("TimeCapsuleFragment.refresh Error getting last check time.", e);
				}
                Calendar now = Calendar.getInstance();
                Calendar lastcal = Calendar.getInstance();
                lastcal.setTimeInMillis(lastCheckTime);
                // Only the hour of day is compared. For example, a last calculation at 14:05 and a
                // current time of 14:50 redraw without reloading lozenges that already hold data,
                // while 15:01 reloads every lozenge.
                if (!justLoaded && now.get(Calendar.HOUR_OF_DAY) == lastcal.get(Calendar.HOUR_OF_DAY)) {
                    setLozengesValues(false);
                } else {
                    setLozengesValues(true);
                }
			} else {
				logger.w("TimeCapsuleFragment.refresh: rootView = null");
			}
		}
	}

	/**
	 * Populate views with data
	 */
	private void setLozengesValues(boolean async) {
		if (prepareSummary()) {
			long start = System.currentTimeMillis();
			loadingList = new ArrayList<TimeCapsuleLozengeFragment>();
			// A lozenge is queued when it has no data yet or when async asks for a full reload.
			// With nothing queued, all lozenges redraw synchronously from their current data.
			if (battery != null && (!battery.isDataLoaded() || async)) {
				loadingList.add(battery);
			} 
			if (wifi != null && (!wifi.isDataLoaded() || async)) {
				loadingList.add(wifi);
			} 
			if (ar != null && (!ar.isDataLoaded() || async)) {
				loadingList.add(ar);
			} 
			if (inactive != null && !inactive.isDataLoaded() || async) {
				loadingList.add(inactive);
			} 
			if (lpm != null && (!lpm.isDataLoaded() || async)) {
				loadingList.add(lpm);
			}
			if (loadingList == null || loadingList.size() <= 0) {
				if (battery != null) { 
					battery.setTimeCapsuleValues();
				}
				if (wifi != null) {
					wifi.setTimeCapsuleValues();
				}
				if (ar != null) {
					ar.setTimeCapsuleValues();
				}
				if (inactive != null) {
					inactive.setTimeCapsuleValues();
				} 
				if (lpm != null) {
					lpm.setTimeCapsuleValues();
				}
			} else {
				// The array is passed as varargs to doInBackground, while onPreExecute iterates
				// loadingList directly.
				new TimeCapsuleTask().execute(loadingList.toArray(new TimeCapsuleLozengeFragment[]{}));
			}
			logger.d("TimeCapsuleFragment.setLozengesValues took %d milliseconds", (System.currentTimeMillis() - start));
		}
	}

	private void setErrorMessage(int resId) {
		summaryList.setVisibility(View.GONE);
		errorMsg.setVisibility(View.VISIBLE);
		errorMsg.setText(resId);
		errorBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true only when the device is out of learning mode long enough and the lozenges are
	 * created and attached. Any exception is logged and yields false, so no load starts.
	 */
	private boolean prepareSummary() {
		boolean prepared = false;
		try {
			if (IlmUtils.isInLearningMode(batteryAppDb)) {
				setErrorMessage(R.string.activity_error_msg_in_lm);
			} else if (!BenefitUtils.isOutILMLongEnough(batteryAppDb, System.currentTimeMillis())) {
				setErrorMessage(R.string.activity_error_msg_check_back);
			} else {
				summaryList.setVisibility(View.VISIBLE);
				errorMsg.setVisibility(View.GONE);
				errorBox.setVisibility(View.GONE);

				// Lozenges are created once per fragment instance and reused across refreshes;
				// each is bound to the scroll view and the list container.
				if (battery == null) {
					battery = new BatteryLozengeFragment(context, inflater);
					battery.setParentContainer(summaryList, lozengesList);
				}
				if (wifi == null) {
					wifi = new WifiLozengeFragment(context, inflater);
					wifi.setParentContainer(summaryList, lozengesList);
				}
				if (ar == null) {
					ar = new AppRefreshLozengeFragment(context, inflater);
					ar.setParentContainer(summaryList, lozengesList);
				}
				if (inactive == null) {
					inactive = new IPBLozengeFragment(context, inflater);
					inactive.setParentContainer(summaryList, lozengesList);
				}
				if (lpm == null) {
					lpm = new LPMLozengeFragment(context, inflater);
					lpm.setParentContainer(summaryList, lozengesList);
				}

				attachViews();	
				prepared = true;
			}
		} catch (Exception e) {
			logger.e("TimeCapsuleFragment: error updating UI", e);
		}
		return prepared;
	}

	private void attachViews () {
		// With no manager, the lozenges are kept but never added, so doInBackground and
		// onPostExecute skip them through their isAdded checks.
		if (fragMgr == null) {
			logger.e("TimeCapsuleFragment.attachViews: FragmentManager null");
		} else {
			if (battery != null && !battery.isAdded()) {
				// Each lozenge goes into its own container, and commitAllowingStateLoss lets the
				// commit go ahead even after state has been saved. Lozenges that are already added
				// are skipped, so repeated refreshes do not re-add them.
				fragMgr.beginTransaction().replace(R.id.battery_frag_container, battery).commitAllowingStateLoss();
			}
			if (wifi != null && !wifi.isAdded()) {
				fragMgr.beginTransaction().replace(R.id.wifi_frag_container, wifi).commitAllowingStateLoss();
			}
			if (ar != null && !ar.isAdded()) {
				fragMgr.beginTransaction().replace(R.id.ar_frag_container, ar).commitAllowingStateLoss();
			}
			if (inactive != null && !inactive.isAdded()) {
				fragMgr.beginTransaction().replace(R.id.ipb_frag_container, inactive).commitAllowingStateLoss();
			}
			if (lpm != null && !lpm.isAdded()) {
				fragMgr.beginTransaction().replace(R.id.lpm_frag_container, lpm).commitAllowingStateLoss();
			}
		}
	}

	private class TimeCapsuleTask extends  AsyncTask<TimeCapsuleLozengeFragment, Void, List<TimeCapsuleLozengeFragment>>
	{
		@Override
		protected void onPreExecute() {
			int count = 0;
			for (TimeCapsuleLozengeFragment lozenge : loadingList) {
				// Disabled features are not put into the loading state, but they still receive
				// data and updates.
				if (lozenge.isFeatureEnabled()) {
					lozenge.setLoading(true);
				} 
				count++;
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<TimeCapsuleLozengeFragment> result) {
			// A null result means the shared data failed to load, and the summary is replaced with
			// a load-failure message.
			if (result == null) {
				setErrorMessage(R.string.activity_error_msg_load_fail);
			} else {
				for (TimeCapsuleLozengeFragment lozenge : result) {
					if (lozenge.isAdded()) {
						lozenge.updateData();
					}
				}
			}
			loadingList.clear();
			super.onPostExecute(result);
		}

		@Override
		protected List<TimeCapsuleLozengeFragment> doInBackground(TimeCapsuleLozengeFragment... lozenges) {
			long start = System.currentTimeMillis();
			try {
				// Runs on a worker thread. getLoadedInstance may block on loadData, and the same
				// instance goes to every attached lozenge.
				ActivityData data = ActivityDataSingleton.getLoadedInstance();
				for (TimeCapsuleLozengeFragment lozenge : lozenges) {
					if (lozenge.isAdded()) {
						lozenge.setActivityData(data);
					}
				}
			} catch (Exception e) {
				logger.e("TimeCapsuleFragment$TimeCapsuleTask.doInBackground Error loading data.", e);
				return null;
			}
			try {
				// The time is stored as a decimal string. justLoaded turns false only after the
				// write succeeds, so a failed write keeps the next refresh doing a full reload.
				batteryAppDb.getKeyValueDao().setValue("ACTIVITY_DATA_LAST_CALC_TIME", "" + System.currentTimeMillis());
                justLoaded  = false;
			} catch (Exception e) {
				logger.e("TimeCapsuleFragment$TimeCapsuleTask.doInBackground Error updating last check time.", e);
			}
			logger.d("TimeCapsuleFragment$TimeCapsuleTask.doInBackground took %d milliseconds", System.currentTimeMillis() - start);
			return Arrays.asList(lozenges);
		}
	}
}
