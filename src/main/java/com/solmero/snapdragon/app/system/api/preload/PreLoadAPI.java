/*
 * Exposes version 1 of the pre-load calls as one public service API type.
 */
package com.solmero.snapdragon.app.system.api.preload;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceAPI;
import com.solmero.snapdragon.app.system.api.Version;

@Version(1)
public interface PreLoadAPI extends BatteryGuruSystemServiceAPI, PreLoadAPI_V1
{
}
