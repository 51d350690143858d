package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import de.pelrivo.analytics_firebase.FirebaseTrackingHelper;
import de.pelrivo.webapp.library.Application;

/**
 * Tracks stream start and stop through FirebaseTrackingHelper. Firebase is first touched by init
 * or by the first event, with the application context given to init, else the Application's.
 */
public class FirebaseAnalyticsImpl implements FirebaseAnalyticsModuleInterface {

    private Context context;

    @Override
    public void initFirebaseInstance(Context context) {
        this.context = context.getApplicationContext();
        FirebaseTrackingHelper.getInstance(this.context);
    }

    @Override
    public void onStreamStart(String streamName) {
        FirebaseTrackingHelper.getInstance(getContext()).onStreamStart(streamName, null);
    }

    @Override
    public void onStreamStop(String streamName) {
        FirebaseTrackingHelper.getInstance(getContext()).onStreamStop(streamName, null);
    }

    private Context getContext() {
        return context != null ? context : Application.getInstance();
    }
}
