/*
 * Binds to the system service component and blocks the calling thread until the binder arrives or
 * a timeout passes. connect starts the bind and then waits on aLock. The ServiceConnection
 * callbacks, which Android delivers on the main thread, store or clear the binder under the same
 * lock and wake the waiter. For that reason connect must not run on the main thread, and the
 * factory and the invocation handler check this before calling it.
 */
package com.solmero.snapdragon.app.system.api.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceUnavailableException;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;

class BatteryGuruSystemServiceConnector implements SystemServiceConnector
{

    private static final String SERVICE_PACKAGE = "com.solmero.snapdragon.app.system";

    private static final String SERVICE_NAME = SERVICE_PACKAGE + ".service.SnapdragonSystemService";

    public static final ComponentName SERVICE = new ComponentName(SERVICE_PACKAGE, SERVICE_NAME);

    private static final Logger logger = LoggerFactory.getLogger();
    
    /**
     * Guards theService and is the monitor that connect waits on.
     */
    private final Object aLock = new Object();

    private IBatteryGuruSystemService theService;

    private final Context context;

    private final int timeOutSeconds;

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
	    synchronized (aLock)
	    {
		theService = IBatteryGuruSystemService.Stub.asInterface(service);
		logger.i("BatteryGuruSystemServiceConnector: connected to service: %s", SERVICE_NAME);
		aLock.notifyAll();
	    }
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	    synchronized (aLock)
	    {
		logger.i("BatteryGuruSystemServiceConnector: disconnected from service: %s", SERVICE_NAME);
		// Clearing the binder makes isConnected false, so the next proxied call reconnects.
		theService = null;
	    }
	}
    };

    BatteryGuruSystemServiceConnector(Context context, int timeOutSeconds)
    {
	this.context = context;
	this.timeOutSeconds = timeOutSeconds;
    }

    public void disconnect()
    {
	context.unbindService(serviceConnection);
	logger.i("BatteryGuruSystemServiceConnector: unbound service %s: ", SERVICE_NAME);
    }

    public IInterface connect() throws BatteryGuruSystemServiceUnavailableException
    {
	try
	{
	    // BIND_AUTO_CREATE starts the service if it is not running; a false return means the bind
	    // could not be made.
	    if (!context.bindService(new Intent().setComponent(SERVICE), serviceConnection, Context.BIND_AUTO_CREATE))
	    {
		throw new BatteryGuruSystemServiceUnavailableException("Failed to bind to service: " + SERVICE_NAME);
	    }
	}
	catch (Exception e)
	{
	    // This also catches the exception thrown for a false return and rethrows it with that
	    // exception as the cause.
	    throw new BatteryGuruSystemServiceUnavailableException("Failed to bind to service: " + SERVICE_NAME, e);
	}

	synchronized (aLock)
	{
	    int waitTimeSeconds = 0;
	    while (theService == null)
	    {
		// Each pass waits at most one second, so the count stands for elapsed seconds. With a
		// timeout of 2, the loop waits twice, then finds the count at 2 and throws.
		if (waitTimeSeconds == timeOutSeconds)
		{
		    throw new BatteryGuruSystemServiceUnavailableException("Timed out after " + timeOutSeconds + "s trying to bind service: "
			    + SERVICE_NAME);
		}
		try
		{
		    aLock.wait(1000);
		}
		catch (InterruptedException e)
		{
		    // stop waiting when interrupted
		    Thread.currentThread().interrupt();
		    throw new BatteryGuruSystemServiceUnavailableException("Interrupted while trying to bind service: " + SERVICE_NAME, e);
		}
		++waitTimeSeconds;
	    }

	    // If the binder was already set, the loop never runs and it is returned at once.
	    return theService;
	}
    }

    public boolean isConnected()
    {
	return theService != null;
    }

    @Override
    public boolean isMainThread()
    {
	// A thread without a Looper has a null myLooper and counts as not the main thread.
	return (Looper.myLooper() != null && Looper.getMainLooper().equals(Looper.myLooper()));
    }

    public static void checkServiceInstalled(Context caller) throws BatteryGuruSystemServiceUnavailableException
    {
	try
	{
	    // Throws NameNotFoundException when no such service component is installed, and that is
	    // turned into an unavailable exception.
	    caller.getPackageManager().getServiceInfo(SERVICE, 0);
	}
	catch (PackageManager.NameNotFoundException e)
	{
	    throw new BatteryGuruSystemServiceUnavailableException("System Service (apk) not installed on device");
	}
    }

}
