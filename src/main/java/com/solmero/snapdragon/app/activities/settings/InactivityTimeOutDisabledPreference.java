/*
 * A dialog preference that stands in for the inactivity shutdown list when the system lock screen
 * is disabled. Its dialog gives a fixed title and message with no cancel button, and it stores no
 * value.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

public class InactivityTimeOutDisabledPreference extends DialogPreference {

    /**
     * Constructor for the preference
     */
    public InactivityTimeOutDisabledPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Not persistent, so confirming the dialog writes nothing to shared preferences.
        setPersistent(false);
        setDialogLayoutResource(R.layout.inactivity_shutdown_disabled_pref);
        setLayoutResource(R.layout.list_preference_layout);
    }

    @Override
    public void onBindDialogView(View view) {
        // The dialog layout must contain dlg_message. Its text comes from the preference's dialog
        // message.
        TextView tv = (TextView) view.findViewById(R.id.dlg_message);
        tv.setText(getDialogMessage());
        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(getContext().getString(R.string.setting_inactivity_shutdown_no_screen_lock));
        // Clears the negative button the builder was given, which leaves a single-button notice.
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
}
