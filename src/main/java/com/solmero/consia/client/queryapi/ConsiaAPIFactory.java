package com.solmero.consia.client.queryapi;

import android.content.Context;

import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.ConsiaBinder;
import com.solmero.consia.client.queryapi.impl.ConsiaBinderFactory;
import com.solmero.consia.client.queryapi.impl.PredictManagerMessagingImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * The factory class to provide a way of binding to the ConsiaService.
 */
public abstract class ConsiaAPIFactory {

    /**
     * Instantiates a new consia api factory.
     */
    ConsiaAPIFactory() {}
    
    /**
     * Gets the predict manager.
     *
     * IMPORTANT: Do not call the getPredictManager() from the UI thread, the service binding can block.
     * 
     * @param clientId client id
     * @param ipAddress the host ip address
     * @param port the port
     *
     * @param context the context used for service binding
     * @return the predictManager instance
     * @throws ConsiaException the predictManager exception
     */
    public static ConsiaAPI getPredictManager(Context context, String clientId, String ipAddress, long port) throws ConsiaException {
        // The binder gets the application context, not the caller's context, and uses the RPC
        // transport to the given address and port.
        ConsiaBinder consiaBinder = ConsiaBinderFactory.create(context.getApplicationContext(), 
        		ConsiaBinderFactory.MessageTransport.RPC, ipAddress, port);
        ConsiaAPI api = getPredictManager(consiaBinder, clientId);
        return api;
    }

    /**
     * Gets the predictManager instance to use to interact with the ConsiaService.
     *
     * @param binder the binder used to bind to the ConsiaService
     * @param clientId the clientId
     * @return the predictManager
     * @throws ConsiaException
     */
    private static ConsiaAPI getPredictManager(ConsiaBinder binder, String clientId) throws ConsiaException {
        // The service is bound before the proxy exists, so this call can block. The same binder is
        // handed to the proxy for later reconnects.
        ConsiaService consiaService = binder.doBindService();
        PredictManagerMessagingImpl predictManager = new PredictManagerMessagingImpl(consiaService, binder, clientId);

        // Create a proxy that responds to all calls via the ConsiaAPI class.
        InvocationHandler invocationHandler = new ClientApiProxy(predictManager, consiaService, binder);
        // The proxy implements only ConsiaAPI, so every call passes through ClientApiProxy.invoke
        // for version checks, re-authentication and status mapping.
        return (ConsiaAPI) Proxy.newProxyInstance(ConsiaAPIFactory.class.getClassLoader(), new Class[]{ConsiaAPI.class}, invocationHandler);
    }

}
