/*
 * Reads three live-stream notification flags once, in the constructor, and keeps them in final
 * fields. Later calls only return the stored values, so a flag is fixed for the life of the
 * object.
 */
package de.pelrivo.webapp.library.config;

import android.content.Context;

import de.pelrivo.webapp.library.R;

/**
 * App configuration values read from the resources when the config is created.
 */
public class AppConfig {

    private final boolean showNotificationFastFwdAndRewindActionsForSeekableLiveStreams;
    private final boolean showNotificationPauseForLiveStreams;
    private final boolean showStopIconForLiveStreamsWithPauseAction;

    /**
     * Each flag has its own bool resource; a missing resource makes getBoolean throw
     * Resources.NotFoundException, and the object is then not created.
     */
    public AppConfig(Context context) {
        showNotificationFastFwdAndRewindActionsForSeekableLiveStreams =
                context.getResources().getBoolean(R.bool.show_notification_ffwd_rewind_for_seekable_live_streams);
        showNotificationPauseForLiveStreams =
                context.getResources().getBoolean(R.bool.show_notification_pause_for_live_streams);
        showStopIconForLiveStreamsWithPauseAction =
                context.getResources().getBoolean(R.bool.show_stop_icon_for_live_streams_with_pause_action);
    }

    public boolean showNotificationFastFwdAndRewindActionsForSeekableLiveStreams() {
        return showNotificationFastFwdAndRewindActionsForSeekableLiveStreams;
    }

    public boolean showNotificationPauseForLiveStreams() {
        return showNotificationPauseForLiveStreams;
    }

    public boolean showStopIconForLiveStreamsWithPauseAction() {
        return showStopIconForLiveStreamsWithPauseAction;
    }
}
