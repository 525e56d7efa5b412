/*
 * List preference whose dialog shows each entry as a row with a radio button and an optional
 * per-entry summary line, and which commits as soon as a row is tapped. Summaries come from the
 * first attribute of the SBGListPreference styleable or from setEntriesSummaries.
 * onPrepareDialogBuilder checks them against the entries and builds a ListView backed by
 * EntryRowAdapter. clickedEntry is shared state: it starts at the index of the stored value, the
 * adapter reads it to decide which radio is checked, a tap overwrites it, and onDialogClosed turns
 * it back into an entry value.
 */
package com.solmero.snapdragon.app.activities.settings;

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

    /**
     * One summary per entry, index-aligned with getEntries(); a null slot hides that row's summary
     * line.
     */
    private CharSequence[] entriesSummaries;
    private LayoutInflater layoutInflater;
    /**
     * Index of the selected row; findIndexOfValue gives -1 when the stored value matches no entry
     * value, and then no radio is checked and closing commits nothing.
     */
    private int clickedEntry;

    public SBGListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.SBGListPreference);

        // Index 0 is the first attribute of the styleable array. If that attribute is absent the
        // array is null, and onPrepareDialogBuilder later replaces it with all-null summaries.
        this.entriesSummaries = attributes
                .getTextArray(0);
        attributes.recycle();
        setLayoutResource(R.layout.list_preference_layout);
    }

    public void setEntriesSummaries(CharSequence[] entriesSummaries) {
        this.entriesSummaries = entriesSummaries;
    }

    public void setEntriesSummaries(int entriesSummariesResId) {
        setEntriesSummaries(getContext().getResources().getTextArray(
                entriesSummariesResId));
    }

    public CharSequence[] getEntriesSummaries() {
        return entriesSummaries;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                    "SBGListPreference requires an entries and an entryValues array.");
        }

        // Summaries must match entries one-for-one, for example three entries need exactly three
        // summaries, because getView indexes both arrays with the same position.
        if (entriesSummaries != null) {
            if (entriesSummaries.length != getEntries().length) {
                throw new IllegalStateException(
                        "SBGListPreference entries_summaries must be the same length as entries.");
            }
        } else {
            // Without summaries, an all-null array of the same length makes every row hide its
            // summary view.
            entriesSummaries = new CharSequence[getEntries().length];
            Arrays.fill(entriesSummaries, null);
        }

        clickedEntry = findIndexOfValue(getValue());

        ListView listView = new ListView(getContext());
        final EntryRowAdapter adapter = new EntryRowAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Update the current dialog.
                Dialog dialog = getDialog();

                // Store this selected entry.
                clickedEntry = position;

                // Notify the adapter of the changes.
                adapter.notifyDataSetChanged();

                // If we have a dialog, call onClick() as well.
                if (dialog != null) {
                    // Calling the base onClick with the positive button records a positive result,
                    // so the dismissal below leads to onDialogClosed(true), which saves the tapped
                    // row.
                    SBGListPreference.super.onClick(dialog,
                            DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });

        builder.setView(listView);
        // With no positive button, tapping a row is the only way to choose.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // For example, with entry values {a, b, c} and the second row tapped, clickedEntry is 1
        // and "b" is offered to the change listener; if the listener refuses, the stored value
        // stays unchanged.
        if (positiveResult && clickedEntry >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[clickedEntry].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Adapter that ignores ArrayAdapter's own item list and reads entries, summaries and
     * clickedEntry from the enclosing preference on every call.
     */
    private final class EntryRowAdapter extends ArrayAdapter<Object> {
        EntryRowAdapter(Context context) {
            super(context, R.layout.sbg_list_preference);
        }

        @Override
        public int getCount() {
            return getEntries().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CharSequence entry = getEntries()[position];
            CharSequence entrySummary = entriesSummaries[position];
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.sbg_list_preference, null);
                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.summary = (TextView) convertView
                        .findViewById(R.id.summary);
                // Summary visibility is set only when a row view is first inflated; a recycled
                // view keeps the visibility it got then.
                if (entrySummary == null) {
                    holder.summary.setVisibility(View.GONE);
                }

                holder.radio = (RadioButton) convertView.findViewById(R.id.radio);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recomputed on every getView call, so notifyDataSetChanged after a tap moves the
            // check mark to the new row.
            if (clickedEntry == position) {
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }

            holder.title.setText(entry);
            if (entrySummary != null) {
                holder.summary.setText(entrySummary);
            }
            return convertView;
        }

        private final class ViewHolder {
            TextView title;
            TextView summary;
            CompoundButton radio;
        }
    }
}
