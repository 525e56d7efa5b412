/*
 * Builds a ConsiaService from an API key, one call per bind request.
 */
package com.solmero.snapdragon.app.queryapi.impl.aidl;

import com.solmero.consia.client.queryapi.aidl.ConsiaService;

public interface ConsiaServiceFactory {
    ConsiaService create(String apiKey);
}
