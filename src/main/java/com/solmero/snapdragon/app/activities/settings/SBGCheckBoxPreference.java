/*
 * Checkbox preference that uses its own row layout, lets title and summary text wrap over several
 * lines, and drives the CheckBox found in that row. Each bind syncs the row's checkbox to the
 * stored state. It also gives the checkbox a click handler that asks the change listener before
 * committing. setCheckboxChecked can later change that same widget from outside without notifying
 * any listener.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

public class SBGCheckBoxPreference extends CheckBoxPreference {
    /**
     * Checkbox from the most recent bind; it stays null until onBindView runs, so
     * setCheckboxChecked does nothing before the row is first shown.
     */
    private View switchWidget = null;

    public SBGCheckBoxPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.checkbox_preference_layout);

    }

    public SBGCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.checkbox_preference_layout);
    }

    public SBGCheckBoxPreference(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.checkbox_preference_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        multiLineTextView(view);


        // The cast below assumes the layout's switchWidget view is a CheckBox.
        switchWidget = view.findViewById(R.id.switchWidget);

        CheckBox checkBoxWidget = (CheckBox) switchWidget;
        checkBoxWidget.setChecked(isChecked());
        checkBoxWidget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) switchWidget;
                boolean newState = checkBox.isChecked();
                // By the time the click arrives the CheckBox has already toggled, so newState is
                // the requested value. A refused change stores its opposite, which is the previous
                // state. An accepted one is written to both the widget and the preference.
                if (!callChangeListener(checkBox.isChecked())) {
                    setChecked(!newState);
                } else {
                    checkBox.setChecked(newState);
                    setChecked(newState);
                }
            }
        });

    }

    public void setCheckboxChecked(boolean isChecked) {
        if (switchWidget != null) {
            CheckBox checkBoxWidget = (CheckBox) switchWidget;
            checkBoxWidget.setChecked(isChecked);
        }
    }

    /**
     * Walks the view tree depth-first and makes every TextView wrap with no ellipsis, so long
     * titles and summaries show in full; leaf views that are not TextViews are left as they are.
     */
    protected void multiLineTextView(View view) {

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                multiLineTextView(childView);
            }
        }
    }
}
