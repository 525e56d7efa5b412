/*
 * Invocation handler behind the API proxies: it forwards each call to the implementation and turns
 * a non-OK call status into an exception. Before each forwarded call, other than Object methods
 * and release, it checks the connector. If the binder has been lost, it reconnects when not on the
 * main thread.
 */
package com.solmero.snapdragon.app.system.api.client;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceException;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceUnavailableException;
import com.solmero.snapdragon.app.system.api.Status;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class BatteryGuruSystemServiceProxy implements InvocationHandler
{

    private static final Logger logger = LoggerFactory.getLogger();

    private final BatteryGuruSystemAPIFacade facade;

    BatteryGuruSystemServiceProxy(BatteryGuruSystemAPIFacade facade)
    {
	this.facade = facade;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
	method.setAccessible(true); // the API_V1 interfaces are package-private: a JVM checks their access, Dalvik did not

	// Object methods and release bypass both the connection check and the status check, so they
	// run even when the connector reports no connection.
	if (method.getDeclaringClass().equals(Object.class) || method.getName().equals("release"))
	{
	    // don't check the connection for these two methods
	    return method.invoke(facade, args);
	}
	else
	{
	    // check to see if we are connected before every call
	    ensureConnected();
	    try
	    {
		Object returnValue = method.invoke(facade, args);
		// Read right after the call, because the implementation has just written its status there.
		Status status = facade.getCallStatus();
		if (!status.isOk())
		{
		    throw new BatteryGuruSystemServiceException(status.getDescription());
		}
		return returnValue;
	    }
	    catch (Exception e)
	    {
		// This catches the status failure thrown above as well. A failed status therefore reaches
		// the caller as, for example, "Service call: isAvailable(): failed. Reason: " followed by
		// the status description.
		throw new BatteryGuruSystemServiceException("Service call: " + method.getName() + "(): failed. Reason: " + e.getMessage());
	    }
	}

    }

    private void ensureConnected() throws BatteryGuruSystemServiceException, BatteryGuruSystemServiceUnavailableException
    {
	if (!facade.getConnector().isConnected())
	{
	    if (facade.getConnector().isMainThread())
	    {
		// Reconnecting means waiting for a callback that arrives on the main thread, so it is
		// refused there.
		throw new BatteryGuruSystemServiceException("Not connected to RBD service and cannot reconnect on main thread.");
	    }
	    logger.d("BatteryGuruSystemServiceProxy.ensureConnected(): reconnecting...");
	    facade.getConnector().connect();
	    logger.d("BatteryGuruSystemServiceProxy.ensureConnected(): connected");
	}
    }

}
