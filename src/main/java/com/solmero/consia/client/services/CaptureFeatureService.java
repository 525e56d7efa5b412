package com.solmero.consia.client.services;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.client.capture.FeatureCapturer;

public class CaptureFeatureService extends RoboWakefulIntentService {
    public static final int ALARM_TYPE = 0;
    @Inject private FeatureCapturer featureCapturer;

    public CaptureFeatureService() {
        super("CaptureFeatureService");
    }


    @Override
    public void doWakefulWork(Intent intent, long receiveTimeMillis) {
        featureCapturer.captureSample();
    }
}
