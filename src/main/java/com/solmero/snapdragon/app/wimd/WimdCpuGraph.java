/*
 * Shows one bar per CPU core, with each bar's height following that core's frequency relative to
 * the highest maximum frequency among the cores. The constructor inflates the core-state layout
 * and adds one bar image for each core that CPUState counted through CpuUsageReader.
 * updateCPUCores refreshes CPUState, scales each bar and hides the whole view when no core reports
 * frequencies. startUpdate schedules a self-reposting task on a Handler every interval ms until
 * removeCallbacks removes it.
 */
package com.solmero.snapdragon.app.wimd;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.solmero.consia.featurecapture.cpu.CpuCore;
import com.solmero.consia.featurecapture.cpu.CpuCoreInfo;
import com.solmero.consia.featurecapture.cpu.CpuUsageReader;
import com.solmero.consia.featurecapture.cpu.FrequencyState;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

import java.util.List;

public class WimdCpuGraph extends LinearLayout {

	private Logger logger = LoggerFactory.getLogger();
	private View cpuStateView;
	private CPUState cpuStateCon;

	private Handler coreUpdaterHandler;

	private LinearLayout coreContainers;

	private ImageView[] cpuCores;

	private int coreCount;

	/**
	 * Starts at -1 so the first update always sets it from a bar's bottom; it is then used as the
	 * pivot y for every bar's vertical scale.
	 */
	private int pivotPoint = -1;
	/**
	 * Repeat period in milliseconds; the default 500 applies until startUpdate replaces it.
	 */
	private int interval = 500;

	public WimdCpuGraph(Context context, ViewGroup root) {
		super(context);
		coreUpdaterHandler = new Handler();
		cpuStateView = LayoutInflater.from(getContext()).inflate(R.layout.view_cpu_state, root, false);
		coreContainers = (LinearLayout) cpuStateView.findViewById(R.id.core_state_containers);
		cpuStateCon = new CPUState();

		if (cpuCores == null)
			cpuCores = new ImageView[cpuStateCon.cpuCount];

		this.coreCount = cpuStateCon.cpuCount;

		// Horizontal padding of 5dp, shared out among the core bars
		int dpWidth = 5;

		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int pixWidth = (int) (dpWidth * scale + 0.5f) / coreCount; // Convert to pixels

		// The padding on each side is 5 dp in pixels, rounded and then integer-divided by the core
		// count; at density 2.0 with 4 cores, (int) 10.5 = 10 and 10 / 4 = 2 px.
		for (int i = 0; i < this.coreCount; i++) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.WRAP_CONTENT,
			    LinearLayout.LayoutParams.MATCH_PARENT);
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(R.drawable.frequency_bar_9patch);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(pixWidth, 0, pixWidth, 0);
			coreContainers.addView(imageView);

			cpuCores[i] = imageView;
		}

		addView(cpuStateView);
	}

	/**
	 * Updates the CPU core indicator bars
	 */
	public void updateCPUCores() {
		boolean cpuReadSuccess = cpuStateCon.refresh();

		if (cpuReadSuccess) {
			setVisibility(View.VISIBLE);
			for (int i = 0; i < this.coreCount; i++) {
				// The float cast avoids integer division, and the result is mapped into 0.05 to 1.
				// For example, 1.2 GHz of a 2.4 GHz maximum gives 0.5 * 0.95 + 0.05 = 0.525, and
				// an idle 0 still leaves a 0.05 bar.
				float scaleHeight = (float) cpuStateCon.cpuFreqs[i] /
						cpuStateCon.maxCPUFreq;
				scaleHeight = scaleHeight * .95f + .05f;
				cpuCores[i].setScaleY(scaleHeight);
				if (pivotPoint < cpuCores[i].getHeight()) {
					pivotPoint = cpuCores[i].getBottom();
				}
				cpuCores[i].setPivotY(pivotPoint);
			}

			coreContainers.requestLayout();
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Each run reposts itself after updating, so updates repeat until removeCallbacks. startUpdate
	 * clears any pending run first, so only one chain is active.
	 */
	private Runnable cpuStateUpdaterTask = new Runnable() {
		@Override
		public void run() {
			updateCPUCores();
			coreUpdaterHandler.postDelayed(this, interval);
		}
	};

	public void removeCallbacks() {
		coreUpdaterHandler.removeCallbacks(cpuStateUpdaterTask);
	}

	/**
	 * Starts the CPU updater.
	 */
	public void startUpdate(int startDelay, int interval) {
		this.interval = interval;
		coreUpdaterHandler.removeCallbacks(cpuStateUpdaterTask);
		coreUpdaterHandler.postDelayed(cpuStateUpdaterTask, startDelay);
	}

	private class CPUState {
		private CpuUsageReader cpuUsageReader;
		int cpuCount;
		int[] cpuFreqs;
		int maxCPUFreq = -1;

		CPUState() {
			cpuUsageReader = CpuUsageReader.buildAndroid();
			List<CpuCore> cores = cpuUsageReader.readCpuInfo().getCpuCores();

			cpuCount = cores.size();

			for (CpuCore core : cores) {
				Optional<CpuCoreInfo> myInfoOpt = core.getCpuInfo();

				if (myInfoOpt.isPresent()) {
					CpuCoreInfo myInfo = myInfoOpt.get();
					// Cores without info are skipped; if none have it, maxCPUFreq stays -1.
					if (maxCPUFreq < myInfo.getMaxFrequency()) {
						maxCPUFreq = myInfo.getMaxFrequency();
					}
				}
			}
		}

		/**
		 * Returns true when at least one core reported frequencies; with 4 cores and 1 missing,
		 * count is 1, which is not 4, so the result is true. Any exception, including an empty
		 * state list at get(0), is logged and returns false.
		 */
		public boolean refresh() {
			boolean returnBoolean = false;
			try {
				List<CpuCore> cores = cpuUsageReader.readCpuInfo().getCpuCores();

				cpuFreqs = new int[cpuCount];
				int count = 0;

				for (int i = 0; i < cores.size(); i++) {
					Optional<ImmutableList<FrequencyState>> frequencies =
							cores.get(i).getCurrentCpuCoreFrequencies();

					if (frequencies.isPresent()) {
						ImmutableList<FrequencyState> states = frequencies.get();

						// Guava's greatestOf with k = 1 returns the single state ranked highest by
						// byTimeAtFrequency, and that state's frequency stands for the core.
						final List<FrequencyState> greatestFrequencyStateList = FrequencyState.byTimeAtFrequency
								.greatestOf(states, 1);
						FrequencyState greatestFrequencyState = greatestFrequencyStateList.get(0);

						cpuFreqs[i] = greatestFrequencyState.getCpuFrequencyHertz();
					} else {
						cpuFreqs[i] = 0;
						count++;
					}
				}

				returnBoolean = (count != cores.size());
			} catch (Exception e) {
				logger.e("WimdCpuGraph$CPUState.refresh()", e);
				return false;
			}
			return returnBoolean;
		}
	}
}
