package com.solmero.consia.battery.app.utils;

import android.content.Context;
import android.net.NetworkInfo;

import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.services.BaseScheduler;
import com.solmero.consia.client.services.LocationService;

/**
 * The network and location checks BE uses, answered where the code already has them.
 */
public class NetworkUtils {

	public static boolean isGoogleLocationServicesCapable(final Context context) {
		return BaseScheduler.isGoogleLocationServicesCapable(context);
	}

	public static boolean isGoogleLocationServicesEnabled(final Context context) {
		return LocationService.isGoogleLocationServicesEnabled(context);
	}

	/**
	 * @return whether mobile data is on, or null when that can't be read
	 */
	public static Boolean isMobileDataRadioEnabled(final Context context) {
		final NetworkInfo.State state = AndroidSystemUtils.getMobileDataEnabled(context);
		return state == NetworkInfo.State.UNKNOWN ? null : state == NetworkInfo.State.CONNECTED;
	}

	public static void setMobileDataRadioEnabled(final Context context, final boolean enabled) {
		AndroidSystemUtils.setMobileDataEnabled(context, enabled);
	}
}
