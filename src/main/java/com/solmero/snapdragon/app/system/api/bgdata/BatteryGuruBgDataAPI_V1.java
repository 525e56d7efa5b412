/*
 * Declares the five remote calls of version 1 of the background data API: enabling and querying
 * one app by uid, listing the apps, and reading or setting the restriction on all background data.
 */
package com.solmero.snapdragon.app.system.api.bgdata;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.Version;

/**
 * BatteryGuruBgDataAPI methods for API version 1
 *
 */
@Version(1)
interface BatteryGuruBgDataAPI_V1
{
    void enableBackgroundDataForApp(int uid, boolean enable) throws BatteryGuruSystemServiceException;

    boolean isBackgroundDataEnabledForApp(int uid) throws BatteryGuruSystemServiceException;

    int[] getBackgroundDataApps() throws BatteryGuruSystemServiceException;

    boolean isRestrictAllBackgroundData() throws BatteryGuruSystemServiceException;

    void restrictAllBackgroundData(boolean restrict) throws BatteryGuruSystemServiceException;
}
