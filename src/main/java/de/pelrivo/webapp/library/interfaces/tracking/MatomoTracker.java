package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Per the method docs, each call should do nothing unless tracking is activated, so callers need
 * not check first.
 */
public interface MatomoTracker {
    String TAG = "MatomoTracker";
    /**
     * Keys for the map given to matomoEvent. KEY_VALUE may be absent or null.
     */
    String KEY_CATEGORY = "category";
    String KEY_ACTION = "action";
    String KEY_NAME = "name";
    String KEY_VALUE = "value";

    /**
     * Init Matomo Tracking if activated
     *
     * @param context context of the app
     */
    void init(Context context);

    void clean();

    /**
     * Send page view
     *
     * @param activity         current activity
     * @param currentScreenKey simple key of screen without app prefix e.g 'podcasts'
     * @param newActivity      null if the app does not open a new activity, else the new activity name
     */
    void matomoPageView(Activity activity, String currentScreenKey, String newActivity);

    /**
     * Send event to matomo if activated.
     *
     * @param params contains category, action, name, value (nullable)
     *               map keys: KEY_CATEGORY, KEY_ACTION, KEY_NAME, KEY_VALUE
     */
    void matomoEvent(Map<String, Object> params);

    /**
     * Track stream start (if activated)
     *
     * @param startedMediaStream stream details
     * @deprecated some stream plugins only give a stream url of type String
     */
    @Deprecated
    void onStreamStart(String startedMediaStream);

    /**
     * Track stream start (if activated)
     *
     * @param name name of stream
     * @param type podcast or livestream
     * @param url  url to identify stream
     * @param vol  volume of player
     */
    void onStreamStart(String name, String type, String url, Float vol);

    /**
     * Track stream start (if activated)
     *
     * @param startedMediaStreamUrl stream url
     */
    void onStreamStartCar(String startedMediaStreamUrl);

    /**
     * Track stream stop (if activated)
     *
     * @param stoppedMediaStream stream details
     * @deprecated some stream plugins only give a stream url of type String
     */
    @Deprecated
    void onStreamStop(String stoppedMediaStream);

    /**
     * Track stream stop (if activated)
     *
     * @param name name of stream
     * @param type podcast or livestream
     * @param url  url to identify stream
     * @param vol  volume of player
     */
    void onStreamStop(String name, String type, String url, Float vol);

    /**
     * Track stream stop (if activated)
     *
     * @param stoppedMediaStreamUrl stream url
     */
    void onStreamStopCar(String stoppedMediaStreamUrl);

    /**
     * Paired with onStreamDownloadCompleted. Like the other calls, it should only take effect when
     * tracking is activated.
     */
    void onStreamDownloadFailed();

    /**
     * Track stream download completed (if activated)
     */
    void onStreamDownloadCompleted();

    /**
     * Track app opened
     *
     * @param context context of the app
     */
    void onAppOpened(Context context);

    /**
     * Track app installed
     *
     * @param context context of the app
     */
    void onAppInstalled(Context context);


    /**
     * Track app push clicked.
     *
     * @param context context of the app
     * @param key     push id
     */
    void onPushNotificationClicked(Context context, String key);

    /**
     * The granted flag is passed as given. Like the other calls, it should only take effect when
     * tracking is activated.
     */
    void onTrackStatus(Context context, boolean granted);

}
