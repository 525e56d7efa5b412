/*
 * Declares the version 1 settings calls, switching GPS and airplane mode on or off, each able to
 * fail with the service exception.
 */
package com.solmero.snapdragon.app.system.api.settings;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.Version;

@Version(1)
interface BatteryGuruSystemSettingsAPI_V1 
{
	void toggleGPS(boolean enable) throws BatteryGuruSystemServiceException;
	void toggleAirplaneMode(boolean enable) throws BatteryGuruSystemServiceException;
}
