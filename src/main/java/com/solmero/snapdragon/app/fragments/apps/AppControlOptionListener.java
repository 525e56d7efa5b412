/*
 * Callback that receives the refresh mode chosen in the app control dialog, together with the
 * app's entity it applies to.
 */
package com.solmero.snapdragon.app.fragments.apps;

import com.solmero.consia.battery.app.common.BatteryAppConstants.AppRefreshMode;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;

public interface AppControlOptionListener {
    void onAppControlOptionSelected(AppRefreshMode mode, AppRefreshStateEntity arState);
}
