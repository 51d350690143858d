/*
 * Declares Firebase stream tracking: one setup call with a context, then start and stop events by
 * stream name.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * Stream tracking with Firebase Analytics.
 */
public interface FirebaseAnalyticsModuleInterface {

    void initFirebaseInstance(Context context);

    void onStreamStart(String streamName);

    void onStreamStop(String streamName);
}
