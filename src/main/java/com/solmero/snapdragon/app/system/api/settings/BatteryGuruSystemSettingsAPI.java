/*
 * Exposes version 1 of the settings calls, the GPS and airplane mode toggles, as one public
 * service API type.
 */
package com.solmero.snapdragon.app.system.api.settings;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceAPI;
import com.solmero.snapdragon.app.system.api.Version;

@Version(1)
public interface BatteryGuruSystemSettingsAPI extends BatteryGuruSystemServiceAPI, BatteryGuruSystemSettingsAPI_V1
{
}
