/*
 * A list preference whose dialog draws each entry as a row with a title, an optional summary line
 * and a radio button, and commits on the first tap instead of through an OK button. Summaries come
 * from the first attribute of the SBGListPreference styleable or from the setters, and must match
 * entries in length. A tap records clickedEntry, reports a positive click and dismisses.
 * DialogPreference then calls onDialogClosed with a positive result, and the matching entry value
 * is saved.
 */
package com.solmero.snapdragon.app.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solmero.snapdragon.app.R;

import java.util.Arrays;

public class SBGListPreference extends ListPreference {
    private LayoutInflater layoutInflater;
    private CharSequence[] entriesSummaries;
    /**
     * Row position of the current or tapped entry; -1 when the stored value matches no entry
     * value, so no radio is checked and nothing is saved on close.
     */
    private int clickedEntry;

    public SBGListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SBGListPreference);
        this.entriesSummaries = a.getTextArray(0);
        a.recycle();

        setLayoutResource(R.layout.list_preference_layout);
    }

    public void setEntriesSummaries(CharSequence[] entriesSummaries) {
        this.entriesSummaries = entriesSummaries;
    }

    public void setEntriesSummaries(int entriesSummariesResId) {
        setEntriesSummaries(getContext().getResources().getTextArray(entriesSummariesResId));
    }

    public CharSequence[] getEntriesSummaries() {
        return this.entriesSummaries;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Both arrays are needed because rows show entries while the saved value comes from
        // entryValues at the same position.
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                "SBGListPreference requires an entries and an entryValues array.");
        }
        if (entriesSummaries != null) {
            if (entriesSummaries.length != getEntries().length) {
                throw new IllegalStateException(
                    "SBGListPreference entries_summaries must be the same length as entries.");
            }
        } else {
            // Without summaries an all-null array is used, so every row hides its summary line.
            entriesSummaries = new CharSequence[getEntries().length];
            Arrays.fill(entriesSummaries, null);
        }

        final EntryRowAdapter adapter;

        clickedEntry = findIndexOfValue(getValue());

        ListView view = new ListView(getContext());
        adapter = new EntryRowAdapter(getContext());
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                Dialog dlg = getDialog();
                clickedEntry = which;
                adapter.notifyDataSetChanged();
                if (dlg != null) {
                    // Calling the DialogPreference click handler with BUTTON_POSITIVE marks the
                    // result as positive, so dismissing the dialog then saves the tapped entry.
                    SBGListPreference.super.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
                    dlg.dismiss();
                }
            }
        });

        builder.setView(view);
        // No positive button is shown because a tap on a row already commits.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && clickedEntry >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[clickedEntry].toString();
            // The change listener can veto; only an accepted value is stored, which also persists
            // it.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }


    private final class EntryRowAdapter extends ArrayAdapter<Object> {

        EntryRowAdapter(Context ctx) {
            super(ctx, R.layout.sbg_list_preference);
        }

        @Override
        public int getCount() {
            // The row count comes from entries, not from the adapter's own empty item list.
            return getEntries().length;
        }

        @Override
        public View getView(final int position, View v, ViewGroup vgroup) {
            final CharSequence entryTitle = getEntries()[position];
            final CharSequence entrySummary = entriesSummaries[position];

            ViewHolder holder;
            if (v == null) {
                holder = new ViewHolder();
                v = layoutInflater.inflate(R.layout.sbg_list_preference, null);
                holder.title = (TextView) v.findViewById(R.id.text);
                holder.summary = (TextView) v.findViewById(R.id.summary);
                // Summary visibility is decided only when a row view is first inflated.
                if (entrySummary == null) {
                    holder.summary.setVisibility(View.GONE);
                }
                holder.radio = (RadioButton) v.findViewById(R.id.radio);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The radio is set on every bind because a recycled row keeps the checked state of the
            // entry it showed before.
            if (clickedEntry == position) {
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }
            holder.title.setText(entryTitle);
            if (entrySummary != null) {
                holder.summary.setText(entrySummary);
            }

            return v;
        }


        private final class ViewHolder {
            TextView title;
            TextView summary;
            CompoundButton radio;
        }
    }

}
