/*
 * Adapts a synchronized list of app refresh entities, sorted by locale, to list rows that show the
 * name, a mode description, the app icon and a refresh globe icon. The fragment replaces the
 * contents with setApps, sometimes from a worker thread, and switches the globe column with
 * setWillShowAppRefreshState before notifying the list. Each getView reads from the database again
 * whether app refresh is enabled. That flag enables the rows and is passed, inverted, to the icon
 * loader. Row views are reused through a ViewInfoHolder tag that holds their child views.
 */
package com.solmero.snapdragon.app.fragments.apps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the list adaptor for the apps.
 */
public class AppRefreshAdapter extends ArrayAdapter<AppRefreshStateEntity> {

    private static final Logger logger = LoggerFactory.getLogger();
    // In-memory sorted list of apps.
    private final List<AppRefreshStateEntity> apps = Collections.synchronizedList(
            new ArrayList<AppRefreshStateEntity>(20));
    private final Context context;
    private final AppInfoLoader appInfoLoader;
    /**
     * Cached app-refresh-enabled state. isEnabled returns it for every row, and each getView call
     * reads it again.
     */
    private boolean itemsEnabled;
    private final BatteryAppDatabase db;
    private boolean willShowAppRefreshState;

    public AppRefreshAdapter(Context context, AppInfoLoader appInfoLoader, BatteryAppDatabase db) {
        // The base adapter's own array stays empty. It is used only to inflate list_item_app rows
        // in getItemView, while the count and items come from apps.
        super(context, R.layout.list_item_app, android.R.id.text1);
        this.context = context;
        this.appInfoLoader = appInfoLoader;
        this.db = db;
        // Set initial value.
        itemsEnabled = AppRefreshHelper.isAppRefreshEnabled(db);

    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppRefreshStateEntity getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entity's id, not its position.
        return getItem(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        return itemsEnabled;
    }


    public void setWillShowAppRefreshState(boolean willShowAppRefreshState) {
        this.willShowAppRefreshState = willShowAppRefreshState;

    }

    public void setApps(Collection<AppRefreshStateEntity> appRefreshStates) {
        // Clearing and refilling both happen under the list's lock. Null input leaves the list
        // empty, and null entries are skipped.
        synchronized (apps) {
            apps.clear();
            if (appRefreshStates != null) {
                for (final AppRefreshStateEntity entry : appRefreshStates) {
                    if (entry != null) {
                        apps.add(entry);
                    }
                }
            }
        }
        try {
            // Sorting runs after the lock is released, with a fresh comparator built from the
            // current locale.
            Collections.sort(apps, createAppDisplayNameComparator());
        } catch (Exception ex) {
            // On failure the list is shown unsorted.
            logger.e("AppRefreshAdapter: App List sort error ", ex);
        }
    }

    private Comparator<AppRefreshStateEntity> createAppDisplayNameComparator() {
        final Collator collator = Collator.getInstance(
                context.getResources().getConfiguration().locale);
        // PRIMARY strength ignores case and accents, so "apple", "Apple" and "Äpple" compare as
        // equal and the stable sort keeps them in their input order.
        collator.setStrength(Collator.PRIMARY);
        return new Comparator<AppRefreshStateEntity>() {
            @Override
            public final int compare(AppRefreshStateEntity a, AppRefreshStateEntity b) {
                return collator.compare(a.getName(), b.getName());
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppRefreshStateEntity app = getItem(position);
        // Reset internal state since we may have a stale value.
        itemsEnabled = AppRefreshHelper.isAppRefreshEnabled(db);
        convertView = getItemView(position, convertView, parent);
        ViewInfoHolder viewInfo = (ViewInfoHolder) convertView.getTag();
        viewInfo.title.setText(app.getName());
        viewInfo.icon.setTag(app.getPkg());
        // Icons are requested with the inverted enabled flag, the same value the fragment uses
        // when prefetching.
        appInfoLoader.loadAppInfo(app.getPkg(), viewInfo.icon, !itemsEnabled);
        setArIconStatus(app, viewInfo);

        if (willShowAppRefreshState) {
            viewInfo.arIcon.setVisibility(View.VISIBLE);
        } else {
            viewInfo.arIcon.setVisibility(View.GONE);
        }
        convertView.setEnabled(itemsEnabled);
        viewInfo.title.setEnabled(itemsEnabled);
        viewInfo.status.setEnabled(itemsEnabled);
        return convertView;
    }

    private void setArIconStatus(AppRefreshStateEntity app, ViewInfoHolder viewInfo) {
        // The off globe is set first so that a reused row does not keep an on globe; only ALLOW,
        // or MANAGE with the app in allow mode, switches it on.
        viewInfo.arIcon.setImageResource(R.drawable.sg_app_globe_off);
        BatteryAppConstants.AppRefreshMode mode = BatteryAppConstants.AppRefreshMode.parseString(app.getMode());
        switch (mode) {
            case BLOCK:
                viewInfo.status.setText(R.string.app_control_option_user_block_desc);
                break;
            case ALLOW:
                viewInfo.status.setText(R.string.app_control_option_user_allow_desc);
                viewInfo.arIcon.setImageResource(R.drawable.sg_app_globe_on);
                break;
            case MANAGE:
                viewInfo.status.setText(R.string.app_control_option_manage_desc);
                if (AppRefreshHelper.isAppInAllowMode(app)) {
                    viewInfo.arIcon.setImageResource(R.drawable.sg_app_globe_on);
                }
                break;
            default:
                // For other modes the status text is not set, so the view keeps the text it showed
                // before.
                logger.d("Unknown AR status " + app.getMode());
        }
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        View listView = convertView;
        if (listView == null) {
            ViewInfoHolder viewInfo = new ViewInfoHolder();
            // The base adapter inflates the row layout; its children are looked up once and cached
            // in the tag, so reused rows skip findViewById.
            listView = super.getView(position, listView, parent);
            viewInfo.title = (TextView) listView.findViewById(android.R.id.text1);
            viewInfo.status = (TextView) listView.findViewById(android.R.id.text2);
            viewInfo.icon = (ImageView) listView.findViewById(android.R.id.icon);
            viewInfo.arIcon = (ImageView) listView.findViewById(R.id.ar_icon);

            listView.setTag(viewInfo);
        }
        return listView;
    }

    /**
     * This is the class that holds the references for app items.
     */
    private static final class ViewInfoHolder {
        TextView title;
        TextView status;
        ImageView icon;
        ImageView arIcon;
    }


}
