/*
 * Supplies the built-in app refresh rows that BESystemUpdateImpl writes back into the app refresh
 * table each time it rebuilds that table, from the settings file or from a non-empty server
 * download.
 */
package com.solmero.consia.battery.app.property;

import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.server.common.AppRefreshStateType;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultSettings {

    private DefaultSettings() {
    }

    public static Collection<AppRefreshInfoEntity> getDefaultAppRefreshInfo() {
        // Builds a new list on every call, so a caller can change the returned collection without
        // affecting later calls; the last two numbers sit where the download code passes reprieve
        // frequency and reprieve duration.
        return new ArrayList<AppRefreshInfoEntity>() {
            {
                add(new AppRefreshInfoEntity("GSF",
                        "com.google.android.gsf",
                        AppRefreshStateType.NEVER,
                        500000,
                        200000));
            }
        };
    }
}
