/*
 * Starts CaptureFeatureService on every broadcast, ignoring the action and extras and taking no
 * wake lock of its own.
 */
package com.solmero.consia.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.client.services.CaptureFeatureService;

public class CaptureFeatureServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        context.startService(new Intent(context, CaptureFeatureService.class));
    }

}
