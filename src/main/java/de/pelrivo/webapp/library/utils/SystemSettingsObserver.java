package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Observes the system settings and tells the web app when the media volume changed.
 */
public class SystemSettingsObserver extends ContentObserver {

    private final AudioManager audioManager;
    private double lastVolume;

    public SystemSettingsObserver(Context context, Handler handler) {
        super(handler);
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        lastVolume = getStreamVolume();
    }

    /**
     * @return media volume between 0 and 1
     */
    private double getStreamVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) {
            return 0;
        }
        return (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Any system setting may have changed, only a new volume is sent
        double volume = getStreamVolume();
        if (volume != lastVolume) {
            lastVolume = volume;
            JavaScriptDispatcher.getInstance().dispatchStreamVolumeChangedMessage(volume);
        }
    }
}
