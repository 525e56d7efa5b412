/*
 * Declares capture of location, app and screen features, a sample capture that reports its outcome
 * as a boolean, and screen on/off handlers that receive a KeyValueDao and may throw.
 */
package com.solmero.consia.client.capture;

import android.content.Intent;

import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.location.Place;

public interface FeatureCapturer {

    void captureLocationFeatures(long sessionTimestamp, Place place, long lastTimestamp);

    void captureAppFeatures(long sessionTimestamp);

    void captureScreenFeatures(Intent intent, long timestamp);

    boolean captureSample();

    void handleScreenOn(long timestamp, KeyValueDao keyValueDao) throws PersistenceException;

    void handleScreenOff(long timestamp, KeyValueDao keyValueDao) throws Exception;

}
