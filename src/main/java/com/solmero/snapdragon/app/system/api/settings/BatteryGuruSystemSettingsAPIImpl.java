/*
 * Client side of the settings API: each toggle forwards the requested on or off state to the bound
 * service in one remote call, keeps the reply status in the inherited status field, and wraps a
 * RemoteException in the API's checked exception.
 */
package com.solmero.snapdragon.app.system.api.settings;

import android.os.RemoteException;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;
import com.solmero.snapdragon.app.system.api.aidl.ApiType;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;
import com.solmero.snapdragon.app.system.api.aidl.ResponseParcel;
import com.solmero.snapdragon.app.system.api.client.BatteryGuruSystemServiceAPIBase;

public class BatteryGuruSystemSettingsAPIImpl  extends BatteryGuruSystemServiceAPIBase implements BatteryGuruSystemSettingsAPI
{
	/**
	 * Built once and shared by every instance, so all of them report the same API type.
	 */
	private static final ApiType apiType = new ApiType(BatteryGuruSystemSettingsAPI.class, "BatteryGuru System Settings API");
	
	public BatteryGuruSystemSettingsAPIImpl(IBatteryGuruSystemService service, SystemServiceConnector connector) 
	{
		super(service, connector, apiType);
	}

	@Override
	public void toggleGPS(boolean enable)
			throws BatteryGuruSystemServiceException 
	{
		try {
            ResponseParcel r = theService.toggleGPS(enable);
            // The parcel carries no data to return; only its status is kept for the caller.
            status = r.getStatus();
        } 
		catch (RemoteException e) {
            throw new BatteryGuruSystemServiceException(e);
        }
	}

	@Override
	public void toggleAirplaneMode(boolean enable)
			throws BatteryGuruSystemServiceException {
		try {
            ResponseParcel r = theService.toggleAirplaneMode(enable);
            status = r.getStatus();
        } 
		catch (RemoteException e) {
            throw new BatteryGuruSystemServiceException(e);
        }
	}


}
