/*
 * Custom switch preference that lets a layout attribute hide its switch and keeps the switch
 * widget in step with the stored checked state. The constructor reads the attribute once.
 * onBindView then clears any old listener, pushes isChecked() into the widget and installs a
 * listener. That listener asks the preference's change listener for approval before calling
 * setChecked, and flips the widget back if the change is rejected.
 */
package com.solmero.snapdragon.app.ui.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solmero.snapdragon.app.R;

/**
 * This class implements custom switch preference interaction.
 */
public class SBGSwitchPreference extends SwitchPreference {

    /**
     * XML namespace under which the "showcheckbox" attribute is looked up in the preference's
     * declaration.
     */
    private final String DNS_SBG = "http://sbg.com";
    private boolean showSwitch = true;

    public SBGSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.switch_preference_layout);

        // A missing attribute defaults to true, so the switch is shown unless the XML sets
        // showcheckbox to false.
        showSwitch = attrs.getAttributeBooleanValue(DNS_SBG, "showcheckbox", true);

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View checkableView = view.findViewById(R.id.switchWidget);
        if (!showSwitch) {
            checkableView.setVisibility(View.GONE);
        }

        if (checkableView != null && checkableView instanceof Checkable) {

            // The listener is cleared first so that syncing the widget to the stored value does
            // not run a listener left from an earlier binding of this view and report a change the
            // user never made.
            if (checkableView instanceof CompoundButton) {
                ((CompoundButton) checkableView).setOnCheckedChangeListener(null);
            }
            ((Checkable) checkableView).setChecked(isChecked());

            if (checkableView instanceof Switch) {
                final Switch checkableSwitch = (Switch) checkableView;
                checkableSwitch.setTextOn(getSwitchTextOn());
                checkableSwitch.setTextOff(getSwitchTextOff());

                checkableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        // callChangeListener returns false when the change listener vetoes the new
                        // value, so the widget is flipped back to its previous state and nothing
                        // is stored.
                        if (!callChangeListener(checked)) {
                            buttonView.setChecked(!checked);
                            return;
                        }
                        // Persists the accepted value through SwitchPreference, which updates
                        // isChecked() for later bindings.
                        SBGSwitchPreference.this.setChecked(checked);
                    }
                });
            }

        }
    }


}
