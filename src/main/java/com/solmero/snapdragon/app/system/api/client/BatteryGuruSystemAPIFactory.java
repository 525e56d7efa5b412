package com.solmero.snapdragon.app.system.api.client;

import android.content.Context;
import android.os.Looper;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.system.api.BatteryGuruSystemServiceUnavailableException;
import com.solmero.snapdragon.app.system.api.SystemServiceConnector;
import com.solmero.snapdragon.app.system.api.aidl.IBatteryGuruSystemService;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPI;
import com.solmero.snapdragon.app.system.api.bgdata.BatteryGuruBgDataAPIImpl;
import com.solmero.snapdragon.app.system.api.preload.PreLoadAPI;
import com.solmero.snapdragon.app.system.api.preload.PreLoadAPIImpl;
import com.solmero.snapdragon.app.system.api.settings.BatteryGuruSystemSettingsAPI;
import com.solmero.snapdragon.app.system.api.settings.BatteryGuruSystemSettingsAPIImpl;

import java.lang.reflect.Proxy;

/**
 * Use this class to create instances of the individual APIs.
 *
 */
public class BatteryGuruSystemAPIFactory
{
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Seconds. The connector waits in one-second steps, so 2 allows two waits, about two seconds.
     */
    public static final int DEFAULT_TIMEOUT = 2;

    private static int timeOut = DEFAULT_TIMEOUT;

    private static String version;

    private BatteryGuruSystemAPIFactory()
    {
    }

    /**
     * The install check runs first, so a missing service apk reports unavailable even when the
     * caller is on the main thread.
     */
    private static void initConnection(Context caller) throws BatteryGuruSystemServiceUnavailableException
    {
	BatteryGuruSystemServiceConnector.checkServiceInstalled(caller);
	ensureNotOnMainThread(caller);
    }

    /**
     * Get a new instance of the BatteryGuruBgDataAPI
     * 
     * @param caller
     *            the activity using this API
     * @return implementation of BatteryGuruBgDataAPI
     * @throws BatteryGuruSystemServiceUnavailableException 
     */
    public static BatteryGuruBgDataAPI newBackgroundDataAPI(Context caller, 
	    boolean enableRBDOnWifi,
	    long mobileDataLimit,
	    long mobileDataWarning) throws BatteryGuruSystemServiceUnavailableException
    {
	initConnection(caller);
	// Each API instance gets its own connector and binding; release() on one API unbinds only that
	// binding.
	SystemServiceConnector connector = new BatteryGuruSystemServiceConnector(caller, timeOut);
	// Blocks for up to timeOut seconds waiting for the bind callback. That callback is delivered
	// on the main thread, so the thread check above must run before this.
	IBatteryGuruSystemService systemService = (IBatteryGuruSystemService) connector.connect();
	BatteryGuruBgDataAPIImpl impl = new BatteryGuruBgDataAPIImpl(systemService, connector, enableRBDOnWifi, mobileDataLimit, mobileDataWarning);
	// Callers get the proxy, never the impl itself, so every call passes the connection check and
	// the status check. Casting the result to the impl class fails.
	return (BatteryGuruBgDataAPI) Proxy.newProxyInstance(BatteryGuruSystemAPIFactory.class.getClassLoader(), 
		new Class[] { BatteryGuruBgDataAPI.class }, new BatteryGuruSystemServiceProxy(impl));
    }

    /**
     * Get a new instance of the BatteryGuruSystemSettingsAPI
     * 
     * @param caller
     *            the activity using this API
     * @return implementation of BatteryGuruSystemSettingsAPI
     * @throws BatteryGuruSystemServiceUnavailableException 
     */
    public static BatteryGuruSystemSettingsAPI newSettingsAPI(Context caller) throws BatteryGuruSystemServiceUnavailableException
    {
	initConnection(caller);
	SystemServiceConnector connector = new BatteryGuruSystemServiceConnector(caller, timeOut);
	IBatteryGuruSystemService theService = (IBatteryGuruSystemService) connector.connect();
	BatteryGuruSystemSettingsAPIImpl impl = new BatteryGuruSystemSettingsAPIImpl(theService, connector);
	return (BatteryGuruSystemSettingsAPI) Proxy.newProxyInstance(BatteryGuruSystemAPIFactory.class.getClassLoader(),
		new Class[] { BatteryGuruSystemSettingsAPI.class },
		new BatteryGuruSystemServiceProxy(impl));    
    }

    /**
     * Get a new instance of the PreLoadAPI
     * 
     * @param caller
     *            the activity using this API
     * @return implementation of PreLoadAPI
     * @throws BatteryGuruSystemServiceUnavailableException 
     */
    public static PreLoadAPI newPreLoadAPI(Context caller) throws BatteryGuruSystemServiceUnavailableException
    {
	initConnection(caller);
	SystemServiceConnector connector = new BatteryGuruSystemServiceConnector(caller, timeOut);
	IBatteryGuruSystemService theService = (IBatteryGuruSystemService) connector.connect();
	PreLoadAPIImpl impl = new PreLoadAPIImpl(theService, connector);
	return (PreLoadAPI) Proxy.newProxyInstance(BatteryGuruSystemAPIFactory.class.getClassLoader(), new Class[] { PreLoadAPI.class },
		new BatteryGuruSystemServiceProxy(impl));
    }
    
    
    /**
     * Test to make sure we are not on the application's main thread.  Hanging is bad!
     * @param caller
     */
    private static void ensureNotOnMainThread(Context caller)
    {
	Looper looper = Looper.myLooper();
	// A thread with no looper is allowed; only the caller's main looper is rejected.
	if (looper != null && looper == caller.getMainLooper())
	{
	    throw new IllegalStateException("Not allowed connect to System Service (" + BatteryGuruSystemServiceConnector.SERVICE.getClassName() + ") from main thread.");
	}
    }
    
    /**
     * @return true if the system service apk is installed on this device
     */
    public static boolean isSystemServiceApkInstalled(Context caller)
    {
	// This only asks the package manager. It neither binds nor checks the thread.
	try
	{
	    BatteryGuruSystemServiceConnector.checkServiceInstalled(caller);
	    logger.d("System Service (apk) is installed on device.");
	    return true;
	}
	catch (BatteryGuruSystemServiceUnavailableException e)
	{
	    logger.d(e.getMessage());
	}
	return false;
    }
}
