package com.solmero.snapdragon.app.system.api.preload;

import android.graphics.Bitmap;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.Version;

/**
 * Version 1 method set, package-private, so callers reach it only through the public PreLoadAPI.
 */
@Version(1)
interface PreLoadAPI_V1
{
    /* Check if the app is pre-load */
    boolean isPreLoad() throws BatteryGuruSystemServiceException;

    /* Tell the service that the main app started */
    void notifyMainAppLaunched() throws BatteryGuruSystemServiceException;
    
    /* Get logo bitmap */
    Bitmap getLogo() throws BatteryGuruSystemServiceException;
}
