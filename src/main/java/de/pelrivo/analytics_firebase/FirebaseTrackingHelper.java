/*
 * Sends stream and custom events to Firebase Analytics through one shared instance. A start call
 * records the stream name and start time in fields. A later stop call for the same name reads
 * those fields and reports the elapsed time in seconds. The car variants share the same fields
 * with the plain variants and differ only in the event name they log.
 */
package de.pelrivo.analytics_firebase;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

public class FirebaseTrackingHelper {

    /**
     * Created lazily by getInstance, so only the Context from the first call is used.
     */
    private static FirebaseTrackingHelper instance;
    private FirebaseAnalytics analytics;
    private String streamName = "";
    private long streamStartTime = 0;

    private FirebaseTrackingHelper(Context c) {
        analytics = FirebaseAnalytics.getInstance(c);
    }

    public static FirebaseTrackingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTrackingHelper(context);
        }
        return instance;
    }

    /**
     * A null stream name logs nothing. The name is added to the caller's bundle, or to a new one
     * when the bundle is null.
     */
    public void onStreamStart(String streamName, @Nullable Bundle bundle) {
        if (streamName == null) return;
        if (bundle == null) bundle = new Bundle();
        bundle.putString("streamName", streamName);
        if (analytics != null) {
            // The name and start time are recorded only when an analytics instance exists, so the
            // duration on a later stop comes only from a start that was actually logged.
            this.streamName = streamName;
            streamStartTime = System.currentTimeMillis();
            analytics.logEvent("streamStart", bundle);
        }
    }

    public void onStreamStartCar(String streamName, @Nullable Bundle bundle) {
        if (streamName == null) return;
        if (bundle == null) bundle = new Bundle();
        bundle.putString("streamName", streamName);
        if (analytics != null) {
            this.streamName = streamName;
            streamStartTime = System.currentTimeMillis();
            analytics.logEvent("streamStartCar", bundle);
        }
    }

    /**
     * The duration is the whole seconds since the last recorded start. For example, a start at
     * 1000 ms and a stop at 66400 ms gives 65400 / 1000 = 65. It is 0 when the name differs from
     * the recorded one.
     */
    public void onStreamStop(String streamName, @Nullable Bundle bundle) {
        if (streamName == null) return;
        if (bundle == null) bundle = new Bundle();
        bundle.putString("streamName", streamName);
        long duration = 0L;
        // The names are compared ignoring case, so "Radio" matches a start recorded as "radio".
        if (StringUtils.equalsAnyIgnoreCase(streamName, this.streamName)) {
            long time = System.currentTimeMillis();
            duration = (time - streamStartTime) / 1000;
        }
        // The recorded name and start time are not cleared here, so a second stop for the same
        // name measures from the same start.
        bundle.putLong("duration", duration);
        if (analytics != null) {
            analytics.logEvent("streamStop", bundle);
        }
    }

    public void onStreamStopCar(String streamName, @Nullable Bundle bundle) {
        if (streamName == null) return;
        if (bundle == null) bundle = new Bundle();
        bundle.putString("streamName", streamName);
        long duration = 0L;
        if (StringUtils.equalsAnyIgnoreCase(streamName, this.streamName)) {
            long time = System.currentTimeMillis();
            duration = (time - this.streamStartTime) / 1000;
        }
        bundle.putLong("duration", duration);
        if (analytics != null) {
            analytics.logEvent("streamStopCar", bundle);
        }
    }

    public void trackEvent(String name, @Nullable Bundle bundle) {
        if (name == null) return;
        if (analytics != null) {
            analytics.logEvent(name, bundle);
        }
    }
}
