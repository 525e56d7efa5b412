/*
 * Integer preference shown as a SeekBar row with a label that formats the current value through
 * the percentage_level string. The SeekBar is created once in init from the same attributes and is
 * moved into the row's llSeekBarContainer each time the row is bound. Progress is offset by the
 * minimum, so progress 0 means the value kSeekBarMinValue. setPreferenceValue is the single path
 * that clamps, snaps to the interval, stores currentValue, persists it and refreshes the label,
 * and both slider callbacks use it. currentValue is loaded in onSetInitialValue and pushed back to
 * the slider in updateStatusValues.
 */
package com.solmero.snapdragon.app.activities.settings;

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
    private static final String kAndroidDNS = "http://schemas.android.com/apk/res/android";
    private static final Logger logger = LoggerFactory.getLogger();
    /**
     * Used when the XML gives no default value.
     */
    private static final int kDefaultValue = 20;
    // General
    private Context context;
    private SeekBar seekbar;
    /**
     * Label from the most recently bound row; while it is null, value changes are persisted
     * without updating any text.
     */
    private TextView txtStatus;
    // - Max value
    private int kSeekBarMaxValue = 100;
    // - Min value
    private int kSeekBarMinValue = 1;
    // - Interval
    private int interval = 1;
    // - Current value
    private int currentValue;

    // Constructor
    public SBGPreferenceSeekBar(Context context) {
        super(context);
    }

    public SBGPreferenceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public SBGPreferenceSeekBar(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Called from the constructors that receive an AttributeSet.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        // Read max value from resources
        kSeekBarMaxValue = attrs.getAttributeIntValue(kAndroidDNS, "max",
                kSeekBarMaxValue);

        // Create SeekBar
        seekbar = new SeekBar(context, attrs);
        // Max is read before this line, so the slider spans max minus min steps: with the defaults
        // 100 and 1, progress runs 0..99 for values 1..100.
        seekbar.setMax(kSeekBarMaxValue - kSeekBarMinValue);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Notifies the change listener only when the user lets go; the value is already saved
            // by then and the listener's return value is not used.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Get the value of the seekbar
                int value = seekBar.getProgress() + kSeekBarMinValue;
                //Set the value received from the seekbar
                setPreferenceValue(value);
                //Call the specific Listener.
                callChangeListener(value);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Dont need to specify anything on start.
            }


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Fires on every progress change, including setProgress calls from code, so the
                // value is persisted continuously while dragging and once more when tracking
                // stops.
                int value = seekBar.getProgress() + kSeekBarMinValue;
                setPreferenceValue(value);
            }
        });
    }

    /**
     * Clamps to the range from min to max, rounds to the nearest multiple of interval when
     * interval is not 1, then saves and shows the result.
     */
    private void setPreferenceValue(int value) {
        //Set the max limit to value
        if (value > kSeekBarMaxValue) {
            value = kSeekBarMaxValue;
        }

        //Set the min limit to value
        if (value < kSeekBarMinValue) {
            value = kSeekBarMinValue;
        }
        // With interval 5, a value of 22 gives 4.4, which rounds to 4 and is stored as 20; a value
        // of 23 gives 4.6, which rounds to 5 and is stored as 25.
        if (interval != 1 && value % interval != 0) {
            value = Math.round(((float) value) / interval) * interval;
        }

        currentValue = value;
        //Save the value in the preference.
        persistInt(value);
        //Set the text in the status text view.
        if (txtStatus != null) {
            txtStatus.setText(context.getString(R.string.percentage_level,
                    currentValue));
        }


    }

    public void enableSeekbar(boolean isEnabled) {
        seekbar.setEnabled(isEnabled);
    }

    /**
     * Caps only the upper bound before moving the slider and persisting. If the progress actually
     * changes, onProgressChanged also runs setPreferenceValue, which updates currentValue and the
     * label.
     */
    public void setSeekbarValue(int value) {
        if (value >= kSeekBarMaxValue)
            value = kSeekBarMaxValue;

        seekbar.setProgress(value - kSeekBarMinValue);
        persistInt(value);

    }

    /**
     * Returns the last value that went through setPreferenceValue or onSetInitialValue, not the
     * slider's raw progress.
     */
    public int getSeekbarValue() {
        return currentValue;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) li.inflate(
                R.layout.seekbar_preference_layout, parent,
                false);
        return layout;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        LinearLayout parent = null;
        try {
            parent = (LinearLayout) seekbar.getParent();
            // A bound row may be a fresh or a recycled view, so the single SeekBar is detached
            // from its old container and moved into this row's container, but only when it is not
            // already there.
            LinearLayout bar = (LinearLayout) view.findViewById(R.id.llSeekBarContainer);
            if (bar != parent) {
                if (parent != null) {
                    parent.removeView(seekbar);
                }
                bar.removeAllViews();
                bar.addView(seekbar, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }


        } catch (Exception ex) {
            // Any failure here, such as a missing container, is logged, and binding still goes on
            // to update the label.
            logger.e("SBGPreferenceSeekBar: Error binding view: " + ex.getMessage());
        }

        //Call the update.
        this.updateStatusValues(view);

    }

    /**
     * Expects the bound view to be the LinearLayout root inflated in onCreateView. Keeps its label
     * as txtStatus so later slider moves update it, then writes currentValue to both the label and
     * the slider.
     */
    private void updateStatusValues(View view) {
        try {
            //Get the layout to get the text view to update the preference value.
            LinearLayout llContainer = (LinearLayout) view;
            TextView txtcurrentvalue =
                    (TextView) llContainer.findViewById(R.id.txtcurrentvalue);
            txtStatus = txtcurrentvalue;
            //Update the current value.
            txtcurrentvalue.setText(context.getString(R.string.percentage_level,
                    currentValue));
            //Set the progress to the seekbar.
            seekbar.setProgress(currentValue - kSeekBarMinValue);
        } catch (Exception ex) {
            logger.e("SBGPreferenceSeekBar: Error updating seek bar preference - " + ex.getMessage());
        }

    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, falling back to kDefaultValue.
        return a.getInt(index, kDefaultValue);
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring reads the saved int, with the field's current value as the fallback.
            currentValue = getPersistedInt(currentValue);
        } else {
            // Otherwise the supplied default is saved; a default of a type other than Integer is
            // logged and 0 is stored instead.
            int temp = 0;
            try {
                temp = (Integer) defaultValue;
            } catch (Exception ex) {
                logger.e("SBGPreferenceSeekBar: Invalid default value - " +
                        defaultValue.toString() + " error: " + ex.getMessage());
            }
            persistInt(temp);
            currentValue = temp;
        }
    }
}
