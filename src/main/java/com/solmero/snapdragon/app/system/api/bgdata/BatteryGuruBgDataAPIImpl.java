/*
 * Client-side implementation of the background data API that forwards each call to the service
 * over its binder interface. The three values given at construction (the Wi-Fi flag, the mobile
 * data limit and the mobile data warning) are sent with every per-app call, but not with the two
 * restrict-all calls. Each method stores the status from the returned ResponseParcel in the
 * inherited status field. The invocation handler reads that field right after the call to decide
 * whether to throw. A RemoteException becomes a BatteryGuruSystemServiceException.
 */
package com.solmero.snapdragon.app.system.api.bgdata;

import android.os.RemoteException;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;
import com.solmero.snapdragon.app.system.api.aidl.ApiType;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;
import com.solmero.snapdragon.app.system.api.aidl.ResponseParcel;
import com.solmero.snapdragon.app.system.api.client.BatteryGuruSystemServiceAPIBase;

/**
 * This is the implementation of the BatteryGuruBgDataAPI that is used to delegate calls
 * remotely to the service.
 *
 */
public class BatteryGuruBgDataAPIImpl extends BatteryGuruSystemServiceAPIBase implements BatteryGuruBgDataAPI
{

    /**
     * One instance is shared by every object of this class; the base class passes it to
     * getServiceVersion and isAvailable.
     */
    private static final ApiType apiType = new ApiType(BatteryGuruBgDataAPI.class, "BatteryGuru Background Data API");

    /**
     * Fixed per instance, so changing these settings needs a new API object from the factory.
     */
    private final boolean enableRBDOnWifi;

    private final long mobileDataLimit;

    private final long mobileDataWarning;

    public BatteryGuruBgDataAPIImpl(
	    IBatteryGuruSystemService theService,
	    SystemServiceConnector serviceConnector, 
	    boolean enableRBDOnWifi, 
	    long mobileDataLimit, 
	    long mobileDataWarning)
    {
	super(theService, serviceConnector, apiType);

	this.enableRBDOnWifi = enableRBDOnWifi;
	this.mobileDataLimit = mobileDataLimit;
	this.mobileDataWarning = mobileDataWarning;
    }

    @Override
    public void enableBackgroundDataForApp(int uid, boolean enable) throws BatteryGuruSystemServiceException
    {
	try
	{
	    // Only the status is kept, because a void call has no response data to read.
	    status = theService.enableBackgroundDataForApp(uid, enable, enableRBDOnWifi, mobileDataLimit, mobileDataWarning).getStatus();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }

    @Override
    public boolean isBackgroundDataEnabledForApp(int uid) throws BatteryGuruSystemServiceException
    {
	try
	{
	    ResponseParcel parcel = theService.isBackgroundDataEnabledForApp(uid, enableRBDOnWifi, mobileDataLimit, mobileDataWarning);
	    status = parcel.getStatus();
	    // The cast expects the service to put a Boolean in the parcel; status is stored first, so
	    // it reflects this call even if the cast fails.
	    return (Boolean) parcel.getResponseData();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }

    @Override
    public int[] getBackgroundDataApps() throws BatteryGuruSystemServiceException
    {
	try
	{
	    ResponseParcel parcel = theService.getBackgroundDataApps(enableRBDOnWifi, mobileDataLimit, mobileDataWarning);
	    status = parcel.getStatus();
	    // The response data is expected to be an int array of uids.
	    return (int[]) parcel.getResponseData();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }

    @Override
    public boolean isRestrictAllBackgroundData() throws BatteryGuruSystemServiceException
    {
	try
	{
	    ResponseParcel parcel = theService.isRestrictAllBackgroundData();
	    status = parcel.getStatus();
	    return (Boolean) parcel.getResponseData();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }

    @Override
    public void restrictAllBackgroundData(boolean restrict) throws BatteryGuruSystemServiceException
    {
	try
	{
	    // Unlike the per-app calls, this one sends only the flag, without the stored limits.
	    status = theService.restrictAllBackgroundData(restrict).getStatus();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }
}
