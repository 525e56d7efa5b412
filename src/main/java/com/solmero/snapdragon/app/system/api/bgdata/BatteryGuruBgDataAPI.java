package com.solmero.snapdragon.app.system.api.bgdata;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceAPI;
import com.solmero.snapdragon.app.system.api.Version;

/**
 * The API for managing background data restrictions on applications. This
 * API is used to manage application access to mobile data while an application
 * is in the background.
 *
 */
@Version(1)
public interface BatteryGuruBgDataAPI extends BatteryGuruSystemServiceAPI, BatteryGuruBgDataAPI_V1
{
    // V1
}
