/*
 * Implements MatomoTracker with every method left empty. Page views, events, stream start and stop
 * in all their forms, download results, app open and install, push clicks and tracking status are
 * all accepted and dropped.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class MatomoTrackerImpl implements MatomoTracker {
    @Override
    public void init(Context context) {
        // Do nothing
    }

    @Override
    public void clean() {
        // Do nothing
    }

    @Override
    public void matomoPageView(Activity activity, String currentScreenKey, String newActivity) {
        // Do nothing
    }

    @Override
    public void matomoEvent(Map<String, Object> params) {
        // Do nothing
    }

    /**
     * Both the deprecated single-string form and the four-argument form are overridden, so callers
     * of either overload get the same no-op.
     */
    @Override
    public void onStreamStart(String startedMediaStream) {
        // Do nothing
    }

    @Override
    public void onStreamStart(String startedMediaStream, String startedMediaStreamType, String startedMediaStreamUrl, Float currentVolume) {
        // Do nothing
    }

    /**
     * The car variants for start and stop are no-ops too, so no form of stream tracking has any
     * effect.
     */
    @Override
    public void onStreamStartCar(String startedMediaStreamUrl) {
        // Do nothing
    }

    @Override
    public void onStreamStop(String stoppedMediaStream) {
        // Do nothing
    }

    @Override
    public void onStreamStop(String stoppedMediaStream, String stoppedMediaStreamType, String stoppedMediaStreamUrl, Float currentVolume) {
        // Do nothing
    }

    @Override
    public void onStreamStopCar(String stoppedMediaStreamUrl) {
        // Do nothing
    }

    @Override
    public void onStreamDownloadFailed() {
        // Do nothing
    }

    @Override
    public void onStreamDownloadCompleted() {
        // Do nothing
    }

    @Override
    public void onAppOpened(Context context) {
        // Do nothing
    }

    @Override
    public void onAppInstalled(Context context) {
        // Do nothing
    }

    @Override
    public void onPushNotificationClicked(Context context, String name) {
        // Do nothing
    }

    /**
     * Ignoring the status means no state carries between calls, and init and clean have nothing to
     * set up or release.
     */
    @Override
    public void onTrackStatus(Context context, boolean status) {
        // Do nothing
    }
}
