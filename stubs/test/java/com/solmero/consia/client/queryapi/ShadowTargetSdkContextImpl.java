package com.solmero.consia.client.queryapi;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for the device's rule on implicit service intents, which Robolectric does not follow: Android refuses
 * them (bindService, startService) only for apps that target Lollipop or later, and logs a warning for the others.
 * This app targets SDK 19, and ConsiaBinderFactory binds the query API with the implicit action
 * com.solmero.consia.client.queryapi.aidl.ConsiaService; Robolectric refuses every implicit one.
 * Use it with {@code @Config(shadows = ShadowTargetSdkContextImpl.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowTargetSdkContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
