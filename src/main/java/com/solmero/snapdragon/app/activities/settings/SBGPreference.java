/*
 * Plain preference row with its own layout that, on each bind, forces the title and summary views
 * visible whenever the preference has text for them. Views without text keep whatever visibility
 * the layout and base binding gave them.
 */
package com.solmero.snapdragon.app.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

public class SBGPreference extends Preference {

    public SBGPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_layout);
    }

    public SBGPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_layout);
    }

    public SBGPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summaryView = (TextView) view
                .findViewById(android.R.id.summary);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);

        // Either lookup returns null if the layout lacks the standard id, hence the null checks.
        if (getSummary() != null && summaryView != null) {
            summaryView.setVisibility(View.VISIBLE);
        }
        if (getTitle() != null && titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

}
