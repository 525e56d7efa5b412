package com.solmero.snapdragon.app.fragments;

import android.support.v4.app.Fragment;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;

/**
 * Base of the main screen's fragments: holds the BE and Consia databases from its creation until it is destroyed.
 */
public abstract class BaseFragment extends Fragment {
    protected BatteryAppDatabase batteryAppDb;
    protected ConsiaDatabase consiaDb;

    // opened with the fragment: the lozenges read them in onAttach before calling super.onAttach
    public BaseFragment() {
        batteryAppDb = BatteryAppDatabaseFactory.getInstance().getDb();
        consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
    }

    @Override
    public void onDestroy() {
        if (batteryAppDb != null) {
            batteryAppDb.release();
        }
        if (consiaDb != null) {
            consiaDb.release();
        }
        super.onDestroy();
    }
}
