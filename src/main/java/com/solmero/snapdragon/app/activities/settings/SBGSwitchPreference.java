/*
 * Switch preference with its own row layout and a custom attribute that can hide the switch while
 * keeping the row. Each bind finds the row's switchWidget and clears any old checked-change
 * listener, so setting the current state does not fire a change. For a Switch it then applies the
 * on/off texts and installs a listener that asks the change listener before committing.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solmero.snapdragon.app.R;

public class SBGSwitchPreference extends SwitchPreference {
    private final String DNS_SBG = "http://sbg.com";
    /**
     * Read from the showcheckbox attribute in the custom namespace; it defaults to true when the
     * attribute is absent.
     */
    private boolean showSwitch = true;

    public SBGSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.switch_preference_layout);
        showSwitch = attrs.getAttributeBooleanValue(DNS_SBG, "showcheckbox", true);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View switchWidget = view.findViewById(R.id.switchWidget);

        if (!showSwitch) {
            switchWidget.setVisibility(View.GONE);
        }

        // Removing the listener first keeps the setChecked call below from firing a listener left
        // on a recycled widget.
        if (switchWidget != null && switchWidget instanceof Checkable) {
            if (switchWidget instanceof CompoundButton) {
                ((CompoundButton) switchWidget).setOnCheckedChangeListener(null);
            }
            ((Checkable) switchWidget).setChecked(isChecked());

            // in case it is a Switch
            if (switchWidget instanceof Switch) {
                final Switch switchView = (Switch) switchWidget;
                switchView.setTextOn(getSwitchTextOn());
                switchView.setTextOff(getSwitchTextOff());

                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // A refused change flips the widget back to its previous state; an
                        // accepted one is stored in the preference.
                        if (!callChangeListener(isChecked)) {
                            buttonView.setChecked(!isChecked);
                        } else {
                            setChecked(isChecked);
                        }
                    }
                });
            }
        }
    }
}
