/*
 * Dialog that lets the user pick one of three refresh modes (manage, allow, block) for a single
 * app and reports the choice on OK. onCreate builds the title and turns the app's current mode
 * into a row index kept in clickedPos. onCreateDialog shows a ListView whose adapter checks only
 * the row at clickedPos. Row clicks move clickedPos and redraw. OK maps clickedPos back to a mode
 * through the static option list and passes it with the entity to the listener; Cancel only
 * dismisses.
 */
package com.solmero.snapdragon.app.fragments.apps;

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

import com.solmero.consia.battery.app.common.BatteryAppConstants.AppRefreshMode;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.snapdragon.app.R;

import java.util.ArrayList;
import java.util.List;

class AppControlDialogFragment extends DialogFragment {
    private final AppRefreshStateEntity arState;
    private final AppControlOptionListener appControlOptionListener;
    private String title;
    private int clickedPos;

    private AppControlDialogFragment(AppRefreshStateEntity arState, AppControlOptionListener appControlOptionListener) {
        this.appControlOptionListener = appControlOptionListener;
        this.arState = arState;
    }

    /**
     * The only way to build the dialog, since the constructor is private. The entity and listener
     * are held in final fields, not in a Bundle.
     */
    public static AppControlDialogFragment newInstance(AppRefreshStateEntity arState, AppControlOptionListener appControlOptionListener) {
        return new AppControlDialogFragment(arState, appControlOptionListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title is the app's name, a space, then the localized suffix.
        title = arState.getName() + " " + getString(R.string.app_control_dlg_title);
        final AppRefreshMode mode = AppRefreshMode.parseString(arState.getMode());
        // Preselects the row whose mode has the same enum name. -1 means the mode is not among the
        // options, so no row starts checked.
        clickedPos = findIndexOfValue(mode.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ListView listView = new ListView(getActivity());
        final OptionRowAdapter adapter = new OptionRowAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Radio buttons are not linked to each other. Storing the position and calling
                // notifyDataSetChanged re-runs getView, which moves the check mark to the new row.
                clickedPos = position;
                adapter.notifyDataSetChanged();
            }
        });

        return buildAppControlDialog(listView);
    }

    private AlertDialog buildAppControlDialog(final ListView listView) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(listView)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener, OK just closes the dialog.
                        if (appControlOptionListener != null) {
                            appControlOptionListener.onAppControlOptionSelected(getSelectedOption(), arState);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
    }

    private AppRefreshMode getSelectedOption() {
        // Position in the static list, so 0 gives MANAGE, 1 gives ALLOW and 2 gives BLOCK.
        return appControlOptions.get(this.clickedPos).mode;
    }

    private static int findIndexOfValue(String value) {
        // Scans from the end; the three modes are distinct, so the direction does not change the
        // result. For example, "ALLOW" returns 1.
        for (int i = appControlOptions.size() - 1; i >= 0; i--) {
            if (appControlOptions.get(i).mode.name().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row count and row data come straight from appControlOptions, not from ArrayAdapter's own
     * storage.
     */
    private final class OptionRowAdapter extends ArrayAdapter {
        private LayoutInflater layoutInflater  = LayoutInflater.from(getActivity());

        OptionRowAdapter() {
            super(getActivity(), R.layout.dlg_app_control);
        }

        @Override
        public int getCount() {
            return appControlOptions.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AppControlOption option = appControlOptions.get(position);
            View optionRow = getOptionView(position, convertView);
            final ViewHolder holder = (ViewHolder)optionRow.getTag();

            // Set on every bind because a recycled row keeps the checked state of the row it last
            // showed.
            if (clickedPos == position) {
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }

            holder.title.setText(getString(option.title));
            holder.summary.setText(getString(option.summary));
            return optionRow;
        }

        private View getOptionView(int position, View convertView) {
            View view = convertView;

            // A new row is inflated and its views cached in a ViewHolder tag only when there is no
            // recycled view. A recycled view already carries its holder.
            if(view == null) {
                final ViewHolder holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.dlg_app_control, null);
                holder.title = (TextView) view.findViewById(R.id.text);
                holder.summary = (TextView) view.findViewById(R.id.summary);
                holder.radio = (RadioButton) view.findViewById(R.id.radio);

                view.setTag(holder);
            }

            return view;
        }

        private final class ViewHolder {
            TextView title;
            TextView summary;
            CompoundButton radio;
        }
    }

    /**
     * Built by an instance initializer of an anonymous ArrayList subclass; the order of adds fixes
     * the row positions. The serialVersionUID is there because ArrayList is Serializable.
     */
    private final static List<AppControlOption> appControlOptions = new ArrayList<AppControlOption>(){
        private static final long serialVersionUID = 1L;
        {
            add(new AppControlOption(R.string.app_control_option_manage_txt, R.string.app_control_option_manage_desc,
                    AppRefreshMode.MANAGE));
            add(new AppControlOption(R.string.app_control_option_user_allow_txt, R.string.app_control_option_user_allow_desc,
                    AppRefreshMode.ALLOW));
            add(new AppControlOption(R.string.app_control_option_user_block_txt, R.string.app_control_option_user_block_desc,
                    AppRefreshMode.BLOCK));
        }
    };

    /**
     * title and summary are string resource ids, resolved with getString when a row is bound.
     */
    private final static class AppControlOption {
        int title;
        int summary;
        AppRefreshMode mode;

        private AppControlOption(int title, int summary, AppRefreshMode mode) {
            this.title = title;
            this.summary = summary;
            this.mode = mode;
        }
    }
}
