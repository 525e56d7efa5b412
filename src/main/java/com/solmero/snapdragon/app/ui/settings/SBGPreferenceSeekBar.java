/*
 * A preference that shows a percentage seek bar, built once from the layout attributes and moved
 * into each bound row view. Progress maps to value = progress + minimum, clamped to the maximum
 * taken from the android max attribute, and is shown with a percent sign. Dragging only updates
 * the label. Releasing asks the change listener, then either persists the new value or snaps the
 * bar back to currentValue. currentValue is loaded from storage or from the default in
 * onSetInitialValue and pushed into the label and bar on every bind.
 */
package com.solmero.snapdragon.app.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

public class SBGPreferenceSeekBar extends Preference {
	private static final Logger logger = LoggerFactory.getLogger();
	private SeekBar seekbar;
	private int currentValue;
	private TextView txtStatus;
	/**
	 * After init the minimum is 1 and the maximum comes from the android max attribute, with 100
	 * as the fallback; the bar's own range is set to 0..100 before they change.
	 */
	private int kSeekBarMaxValue = 100,kSeekBarMinValue=0;
	/**
	 * Step size used to round values; at 1 no rounding happens.
	 */
	private int interval =1;
	/**
	 * Namespace used to read the max attribute from the preference's android attributes.
	 */
	private static final String kAndroidDNS = "http://schemas.android.com/apk/res/android";
	/**
	 * Default used when the default-value attribute holds no integer.
	 */
	private static final int kDefaultValue = 20;

	public SBGPreferenceSeekBar(Context inContext) {
		super(inContext);
	}

	public SBGPreferenceSeekBar(Context inContext, AttributeSet inAttribSet) {
		super(inContext, inAttribSet);
		init(inContext, inAttribSet);
	}

	public SBGPreferenceSeekBar(Context inContext, AttributeSet inAttribSet,
			int inDefaultStyle) {
		super(inContext, inAttribSet, inDefaultStyle);
		init(inContext, inAttribSet);
	}

	private void init(final Context inContext, AttributeSet inAttribSet) {
		// The bar is created from the same attribute set, so android attributes given to the
		// preference also apply to it.
		seekbar = new SeekBar(inContext, inAttribSet);
		seekbar.setMax(kSeekBarMaxValue-kSeekBarMinValue);
		kSeekBarMaxValue = inAttribSet.getAttributeIntValue(kAndroidDNS, "max", 100);
		kSeekBarMinValue = 1;
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

				// With minimum 1 and maximum 100, progress 0 gives 1 and progress 100 gives 101,
				// which is clamped to 100.
				int value = seekBar.getProgress() + kSeekBarMinValue;
				if (value > kSeekBarMaxValue)
					value = kSeekBarMaxValue;
				if (value < kSeekBarMinValue)
					value = kSeekBarMinValue;
				// With an interval of 5, a value of 7 becomes round(1.4) * 5 = 5.
				if (interval != 1 && value % interval != 0)
					value = Math.round(((float) value / interval))
							* interval;
				// A vetoed value moves the bar back to the last accepted value, and nothing is
				// stored.
				if (!callChangeListener(value)) {
					seekBar.setProgress(currentValue - kSeekBarMinValue);
					return;
				}

				currentValue = value;
				// txtStatus is set in updateStatusValues, so the row must have been bound before
				// the user drags.
				txtStatus.setText(String.valueOf(currentValue)+"%");
				persistInt(value);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the label follows the drag; the value is stored when the touch ends.
				int newValue = progress + kSeekBarMinValue;
				if (newValue > kSeekBarMaxValue)
					newValue = kSeekBarMaxValue;
				if (newValue < kSeekBarMinValue)
					newValue = kSeekBarMinValue;
				if (interval != 1 && newValue % interval != 0)
					newValue = Math.round(((float) newValue / interval))
							* interval;
				txtStatus.setText(String.valueOf(newValue)+"%");
			}
		});
	}
	
	public void enableSeekbar(boolean enable){
		this.seekbar.setEnabled(enable);
	}
	
	public void setSeekbarValue(int value){
		this.seekbar.setProgress(value);
		persistInt(value);
	}
	
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (LinearLayout) mInflater.inflate(
			R.layout.seekbar_preference_layout, parent, false);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		try {
			LinearLayout parent = (LinearLayout) seekbar.getParent();
			LinearLayout llBar = (LinearLayout) view.findViewById(R.id.llSeekBarContainer);

			// A view can have only one parent, so the bar is detached from a previously bound row
			// before it is added to the new container; if it already sits there, nothing changes.
			if (llBar != parent) {
				if (parent != null)
					parent.removeView(seekbar);
				llBar.removeAllViews();
				llBar.addView(
				seekbar,
				new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			}

		} catch (Exception e) {
		    logger.e("SBGPreferenceSeekBar: Error binding view: " +e.getMessage());

		}
		updateStatusValues(view);
	}

	private void updateStatusValues(View view) {
		try {
			txtStatus = (TextView) ((LinearLayout)
			view).findViewById(R.id.txtcurrentvalue);
			txtStatus.setText(String.valueOf(currentValue) +"%");
			// Turns the value back into progress by removing the minimum, so 50 sets progress 49.
			seekbar.setProgress(currentValue - kSeekBarMinValue);
		} catch (Exception e) {
		    logger.e(
			"SBGPreferenceSeekBar: Error updating seek bar preference - "+e.getMessage()
		    );
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index,kDefaultValue);
	}

	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		int temp = 0; 
		// The stored value falls back to currentValue, which is 0 unless it was set earlier.
		if (restoreValue)
			currentValue = this.getPersistedInt(currentValue);
		else {
				try {
				// A non-integer default is logged, and 0 is persisted instead.
				temp = (Integer) defaultValue;
			} catch (Exception ex) {
				logger.e(
			"SBGPreferenceSeekBar: Invalid default value - "+defaultValue.toString()+" error: "+ex.getMessage()
				);
			}
			this.persistInt(temp);
			
			currentValue = temp;
		}
	}
}
