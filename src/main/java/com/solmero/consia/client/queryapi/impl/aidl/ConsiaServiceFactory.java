package com.solmero.consia.client.queryapi.impl.aidl;

import com.solmero.consia.client.queryapi.aidl.ConsiaService;

/**
 * AIDL factory. This factory is used so that guice can create an interface that
 * can be returned in {@link ConsiaAidlService}
 */
public interface ConsiaServiceFactory {
    /**
     * Create and return a new server instance.
     * 
     * @return server.
     */
    ConsiaService create();
}
