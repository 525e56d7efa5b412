/*
 * Shows an alert dialog with a single-choice list of the refresh modes MANAGE, ALLOW and BLOCK,
 * each row showing a title, a summary and a radio button. newInstance stores the title and the
 * initial mode name as arguments, and onCreate turns that name into a row index in clickedPos. Row
 * taps update clickedPos and redraw the list so only that row is checked. OK hands the mode at
 * clickedPos to the hosting ControlsActivity, Cancel only dismisses, and the static
 * appControlOptions list supplies the row count, the row text and the index-to-mode mapping.
 */
package com.solmero.snapdragon.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.snapdragon.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment Subclass to display Refresh Options to User
 *
 */
public class AppControlDialogFragment extends DialogFragment {
    /**
     * Row index into appControlOptions of the current choice, or -1 when the initial mode has no
     * matching row.
     */
    private int clickedPos;

    public static AppControlDialogFragment newInstance(String title, BatteryAppConstants.AppRefreshMode initialMode) {
        AppControlDialogFragment frag = new AppControlDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        // Stored by enum name so findIndexOfValue can match it back with name(); a null
        // initialMode throws NullPointerException here.
        args.putString("initial_mode", initialMode.name());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog, so the first drawing of the rows already shows the
        // initial selection.
        clickedPos = findIndexOfValue(getArguments().getString("initial_mode"));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        final OptionRowAdapter adapter = new OptionRowAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                    final long ignored) {

                clickedPos = position;
                // Rebinding the visible rows makes getView uncheck the old radio and check the new
                // one.
                adapter.notifyDataSetChanged();
            }
        });

        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title")).setView(listView)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    // Casts the host to ControlsActivity, so pressing OK while the dialog is shown
                    // from any other activity throws ClassCastException.
                    @Override
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        ((ControlsActivity) getActivity()).doAppControlOptionSelected(getSelectedOption());
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
    }

    private BatteryAppConstants.AppRefreshMode getSelectedOption() {
        // With clickedPos at -1 and no row tapped, get throws IndexOutOfBoundsException.
        return appControlOptions.get(clickedPos).mode;
    }

    private static int findIndexOfValue(final String mode) {
        // Scans from the last option down; the modes are distinct, so the direction does not
        // change the result, e.g. ALLOW gives 1.
        for (int i = appControlOptions.size() - 1; i >= 0; --i) {
            if (appControlOptions.get(i).mode.name().equals(mode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Built with no items of its own; getCount and getView are overridden so the rows come from
     * appControlOptions.
     */
    private final class OptionRowAdapter extends ArrayAdapter {
        /**
         * Initialised when the adapter is created inside onCreateDialog, while getActivity()
         * returns the host.
         */
        private LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        OptionRowAdapter() {
            super(getActivity(), R.layout.dlg_app_control);
        }

        @Override
        public int getCount() {
            return appControlOptions.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final AppControlOption option = appControlOptions.get(position);

            ViewHolder holder;

            // View holder pattern: a new row is inflated and its child views are cached in its
            // tag, and a recycled row reuses them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.dlg_app_control, null);
                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.summary = (TextView) convertView.findViewById(R.id.summary);
                holder.radio = (RadioButton) convertView.findViewById(R.id.radio);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // set clicked state
            if (clickedPos == position) {
                // Both branches set the state because a recycled row keeps the checked state of
                // the row it showed before.
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }

            // title and summary hold string resource ids, which are resolved here.
            holder.title.setText(getString(option.title));
            holder.summary.setText(getString(option.summary));

            return convertView;
        }

        private final class ViewHolder {
            TextView title;
            TextView summary;
            CompoundButton radio;
        }
    }

    private static final class AppControlOption {
        int title;
        int summary;
        BatteryAppConstants.AppRefreshMode mode;

        private AppControlOption(final int title, final int summary, final BatteryAppConstants.AppRefreshMode mode) {
            this.title = title;
            this.summary = summary;
            this.mode = mode;
        }
    }

    /**
     * Anonymous ArrayList subclass filled in an instance initializer; insertion order fixes the
     * indices MANAGE 0, ALLOW 1 and BLOCK 2, which clickedPos and findIndexOfValue depend on.
     */
    private static final List<AppControlOption> appControlOptions = new ArrayList<AppControlOption>() {
        {
            add(new AppControlOption(R.string.app_control_option_manage_txt,
                    R.string.app_control_option_manage_desc, BatteryAppConstants.AppRefreshMode.MANAGE));
            add(new AppControlOption(R.string.app_control_option_user_allow_txt,
                    R.string.app_control_option_user_allow_desc, BatteryAppConstants.AppRefreshMode.ALLOW));
            add(new AppControlOption(R.string.app_control_option_user_block_txt,
                    R.string.app_control_option_user_block_desc, BatteryAppConstants.AppRefreshMode.BLOCK));
        }
    };
}
