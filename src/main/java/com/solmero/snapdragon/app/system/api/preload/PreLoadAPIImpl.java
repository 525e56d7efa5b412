/*
 * Client side of the pre-load API: each method makes one remote call on the bound service, reads
 * the returned response parcel, and turns a RemoteException into the API's own checked exception
 * so callers handle a single error type. The constructor tags the instance with an ApiType built
 * from the PreLoadAPI interface.
 */
package com.solmero.snapdragon.app.system.api.preload;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;
import com.solmero.snapdragon.app.system.api.aidl.ApiType;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;
import com.solmero.snapdragon.app.system.api.aidl.ResponseParcel;
import com.solmero.snapdragon.app.system.api.client.BatteryGuruSystemServiceAPIBase;

public class PreLoadAPIImpl extends BatteryGuruSystemServiceAPIBase implements PreLoadAPI
{
    public PreLoadAPIImpl(IBatteryGuruSystemService service, SystemServiceConnector connector)
    {
        super(service, connector, new ApiType(PreLoadAPI.class, "Pre-load API"));
    }

    @Override
    public boolean isPreLoad() throws BatteryGuruSystemServiceException
    {
        try
        {
            ResponseParcel r = theService.isPreLoad();
            // Keeps the reply status in the inherited field for the caller to inspect after the
            // call.
            status = r.getStatus();
            // The service must put a Boolean in the response data, since it is cast and unboxed
            // here.
            return (Boolean) r.getResponseData();
        }
        catch (RemoteException e)
        {
            throw new BatteryGuruSystemServiceException(e);
        }
    }

    @Override
    public void notifyMainAppLaunched() throws BatteryGuruSystemServiceException
    {
        try
        {
            ResponseParcel r = theService.notifyMainAppLaunched();
            status = r.getStatus();
            return;
        }
        catch (RemoteException e)
        {
            throw new BatteryGuruSystemServiceException(e);
        }
    }

	@Override
	public Bitmap getLogo()
			throws BatteryGuruSystemServiceException {
		try 
		{
            ResponseParcel r = theService.getLogo();
            return (Bitmap) r.getResponseData();
        } catch (RemoteException e) 
		{
        	throw new BatteryGuruSystemServiceException(e);
        }
	}
}
