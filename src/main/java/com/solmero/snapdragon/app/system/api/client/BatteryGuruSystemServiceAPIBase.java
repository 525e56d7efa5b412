/*
 * Shared base for the remote API implementations. It holds the service binder, the connector that
 * bound it and the API type, and it answers the version and availability queries. Subclasses write
 * the status of each remote call into the protected status field. getCallStatus returns that
 * status so the invocation handler can check the outcome of the call it just made.
 */
package com.solmero.snapdragon.app.system.api.client;

import android.os.RemoteException;

import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceAPI;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.Status;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;
import com.solmero.snapdragon.app.system.api.aidl.ApiType;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;
import com.solmero.snapdragon.app.system.api.aidl.ResponseParcel;

public abstract class BatteryGuruSystemServiceAPIBase implements BatteryGuruSystemServiceAPI, BatteryGuruSystemAPIFacade
{

    private final ApiType apiType;
    
    protected final SystemServiceConnector serviceConnector;
    protected final IBatteryGuruSystemService theService;
    /**
     * Null until the first remote call; after that it holds the status of the most recent call
     * only.
     */
    protected Status status;
    
    protected BatteryGuruSystemServiceAPIBase(IBatteryGuruSystemService theService, SystemServiceConnector serviceConnector, ApiType apiType)
    {
	this.theService = theService;
	this.serviceConnector = serviceConnector;
	this.apiType = apiType;
    }
    
    @Override
    public Status getCallStatus()
    {
	return status;
    }
    
    @Override
    public int getVersion() throws BatteryGuruSystemServiceException
    {
	try
	{
	    ResponseParcel parcel = theService.getServiceVersion(apiType);
	    status = parcel.getStatus();
	    // The cast expects the service to return an Integer for the version query.
	    return (Integer) parcel.getResponseData();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }
    
    @Override
    public boolean isAvailable() throws BatteryGuruSystemServiceException {
	try
	{
	    ResponseParcel parcel = theService.isAvailable(apiType);
	    status = parcel.getStatus();
	    return (Boolean) parcel.getResponseData();
	}
	catch (RemoteException e)
	{
	    throw new BatteryGuruSystemServiceException(e);
	}
    }
    
    @Override
    public void release()
    {
	// Unbinds the service; the invocation handler skips its connection check for this method.
	serviceConnector.disconnect();
    }
    
    public SystemServiceConnector getConnector()
    {
	return serviceConnector;
    }
    
}
