/*
 * Declares a tracking contract. It covers init and cleanUp, login and logout, the enabled and
 * consent checks, and firing generic, app, stream-setting and media events with string event types
 * and map payloads. It also covers reading, saving and validating credential maps. The constants
 * give the event type strings and payload map keys that implementations and callers share.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public interface QuantyooTracking {
    String TAG = "QuantyooTracking";
    String SYNCHRONIZED_TAG = "QUANTYOO_SYNC_TAG";

    /**
     * Map key under which a stream type is stored.
     */
    String EVENT_TYPE_KEY = "streamtype";
    /**
     * Event type strings all share one colon-separated prefix and form app, media and stream
     * groups.
     */
    String EVENT_APP_OPEN = "fix:app:open";
    String EVENT_APP_CLOSE = "fix:app:close";
    String EVENT_APP_ONFOCUS = "fix:app:onfocus";
    String EVENT_APP_OFFFOCUS = "fix:app:offfocus";
    String EVENT_MEDIA_START = "fix:media:start";
    String EVENT_MEDIA_PAUSE = "fix:media:pause";
    String EVENT_MEDIA_COMPLETE = "fix:media:complete";
    String EVENT_STREAM_START = "fix:stream:start";
    String EVENT_STREAM_STOP = "fix:stream:stop";
    String EVENT_STREAM_SETTING = "fix:stream:setting";

    /**
     * Keys for payload maps; PAYLOAD_KEY itself names the nested payload entry.
     */
    String PAYLOAD_KEY = "payload";
    String PAYLOAD_KEY_IDENTIFIER = "identifier";
    String PAYLOAD_KEY_VERSION = "version";
    String PAYLOAD_KEY_PLAYBACK_TOTAL = "playback-total";
    String PAYLOAD_KEY_PLAYBACK_POSITION = "playback-position";
    String PAYLOAD_KEY_TITLE = "title";
    String PAYLOAD_KEY_ARTIST = "artist";
    String PAYLOAD_KEY_NETWORK_CARRIER = "network-carrier";
    String PAYLOAD_KEY_OS_NAME = "useragent-os-name";
    String PAYLOAD_KEY_OS_VERSION = "useragent-os-version";
    String PAYLOAD_KEY_DEVICE_MODEL = "useragent-model";
    String PAYLOAD_KEY_OCCURRED_ON = "occurredon";
    String PAYLOAD_MEDIA_STREAM_URL = "url";
    /**
     * PAYLOAD_MEDIA_STREAM_TYPE and PAYLOAD_SETTING_TYPE are both "type", and
     * PAYLOAD_SETTING_VALUE is "value", so one map cannot hold a stream type and a setting type
     * under separate keys.
     */
    String PAYLOAD_MEDIA_STREAM_TYPE = "type";
    String PAYLOAD_MEDIA_STREAM_GENRE = "genre";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_NAME = "media-series-name";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_EPISODE = "media-series-episode";
    String PAYLOAD_SETTING_TYPE = "type";
    String PAYLOAD_SETTING_VALUE = "value";

    void init(Context context);

    void cleanUp();

    void onQuantyooLogin(Context context);

    void onQuantyooLogout(Context context);

    boolean hasConsentPrefKey(Context context);

    boolean isEnabled();

    String getQuantyooConfigDocId();

    void fireGenericTrackingEvent(Context context, Map<String, Object> payload);

    void fireAppTrackingEvent(Context context, String eventType);

    void fireStreamSettingEvent(Context context, String settingType, String settingValue);

    void fireMediaTrackingEvent(Context context, String eventType, Map<String, Object> payload);

    boolean areCredentialsValid(Map<String, Object> quantyooCredentials);

    String getQuantyooCredentialsDocId();

    void saveQuantyooCredentials(Context context, Map<String, Object> quantyooData);

    Map<String, Object> getQuantyooCredentials(Context context, String userId);

    void setUserConsent(Context context, boolean status);
}
